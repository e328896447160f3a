/*
 * Keeps a login auth key in SharedPreferences, with one private preferences file per appkey.
 * saveSessionData writes the key under "authKey". getSessionData reads it back into a new
 * SessionData and throws NOT_LOGIN when it is absent. expireSessionData wipes the file. Only
 * authKey is persisted; deviceKey and uid exist only on the object.
 */
package net.daum.apps.android;

import android.content.Context;
import android.content.SharedPreferences;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

class SessionData {

	private String authKey;
	private String deviceKey;
	private String uid;
	
	public String getAuthKey() {
		return authKey;
	}
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getDeviceKey() {
		return deviceKey;
	}
	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}
	public static void initSessionData(Context context, String appkey) throws DaumAppsException
	{
		// The preferences name is appkey, so each appkey has its own store, and MODE_PRIVATE keeps
		// it to this app.
		SharedPreferences session = context.getSharedPreferences(appkey,Context.MODE_PRIVATE);
				
		//Check exist data
		if(session.contains(appkey) == false){
			// Commit an empty edit so the preferences file exists
			SharedPreferences.Editor editor = session.edit();
			editor.commit();
		}
	}
	
	public static void saveSessionData(Context context,String appkey, String authKey)
	{
		SharedPreferences session = context.getSharedPreferences(appkey,Context.MODE_PRIVATE);

		if(session != null)
		{
			SharedPreferences.Editor editor = session.edit();
			// The key "authKey" must match the one getSessionData reads.
			editor.putString("authKey", authKey);
			// commit writes synchronously, so a getSessionData call right after sees the new key.
			editor.commit();
		}
	}
	
	
	public static SessionData getSessionData(Context context,String appkey ) throws DaumAppsException
	{
		SharedPreferences session = context.getSharedPreferences(appkey,Context.MODE_PRIVATE);
		if(session != null)
		{
			SessionData sessionDataObject = new SessionData();
			
			//check data
			String authKey = session.getString("authKey", null);
			// The null default stands for no saved key, or a key removed by expireSessionData, and
			// the caller is treated as not logged in.
			if(authKey == null){
				throw new DaumAppsException(AppsErrorCode.NOT_LOGIN);
			}
			sessionDataObject.setAuthKey( authKey );

			return sessionDataObject;
		}
		else
		{
			throw new DaumAppsException(AppsErrorCode.NOT_LOGIN);
		}
	}
	
	public static void expireSessionData(Context context,String appkey){
		SharedPreferences session = context.getSharedPreferences(appkey,Context.MODE_PRIVATE);
		if(session != null){
			SharedPreferences.Editor editor = session.edit();
			// clear removes every key in this appkey's store, so the next getSessionData throws
			// NOT_LOGIN.
			editor.clear();
			editor.commit();
		}
	}
}
