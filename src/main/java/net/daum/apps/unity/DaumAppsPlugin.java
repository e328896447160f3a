/*
 * Exposes the SDK to Unity scripts through an instance whose public methods each start one SDK
 * action. The init methods hand the SDK the current Unity activity, a mode and the application
 * key. The other actions post their SDK call to the activity's UI thread and return at once. Each
 * call gets a fresh listener from DaumAppsEvents, so its outcome reaches Unity later as a message
 * rather than as a return value.
 */
package net.daum.apps.unity;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import net.daum.apps.android.DaumAppsAPI;
import net.daum.apps.android.DaumAppsCode;

public class DaumAppsPlugin {
    
    /**
     * Mode values are passed straight to DaumAppsAPI.init, and the one-argument init uses
     * MODE_DEV.
     */
    public static final int MODE_DEV = 1;
    public static final int MODE_REAL = 2;
    
    public DaumAppsPlugin() { }
    
    public void init(String applicationKey) throws Exception {
        init(applicationKey, MODE_DEV);
    }
    
    public void init(String applicationKey, int mode) throws Exception {
        // Reads UnityPlayer.currentActivity at call time, so an activity must already be set.
        DaumAppsAPI.init(UnityPlayer.currentActivity, mode, applicationKey);
    }
    
    /**
     * 다음앱스 앱 허가 요청
     */
    public void authorized() {
        
        // Queues the SDK call on the UI thread and returns before it runs. The result comes back
        // only through AuthorizedListener.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DaumAppsAPI.authorized(UnityPlayer.currentActivity, new DaumAppsEvents.AuthorizedListener());
            }
        });
        
    }
    
    /**
     * 다음 로그인 레이어 팝업을 출력
     */
    public void dialog() {
    	
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without a path, this opens the SDK's start form URL with no parameters.
                DaumAppsAPI.showWebViewDialog(UnityPlayer.currentActivity, DaumAppsCode.START_FORM_URL, null, new DaumAppsEvents.DialogListener());
            }
        });
    }
    
    public void dialog(String path) {
        dialog(path, null);
    }

    /**
     * 지정한 경로와 파라미터로 웹뷰 다이얼로그를 출력
     */
    public void dialog(final String path, final Bundle params) {
    	
        // The final path and params are captured by the Runnable, which uses them later on the UI
        // thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DaumAppsAPI.showWebViewDialog(UnityPlayer.currentActivity, path, params, new DaumAppsEvents.DialogListener());
            }
        });
    }
    
    public void request(String path) {
        request(path, null);
    }
    
    /**
     * 지정한 경로와 파라미터로 API 요청
     */
    public void request(final String path, final Bundle params) {
        
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DaumAppsAPI.request(UnityPlayer.currentActivity, path, params, new DaumAppsEvents.RequestListener());
            }
        });
        
    }
    
    /**
     * 인증 만료(로그아웃)
     */
    public void logout() {
        
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DaumAppsAPI.expireAuth(UnityPlayer.currentActivity, new DaumAppsEvents.LogoutListener());
            }
        });
        
    }
    
    public String getPackageName() {
        return UnityPlayer.currentActivity.getPackageName();
    }
    
    public static void onConfigurationChanged() {
        // Passes null because this static hook receives no configuration to forward.
        DaumAppsAPI.onConfigurationChanged(null);
    }
    

}
