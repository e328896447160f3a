/*
 * Collects named text fields and files, then writes them as multipart/form-data parts in one POST
 * and returns the response stream. Fields come before files, each group in insertion order, and a
 * name added twice keeps only its last value.
 */
package net.daum.apps.android;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * POSTs text fields and files to a URL as one multipart/form-data body.
 */
class HttpMultipartRequest {
	private static final String CRLF = "\r\n";

	private final URL url;
	/**
	 * A random boundary makes it unlikely that the same text occurs inside a field or file.
	 */
	private final String boundary = "----DaumApps" + UUID.randomUUID().toString().replace("-", "");
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private final Map<String, File> files = new LinkedHashMap<String, File>();

	public HttpMultipartRequest(URL url) {
		this.url = url;
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void addFile(String name, File file) {
		files.put(name, file);
	}

	/**
	 * Sends one part a parameter and one part a file, and returns the response body.
	 */
	public InputStream sendMultipartPost() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			out.write(("--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + parameter.getKey() + "\"" + CRLF
					+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF).getBytes("UTF-8"));
			// A null value is sent as an empty part body.
			out.write((parameter.getValue() == null ? "" : parameter.getValue()).getBytes("UTF-8"));
			out.write(CRLF.getBytes("UTF-8"));
		}
		for (Map.Entry<String, File> file : files.entrySet()) {
			out.write(("--" + boundary + CRLF
					+ "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
					+ file.getValue().getName() + "\"" + CRLF
					+ "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8"));
			InputStream in = new FileInputStream(file.getValue());
			try {
				byte[] buffer = new byte[4096];
				// Copies the file in 4096-byte chunks until read returns -1 at end of file.
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			out.write(CRLF.getBytes("UTF-8"));
		}
		// The closing delimiter, the boundary followed by two dashes, ends the multipart body.
		out.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
		out.flush();
		out.close();

		// For an error status of 400 or more getInputStream throws IOException; the caller must
		// close the returned stream.
		return conn.getInputStream();
	}
}
