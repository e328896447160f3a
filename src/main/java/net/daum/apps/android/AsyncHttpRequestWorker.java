/*
 * Fetches a URL with a one-shot GET off the main thread. getUrlConnection stores the listener and
 * starts the task, and doInBackground opens the connection and reads the whole body into a string
 * for the listener. Both callbacks run on the background thread, because onPostExecute is not
 * overridden and doInBackground always returns null.
 */
package net.daum.apps.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

class AsyncHttpRequestWorker extends AsyncTask<String, Void, InputStream> {
	
	private URL url=null;
	private HttpURLConnection urlConnection=null;
	
	private RequestListener requestListener=null;
	
	/**
	 * An AsyncTask runs only once, so each request needs a new worker; DaumApps.request creates
	 * one per call.
	 */
	public void getUrlConnection(String url, RequestListener listener) {
		this.requestListener = listener;
        super.execute(new String [] {url});
	}
	    
	@Override
	protected InputStream doInBackground(String... params) {
		BufferedInputStream inputStream = null;
        try {
        	url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // The callback runs inside the try, so an exception thrown by onComplete is also
            // reported through onDaumAppsException.
            requestListener.onComplete(readStream(inputStream));
        } catch (Exception e) {
        	requestListener.onDaumAppsException(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR,e));
        	return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // If closing fails, the listener can get onDaumAppsException after it has already
            // received onComplete.
            if (inputStream != null) {
                try {
                	inputStream.close();
                } catch (IOException e) {
                	requestListener.onDaumAppsException(new DaumAppsException(AppsErrorCode.INTERNAL_ERROR,e));
                }
            }
        }
        return null;
	}
	
	/**
	 * Line breaks are dropped, so "a\nb" becomes "ab"; the reader uses the platform default
	 * charset.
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
