/*
 * Static URL helpers. parseUrl turns a custom-scheme link into a Bundle, with the path under
 * "category" and query and fragment pairs merged in. encodeUrl feeds a Bundle through URLBuilder.
 * getUrlConnection fetches requestUrl and returns the body text, or null on a status other than
 * 200. Failures become a DaumAppsException with INTERNAL_ERROR or INTERNET_CONNECTION_ERROR.
 */
package net.daum.apps.android;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import net.daum.apps.android.exception.AppsErrorCode;
import net.daum.apps.android.exception.DaumAppsException;

class URLUtil {
	private final static String TAG = "DaumApps URLUtil";

	public static Bundle parseUrl(final String url) throws DaumAppsException {
		// Swaps the custom scheme for http so that java.net.URL, which rejects unknown protocols,
		// can parse the link.
		String newUrl = url.replace(DaumApps.DAUMGAME_PROTOCOL, DaumApps.HTTP_PROTOCOL);
		
		try {
			URL u = new URL(newUrl);
			Bundle b = new Bundle();
			b.putString("category", u.getPath());
			b.putAll(decodeUrl(u.getQuery()));
			// Fragment pairs are added after query pairs, so a fragment key replaces a query key
			// of the same name.
			b.putAll(decodeUrl(u.getRef()));
			return b;
		} catch (MalformedURLException e) {
			Log.d(TAG, "parseUrl error", e);
			throw new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e);
		} catch (Exception e) {
			throw new DaumAppsException(AppsErrorCode.INTERNAL_ERROR, e);
		}
	}
	
	public static String encodeUrl(final String baseUrl, final Bundle parameters, String encoding){
		URLBuilder url = new URLBuilder(baseUrl, encoding);

		if(parameters != null){
			for (String key : parameters.keySet()) {
				// getString returns null for a value that is not a String, and addParam writes
				// that as "name=".
				final String value =  parameters.getString(key);
				url.addParam(key, value);
			}
		}		
		return url.toString();
	}
	
	public static Bundle decodeUrl(String s) throws Exception {
		Bundle params = new Bundle();
		try{			
			if (s != null) {
				// "a=1&b=2" gives {a=1, b=2}. A pair with no '=' has no v[1] and throws, and
				// parseUrl wraps that as INTERNAL_ERROR.
				String array[] = s.split("&");
				for (String parameter : array) {
					String v[] = parameter.split("=");
					params.putString(URLDecoder.decode(v[0]), URLDecoder.decode(v[1]));
				}
			}
			return params;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static String getUrlConnection(String requestUrl, Bundle parameters, String encoding) throws DaumAppsException {
		
		HttpURLConnection conn = null;
		InputStream in = null;
		boolean isSuccess = false;
		String result = null;
		try {
			URL url = new URL(requestUrl);
			
			conn = (HttpURLConnection)url.openConnection();
			in = new BufferedInputStream(conn.getInputStream());
			
			// Statuses of 400 and above make getInputStream throw first and end in the catch
			// below. Other statuses that are not 200 return null.
			isSuccess = (HttpURLConnection.HTTP_OK == conn.getResponseCode());
			if(isSuccess) {
				result = readStream(in);	
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, "UrlConnection Error", e);
			throw new DaumAppsException(AppsErrorCode.INTERNET_CONNECTION_ERROR, e.getMessage());
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
			
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new DaumAppsException(AppsErrorCode.INTERNET_CONNECTION_ERROR, e.getMessage());
				}
			}
		}		
		
		return result;
	}
	
	/**
	 * Line breaks are dropped, so "a\nb" reads as "ab".
	 */
	private static String readStream(InputStream is) throws IOException{
		StringBuilder sb = new StringBuilder();
		// InputStreamReader uses the platform default charset. Closing r also closes the
		// underlying stream.
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		r.close();
		return sb.toString();
	}
}
