package net.daum.apps.android;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

import org.json.JSONObject;

class JSONUtil {

    /**
     * Parsing 과정에서 에러 발생하면 에러 응답을, 성공하면 Json Obj 반환
     * 
     * @param response
     * @return JSONObject
     * @throws DaumAppsException
     */
	public static JSONObject parseJson(String response) throws DaumAppsException {
		JSONObject json = null;

		try {
			json = new JSONObject(response);

			// check do we have a status
			if (!json.has("status")) {
				throw new DaumAppsException(AppsErrorCode.SERVICE_UNAVAILABLE);
			}
			
			// check for errors
			if (json.has("status")) {
				int status = json.getInt("status");

				if (status != 200) {
					final String errorInfo = json.getString("errorInfo");
					final String errorMsg = json.getString("errorMsg");
					throw new DaumAppsException(status, errorInfo, errorMsg);
				}
			}

		} catch (DaumAppsException e) {
			throw e;
		} catch (Exception e) {
			throw new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e);
		}

		return json;
	}
	
}
