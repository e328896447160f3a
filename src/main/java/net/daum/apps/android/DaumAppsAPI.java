/*
 * Static entry point to the billing service. init must run first: it stores the appkey, builds the
 * shared DaumApps instance for the given mode, and prepares session storage and the cookie sync
 * manager that later calls depend on. request and authorized add the appkey, the stored authkey
 * and the device type to the parameters, then hand the call to DaumApps. showWebViewDialog opens
 * the web dialog and, when a login completes, saves the returned authKey through SessionData.
 * request and showWebViewDialog report failures through CallbackListener.onFail as a
 * DaumAppsException instead of throwing.
 */
package net.daum.apps.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Daum Mobile Game 빌링 서비스 API를 호출하기 위한 public API class입니다.
 * <p>
 * Daum Mobile Game 빌링 서비스 API를 호출하기 위해서는 DaumAppsAPI 클래스를 통해서 호출합니다.
 * <p>
 * 예제 :<br>
 * <br>
 * 인증하기 :<br>
 * Bundle param = new Bundle();<br>
 * param.putString("url", "daumgame://billing.google.com?bundle_id=xxx.xxx.");<br>
 * DaumAppsAPI.showWebViewDialog(mContext,DaumAppsCode.START_FORM_URL, param,
 * callbackListener);<br>
 * DaumAppsAPI.authorized(mContext, authListener);<br>
 * <br>
 * getUser 호출하기 : 유저의 정보를 가져옵니다.<br>
 * DaumAppsAPI.request(mContext, DaumAppsCode.GET_USER_URL, param,
 * getUserListener);<br>
 * 
 * @see CallbackListener
 */
public class DaumAppsAPI {

    /**
     * Set by each showWebViewDialog call and dismissed by closeWebViewDialog, so
     * closeWebViewDialog must only be called after a dialog has been opened.
     */
    private static DaumAppsDialog mAppsDialog;
    private static String appkey;
    private static DaumApps mApps;
    /**
     * URL pattern lists keyed by EXTERNAL_URL, APP_SCHEME and IGNORE_SCHEME, read only by
     * checkUrlType. While the map is null or empty, every URL is returned unchanged.
     */
    private static HashMap<String, ArrayList<String>> validMap;
	

	private DaumAppsAPI() {
	}
	
    /**
     * Checks the context and the INTERNET permission before it reads session data. It then writes
     * appkey, the stored authkey and device_type into the caller's Bundle, replacing any values
     * already under those keys.
     */
    private static void checkSessionData(Context context, Bundle parameters) throws DaumAppsException {
        if (context == null) {
        	throw new DaumAppsException(AppsErrorCode.NULL_CONTEXT);
        }
        
        /* Should Have INTERNET permission */
        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
        	throw new DaumAppsException(AppsErrorCode.NO_INTERNET_PERMISSION_ERROR);
        }

		SessionData sessionData = SessionData.getSessionData(context, appkey);
        parameters.putString("appkey", appkey);
        parameters.putString("authkey", sessionData.getAuthKey());
        parameters.putString("device_type", "android");
	}

    /** Daum Mobile Game 빌링 서비스를 이용하기 위해 초기화를 진행합니다.
     * 
     * @param mode
     *            Development Mode(MODE_DEV = 1), Real Mode(MODE_REAL = 2)
     * @param appkey
     *            Daum Mobile Game 빌링 서비스 appkey
     * @throws Exception 
     */

	public static void init(Context context, int mode, String appkey) throws Exception {
		// A null or empty appkey is rejected before any static field changes, so a failed init
		// leaves the earlier configuration in place.
		if (appkey == null || appkey.equals("")) {
			throw new IllegalArgumentException("appkey is null");
		}
		
        DaumAppsAPI.appkey = appkey;
        // Replacing mApps means that calling init again switches the mode for every later call.
        mApps = new DaumApps(mode);
		
        SessionData.initSessionData(context, appkey);
        
        // The sync manager must exist before the dialog's WebViewClient calls
        // CookieSyncManager.getInstance on page start and page finish.
        CookieSyncManager.createInstance(context);
	}

    /**
     * 다음 앱스 WebView로 연결합니다.
     * 
     * @param context
     *            activity Context Handler
     * @param url
     *            다음 앱스에서 연결하려는 페이지의 URL
     * @param parameters
     *            url 파라미터
     * @param callbackListener
     *            요청 결과 콜백 리스너
     */
    public static void showWebViewDialog(final Context context, final String url,
			final Bundle parameters, final CallbackListener callbackListener) {
		
		// A null Bundle is replaced with an empty one, so DaumApps always receives a non-null
		// Bundle.
		Bundle bundle = parameters;
		
        if (parameters == null) {
        	bundle = new Bundle();
        }

        try {
            // The listener forwards the result string first and only then, for the login category,
            // stores the authKey. Because the save sits inside the null check, a login opened
            // without a callbackListener stores no session.
            mAppsDialog = mApps.getDaumDlg(context, url, bundle,
                    new DaumApps.DialogListener() {

						public void onComplete(Bundle values) {
							if (callbackListener != null) {
                                callbackListener.onComplete(values.getString("result"));
                                // /login 인 경우에만 세션키 저장
                                String category = values.getString("category");
                                if (DaumApps.CATEGORY_LOGIN.equals(category)) {
                                    String authKey = values.getString("authKey");
                                    SessionData.saveSessionData(context, appkey, authKey);
                                }
                            }
                        }

						public void onCancel() {
							if (callbackListener != null) {
                                callbackListener.onFail(new DaumAppsException(AppsErrorCode.DIALOG_CLOSE));
                            }
                        }

						public void onDaumAppsError(DaumAppsException e) {
							if (callbackListener != null) {
								callbackListener.onFail(e);
							}
						}
					}, DaumApps.EXTERNAL_URL.equals(checkUrlType(url)));

		} catch (DaumAppsException e) {
			if (callbackListener != null) {
				callbackListener.onFail(e);
			}
		} catch (Exception e) {
			if (callbackListener != null) {
				callbackListener.onFail(new DaumAppsException(
						AppsErrorCode.INTERNAL_ERROR, e.getMessage()));
			}
		}
	}

    /**
     * 다음 앱스 WebView를 닫습니다.
     * 
     * @throws Exception
     */
    public static void closeWebViewDialog() throws Exception {
        mAppsDialog.dismiss();
    }

	/**
	 * Fills in the session fields, then delegates to DaumApps.request. The caller's Bundle is
	 * modified in place. A null context or a missing INTERNET permission reaches
	 * callbackListener.onFail before DaumApps.request runs.
	 */
	public static void request(Context context, String action, Bundle parameters, final CallbackListener callbackListener) {
        if (parameters == null) {
        	parameters = new Bundle();
        }
        
		try {
            checkSessionData(context, parameters);
            
            mApps.request(action, parameters, callbackListener);
            
		} catch (DaumAppsException e) {
			if (callbackListener != null) {
				callbackListener.onFail(e);
			}
		} catch (Exception e) {
			if (callbackListener != null) {
				callbackListener.onFail(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e.getMessage()));
			}
		}
		
	}
	
    /**
     * 세션을 체크하는 메서드입니다.
     * @param context Activity Context Handler
     * @param callbackListener 요청 결과 콜백 리스너
     */
    public static void authorized(Context context, final CallbackListener callbackListener) {
    	
        // Passes a null Bundle, so the parameters hold only the session fields that
        // checkSessionData adds. The wrapper calls callbackListener without a null check, so it
        // must be non-null.
        DaumAppsAPI.request(context, DaumApps.CHECK_AUTH_KEY_URL, null, new CallbackListener() {

			@Override
			public void onFail(DaumAppsException daumAppsException) {
				callbackListener.onFail(daumAppsException);
			}

			@Override
			public void onComplete(String resultString) {
				callbackListener.onComplete(resultString);
			}});
    }
    
    /**
     * 다음 앱스 서버 및 클라이언트 세션을 초기화 시키는 메서드입니다.
     * @param context Activity Context Handler
     * @param callbackListener 요청 결과 콜백 리스너
     */
    public static void expireAuth(Context context, final CallbackListener callbackListener) {
        
        // 클라이언트 session 삭제
        JSONObject jsonResult = new JSONObject();
        try {
            // The flag is fixed at true, so local cleanup always runs. The callback always
            // receives {"success":true}, even when clearing cookies or session data throws,
            // because that exception is swallowed. callbackListener must be non-null.
            jsonResult.put("success", true);
            if (jsonResult.getBoolean("success")) {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Removes every cookie in this app's WebView cookie store, not only the
                    // service's, before the stored session for appkey is expired.
                    cookieManager.removeAllCookie();
                    
                    SessionData.expireSessionData(context, appkey);
                    
                } catch (Exception e) {
                }
            }
            callbackListener.onComplete(jsonResult.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same completion handling as showWebViewDialog, except that onCancel and
     * onDaumAppsError call callbackListener without a null check.
     */
    private static void authorize(final Context context, String action, Bundle params, final CallbackListener callbackListener) {
 
        mApps.authorize(context, action, params, new DaumApps.DialogListener() {

					public void onComplete(Bundle values) {
						if (callbackListener != null) {
                            callbackListener.onComplete(values.getString("result"));
                            // /login 인 경우에만 세션키 저장
                            String category = values.getString("category");
                            if (DaumApps.CATEGORY_LOGIN.equals(category)) {
                                String authKey = values.getString("authKey");
                                SessionData.saveSessionData(context, appkey, authKey);
                            }
                        }
                    }

					public void onCancel() {
						callbackListener.onFail(new DaumAppsException(
								AppsErrorCode.DIALOG_CLOSE));
                    }

					public void onDaumAppsError(DaumAppsException e) {
						callbackListener.onFail(e);
					}
				});
    }

    /**
     * android 화면 전환 관련(landscape/portrait)
     * mainActivity 에서 onConfiguration 발생시 호출해 주세요.
     * 
     * @param newConfig
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        // init must have run before this is called, because mApps is null until then.
        mApps.onConfigurationChanged(newConfig);
    }
    
    /**
     * Compares the lowercased URL with each lowercased pattern by substring, checking EXTERNAL_URL
     * patterns first, then APP_SCHEME, then IGNORE_SCHEME, and returns the first category that
     * matches. A URL that matches patterns in two lists gets the earlier category. With no match,
     * or no map, the URL itself is returned, and callers compare it with the constants and treat
     * it as an ordinary page. Once the map is non-empty, all three keys must be present.
     */
    static String checkUrlType(String url) {
        
        if (validMap == null || validMap.isEmpty()) {
            return url;
        } else {
            Iterator<String> iterator = validMap.get(DaumApps.EXTERNAL_URL).iterator();
            while (iterator.hasNext()) {
                String type = iterator.next();
                if (url.toLowerCase().contains(type.toLowerCase())) {
                    return DaumApps.EXTERNAL_URL;
                }
            }
            iterator = validMap.get(DaumApps.APP_SCHEME).iterator();
            while (iterator.hasNext()) {
                String type = iterator.next();
                if (url.toLowerCase().contains(type.toLowerCase())) {
                    return DaumApps.APP_SCHEME;
                }
            }
            iterator = validMap.get(DaumApps.IGNORE_SCHEME).iterator();
            while (iterator.hasNext()) {
                String type = iterator.next();
                if (url.toLowerCase().contains(type.toLowerCase())) {
                    return DaumApps.IGNORE_SCHEME;
                }
            }
            return url;
        }
	}
	
	
}
