/*
 * Sends text fields and files as a multipart POST in the background, then reads the response on
 * the UI thread in onPostExecute. The task's parameters are a URL string, a Bundle of string
 * fields and a Bundle mapping field names to file paths. Success goes to the listener on the UI
 * thread, and upload errors go to it on the background thread.
 */
package net.daum.apps.android;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

class AsyncMultipartHttpRequestWorker extends AsyncTask<Object, Void, InputStream> {
	
	private RequestListener requestListener=null;	
	
	public void getMultipartConnection(String url, Bundle parameters, Bundle parameters2, RequestListener listener) {
		this.requestListener = listener;
        // The order of the arguments must match the casts in doInBackground: URL, text fields,
        // file paths.
        super.execute(url, parameters, parameters2);
	}
	
	@Override
	protected InputStream doInBackground(Object... params) {
		BufferedInputStream inputStream = null;
		
		try {
	    	URL urlObj = new URL((String)params[0]);
	    	HttpMultipartRequest request = new HttpMultipartRequest(urlObj);
	    	
	        // Both bundles must be non-null; a NullPointerException is not an IOException and
	        // would not be caught below.
	        Bundle parameters = (Bundle)params[1]; 
			Bundle parameters2 = (Bundle)params[2];
			
			for (String key : parameters.keySet()) {
				request.addParameter(key, parameters.getString(key));
			} 
			
			for (String key : parameters2.keySet()) {
				// Each value is a file path, and its key becomes the form field name.
				File file = new File(parameters2.getString(key));
				request.addFile(key, file);
			}
			inputStream = new BufferedInputStream(request.sendMultipartPost());
        
		} catch (IOException e) {
			// After this report inputStream is still null, so onPostExecute returns without a
			// second callback.
			requestListener.onDaumAppsException(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR,e.getMessage()));			
		}
		return inputStream;
	}
	
	@Override
	protected void onPostExecute(InputStream is) {
		// A null stream means the failure was already reported from doInBackground.
		if (is == null) {
			return;
		}
		try {
			requestListener.onComplete(readStream(is));
			
		} catch(Exception e) {
			requestListener.onDaumAppsException(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR,e));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch(IOException e) {
					requestListener.onDaumAppsException(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR,e));
				}
			}
		}
	}
	
	/**
	 * Joins lines with no separator, as the GET worker does, so line breaks in the response are
	 * lost.
	 */
	private String readStream(InputStream inputStream) throws IOException {
		StringBuilder outputBuilder = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		String string = br.readLine();
		while (string != null) {
			outputBuilder.append(string);
			string = br.readLine();
		}
		br.close();
		return outputBuilder.toString();
	}
}
