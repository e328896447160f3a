package net.daum.apps.android;

import javax.security.auth.callback.Callback;

import net.daum.apps.android.exception.DaumAppsException;

public interface CallbackListener extends Callback {

	/**
	 * Called when a request completes with response.
	 * 
	 * @param value 결과를 담은 JSON 문자열.
	 */
	public abstract void onComplete(String value);

	/**
	 * Called when a request has a error response.
	 * 
	 * @param e 결과로 받은 에러.
	 */
	void onFail(DaumAppsException e);

}
