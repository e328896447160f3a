package net.daum.apps.android;

import javax.security.auth.callback.Callback;

import net.daum.apps.android.exception.DaumAppsException;

/**
 * Request 요청의 응답을 전달받는 콜백 리스너입니다.
 * 
 */
interface RequestListener extends Callback {

    /**
     * 요청이 성공하면 실행됩니다.
     * 
     * @param response
     *            서버 응답 JSON String
     */
    public void onComplete(String response);

    /**
     * 요청이 실패하면 실행됩니다.
     * 
     * @param e
     *            DaumAppsException 객체
     */
	public void onDaumAppsException(DaumAppsException e);

}
