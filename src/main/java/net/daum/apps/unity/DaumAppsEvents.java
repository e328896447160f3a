/*
 * Forwards the results of asynchronous SDK calls to Unity. Each nested listener receives
 * onComplete or onFail and relays it with UnityPlayer.UnitySendMessage to the game object
 * DaumAppsPluginManager, choosing a method name for each outcome. Successful responses are passed
 * through as the raw response string. Failures are turned into one JSON string by the shared
 * private helper, so every listener sends Unity the same errorMsg/status/errorInfo shape.
 * Authorization is the only case where a completed call can still be reported as a failure, which
 * is decided by the response's own isValid flag.
 */
package net.daum.apps.unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import net.daum.apps.android.CallbackListener;
import net.daum.apps.android.exception.DaumAppsException;

import org.json.JSONException;
import org.json.JSONObject;

public class DaumAppsEvents {
    
    /**
     * Builds {"errorMsg":"<message>","status":<code>,"errorInfo":"<type> <additional>"}, with the
     * strings escaped and " <additional>" left out when there is none. The
     * status value is unquoted, so it arrives as a JSON number. The cast needs a
     * DaumAppsException, which every caller here passes.
     */
    private static String getDaumAppsExceptionJSON(final Exception e) {
        
        DaumAppsException daumAppsException = (DaumAppsException)e;

        
        String additional = daumAppsException.getAdditionalMessage();
        // Example: message "bad key", code 401, type "AUTH" and additional "expired" give
        // {"errorMsg":"bad key","status":401, "errorInfo":"AUTH expired"}. With additional null,
        // errorInfo is just "AUTH".
        String errorStr = "{\"errorMsg\":" + JSONObject.quote(daumAppsException.getMessage()) + 
                          ",\"status\":" + daumAppsException.getErrorCode() + 
                          ", \"errorInfo\":" + JSONObject.quote(daumAppsException.getErrorType() +
                          (additional == null ? "" : " " + additional)) + "}";
        return errorStr;
    }

    /**
     * Relays authorization results. Unlike the other listeners, onComplete parses the response
     * body instead of forwarding it straight away.
     */
    public static final class AuthorizedListener implements CallbackListener {
        // authorized callback
        @Override
        public void onComplete(String response) {
            Log.i("AuthorizedListener", "onComplete" + response);
            
            try {
                
                JSONObject jsonObject = new JSONObject(response);
                
                Log.i("AuthorizedListener", "isValid" + jsonObject.getJSONObject("result").getBoolean("isValid"));
                // The response needs a "result" object with a boolean "isValid". Without one,
                // parsing throws and the response goes to the fail handler as it is.
                if (jsonObject.getJSONObject("result").getBoolean("isValid")) {
                    // Unity gets the untouched response string in both branches, so only the
                    // method name tells a valid result from an invalid one.
                    UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidAuthorizedComplete", response);
                } else {
                    UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidAuthorizedFail", response);
                }                
            } catch (JSONException je) {
                // A body that cannot be parsed still produces a message, so a completed
                // authorization is never left without one of the two callbacks.
                UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidAuthorizedFail", response);
            }
        }

        @Override
        public void onFail(final DaumAppsException e) {
            Log.i("AuthorizedListener", "onError" + e.getMessage());
            
            String errorStr = getDaumAppsExceptionJSON(e);
            // On an SDK failure this method receives the error JSON instead of a response body, so
            // Unity handlers for onDidAuthorizedFail get either shape.
            UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidAuthorizedFail", errorStr);
        }
    }
    
    /**
     * Relays web view dialog results without inspecting them.
     */
    public static final class DialogListener implements CallbackListener {
        // auth dialog callback
        @Override
        public void onComplete(String response) {
            Log.i("DialogListener", "onDidDialogComplete" + response);
            UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidDialogComplete", response);
        }

        @Override
        public void onFail(final DaumAppsException e) {
            Log.i("DialogListener", "onError" + e.getMessage());
            
            String errorStr = getDaumAppsExceptionJSON(e);
            UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidDialogFail", errorStr);
        }
    }
    
    /**
     * Relays API request results, forwarding the response string unparsed.
     */
    public static final class RequestListener implements CallbackListener {
        // API callback

        @Override
        public void onComplete(String response) {
            Log.i("RequestListener", "onDidRequestComplete" + response);
            UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidRequestComplete", response);
        }

        @Override
        public void onFail(final DaumAppsException e) {
            Log.i("RequestListener", "onDidRequestFail" + e.getMessage());
            
            String errorStr = getDaumAppsExceptionJSON(e);
            UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidRequestFail", errorStr);
        }
    }
    
    /**
     * Relays the result of expiring the authorization.
     */
    public static final class LogoutListener implements CallbackListener {
        // Logout callback

        @Override
        public void onComplete(String response) {
            Log.i("LogoutListener", "onDidLogoutComplete" + response);
            UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidLogoutComplete", response);
        }

        @Override
        public void onFail(final DaumAppsException e) {
            Log.i("RequestListener", "onDidRequestFail" + e.getMessage());
            
            String errorStr = getDaumAppsExceptionJSON(e);
            UnityPlayer.UnitySendMessage("DaumAppsPluginManager", "onDidLogoutFail", errorStr);
        }
    }
}
