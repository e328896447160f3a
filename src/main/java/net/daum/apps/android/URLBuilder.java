/*
 * Builds a query URL in a buffer by appending encoded name=value pairs, each followed by '&'. The
 * constructor adds '?' or '&' after the base so the first pair can go straight on, and toString
 * cuts off the final character.
 */
package net.daum.apps.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class URLBuilder {
	private StringBuffer buf = new StringBuffer();

	private String encoding = null;

	public URLBuilder(String baseURL, String encoding) {
		this.encoding = encoding;
		buf.append(baseURL);
		int len = baseURL.length();
		int idx = baseURL.lastIndexOf('?');
		if (-1 == idx) {
			buf.append("?");
		} else if ((len - 1) > idx && ('&' != baseURL.charAt(len - 1))) {
			buf.append("&");
		}
	}

	/**
	 * Deletes from the matched name through the next '&' and keeps the leading separator, so
	 * removing "b" turns "u?a=1&b=2&" into "u?a=1&".
	 */
	public void removeParam(String name) {
		int startIndex = buf.indexOf("?" + name);
		if (startIndex >= 0) {
			int endIndex = buf.indexOf("&", startIndex + 1);
			if (endIndex < 0) {
				endIndex = buf.length() - 1;
			}
			buf.replace(startIndex + 1, endIndex + 1, "");
		}
		String strName = "&" + name;
		int paramIdx = -1;
		while (true) {
			paramIdx = buf.indexOf(strName);
			if (paramIdx < 0) {
				break;
			}
			int endIndex = buf.indexOf("&", paramIdx + 1);
			if (endIndex < 0) {
				endIndex = buf.length() - 1;
			}
			buf.replace(paramIdx + 1, endIndex + 1, "");
		}
	}

	public void addParam(String name, String value) {
		try {
			buf.append(URLEncoder.encode(name, encoding));
			buf.append("=");
			// A null value is written as an empty value, giving "name=".
			buf.append(value == null ? "" : URLEncoder.encode(value, encoding));
			buf.append("&");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Drop the trailing separator
		return buf.substring(0, buf.length() - 1);
	}
}
