/*
 * Writes debug and error lines to logcat under one tag. The exception overload logs each
 * DaumAppsException field under its own tag suffix, skipping empty extra text and a missing
 * wrapped exception. Each method catches exceptions thrown while logging, so they don't reach the
 * caller.
 */
package net.daum.apps.android.utils;

import android.util.Log;

import net.daum.apps.android.exception.DaumAppsException;

public class DebugLogger {
	private static final String TAG = "[SNG_APP]";

	public static void log(String msg){
		try {
			Log.d(TAG, msg);
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}

	public static void logError(String msg){
		try {
			Log.e(TAG, msg);
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}

	public static void logError(DaumAppsException e){
		try {
			// Prepending "" turns the int code into the String that Log.e takes.
			Log.e(TAG + " ErrorCode", "" + e.getErrorCode());
			Log.e(TAG + " ErrorType", e.getErrorType());
			Log.e(TAG + " ErrorMessage", e.getErrorMessage());
			if(e.getAdditionalMessage() != null && e.getAdditionalMessage().length() > 0){
				Log.e(TAG + " Additional", e.getAdditionalMessage());
			}
			if(e.getOriginalException() != null){				
				Log.e(TAG + " Original", "original exception", e.getOriginalException());
			}
		} catch (Exception exception) {
		}
	}
}
