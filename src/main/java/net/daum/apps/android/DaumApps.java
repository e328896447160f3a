/*
 * Client for the game web API at APPS_API_URL. authorize builds a login web dialog, request sends
 * a GET with URL-encoded parameters and multipartRequest posts fields and files. Both request
 * methods parse the response as JSON before passing it on. At most one dialog is held, in a static
 * field that getDaumDlg replaces and onConfigurationChanged forwards to. Most errors reach the
 * listener, but a null parameter bundle, and in request any failure before the task starts, are
 * thrown as DaumAppsException.
 */
package net.daum.apps.android;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

class DaumApps {
	/**
	 * Static, so it is shared by all instances and holds the most recently created dialog.
	 */
	private static DaumAppsDialog daumDlg;	
	
	
	public static final String APP_KEY       = "appKey";
	public static final String AUTH_KEY      = "authKey";
	
	public static final String HTTP_PROTOCOL = "http://";
	public static final String DAUMGAME_PROTOCOL = "daumgame://";
	public static final String SUCCESS_URI   = "daumgame://success";
	public static final String CANCEL_URI    = "daumgame://cancel";
	
	public static final String CATEGORY_LOGIN   = "/login";
	public static final String CATEGORY_REQUEST = "/request";
	public static final String CATEGORY_ERROR = "/error";
	
	
	public static final String CHECK_AUTH_KEY_URL   = "/mobile/checkauthkey.daum";

	public static String APP_SCHEME     = "appScheme";
	public static String IGNORE_SCHEME  = "ignoreScheme";
	public static String EXTERNAL_URL  = "externalUrl";

	public static String APPS_API_URL     = "https://game.daum.net";
	
	/**
	 * Constructor. 생성자.
	 */
	public DaumApps(int appId) {
	}

	/**
	 * A User handles processing.
	 * 
	 * @param context
	 * @param loginAction
	 * @param arguments
	 * @param listener
	 */
	public void authorize(Context context, String loginAction, Bundle arguments, final DialogListener listener) {
		// A null bundle becomes an empty one. Errors while building the dialog go to
		// listener.onDaumAppsError; exceptions other than DaumAppsException are wrapped as
		// INTERNAL_ERROR with their message.
		try {
			if (arguments == null) {
				arguments = new Bundle();
			}
			getDaumDlg(context, loginAction, arguments, new DialogListener() {

				@Override
				public void onComplete(Bundle values) {
					// Cookies are synced before success is reported. getInstance needs
					// CookieSyncManager.createInstance to have been called earlier.
					CookieSyncManager.getInstance().sync();
					listener.onComplete(values);
				}

				@Override
				public void onDaumAppsError(DaumAppsException e) {
					listener.onDaumAppsError(e);
				}
				@Override
				public void onCancel() {
					listener.onCancel();			
				}

			}, false);
		} catch (DaumAppsException e) {
			listener.onDaumAppsError(e);
		} catch (Exception e) {
			listener.onDaumAppsError(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e.getMessage()));
		}
	}


	public void request(String method, Bundle parameters,
			final CallbackListener callbackListener) throws DaumAppsException {

		if (parameters == null) {
			throw new DaumAppsException(AppsErrorCode.INVALID_PARAMETER);
		}
		try {
			String url = URLUtil.encodeUrl(DaumApps.APPS_API_URL+method, parameters, "UTF-8"); 
			
			new AsyncHttpRequestWorker().getUrlConnection(url, new RequestListener(){

				@Override
				public void onComplete(String value) {
					try {
						// The body must parse as JSON, and a parse error goes to onFail; the
						// caller gets the parsed object's toString.
						String result = JSONUtil.parseJson(value).toString();
						callbackListener.onComplete(result);
						
					} catch (DaumAppsException e) {
						callbackListener.onFail(e);
					}			
				}

				@Override
				public void onDaumAppsException(DaumAppsException e) {
					callbackListener.onFail(e);					
				}				
			});

		} catch (Exception e) {
			// Only failures up to the start of the task land here; network errors arrive later
			// through onFail.
			throw new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e);
		}
	}
	
	public void multipartRequest(String method, Bundle parameters,
			Bundle parameters2, final CallbackListener callbackListener) throws DaumAppsException {
		// The fields travel in the multipart body, so the URL is encoded with no query parameters.
		// The null check comes after this, and parameters2 is not checked.
		String url = URLUtil.encodeUrl(DaumApps.APPS_API_URL+method, null, "UTF-8"); 
		
		if (parameters == null) {
			throw new DaumAppsException(AppsErrorCode.INVALID_PARAMETER);
		}
		
		new AsyncMultipartHttpRequestWorker().getMultipartConnection(url, parameters, parameters2, new RequestListener() {
			@Override
			public void onComplete(String value) {
				try {
					String result = JSONUtil.parseJson(value).toString();
					callbackListener.onComplete(result);
					
				} catch (DaumAppsException e) {
					callbackListener.onFail(e);
				}			
			}

			@Override
			public void onDaumAppsException(DaumAppsException e) {
				callbackListener.onFail(e);					
			}				
		});
	}
	
	
	public static interface DialogListener {

		/**
		 * Called when a dialog completes.
		 *
		 * @param values
		 *            A bundle contains the info. of dialog action.
		 */
		public void onComplete(Bundle values);

		/**
		 * Called when a dialog has an unexpected error.
		 *
		 * @param e
		 *            The unexpected error.
		 */
		public void onDaumAppsError(DaumAppsException e);
		
		/**
		 * Called when a cancel button is selected.
		 */
		public void onCancel();
		
	}
	
	/**
	 * When external is true, action is used as a full URL; otherwise it is prefixed with
	 * APPS_API_URL. A dialog that is still showing is dismissed first. If that dismiss fails, the
	 * error is reported, but a new dialog is still created and stored.
	 */
	public DaumAppsDialog getDaumDlg(Context context, String action, Bundle parameters,
			DialogListener listener, boolean external) throws DaumAppsException {
		
		String encodeURI = null;
		if (external) {
			encodeURI = URLUtil.encodeUrl(action, parameters, "UTF-8");
		} else {
			encodeURI = URLUtil.encodeUrl(DaumApps.APPS_API_URL+action, parameters, "UTF-8");			
		}

		if (null != daumDlg && daumDlg.isShowing()) {
			try {
				daumDlg.dismiss();
			} catch (Exception e) {
				listener.onDaumAppsError(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e.getMessage()));
			}			
		}
		
		daumDlg = new DaumAppsDialog(context, encodeURI, listener);
		return daumDlg;	
	}
	
	/**
	 * Forwards to the current dialog, if there is one.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (null != daumDlg) {
			daumDlg.onConfigurationChanged(newConfig);
		}
	}

}
