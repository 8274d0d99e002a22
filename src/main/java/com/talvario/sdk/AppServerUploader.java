package com.talvario.sdk;

import com.talvario.sdk.crypto.SessionCredentials;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams files to the server. Credentials are read once, in the constructor, so a session id that
 * changes later is not picked up by this instance.
 */
public class AppServerUploader {

	private final String userSecret;
	private final String sessionId;
	private final Configuration configuration;

	public AppServerUploader(CoreEnv env){

		SessionCredentials credentials = env.getSecretsProvider();
		this.userSecret = credentials.getUserSecret();
		this.sessionId = credentials.getSessionId();
		this.configuration = env.getConfiguration();
	}

	private HttpURLConnection openConnection(URL endPoint) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) endPoint.openConnection();

		conn.setRequestProperty("X-Cmt-Api-Key", configuration.getApiKey());
		conn.setRequestProperty("X-Cmt-Deviceid", configuration.getDeviceID());
		conn.setRequestProperty("X-Cmt-Version",  configuration.getAppVersion());
		if (userSecret != null) {
			conn.setRequestProperty("X-Cmt-Userid", userSecret);
		}
		if (sessionId != null) {
			conn.setRequestProperty("X-Cmt-Session-id", sessionId);
		}
		return conn;
	}

	/** Does POST from an existing file
	 *
	 * @param endPoint full url
	 * @param file file to upload
	 * @param contentType mime type
	 * @param isSetAwsToken set X-Cmt-Aws Header
	 * @return the connection. Client must check the status etc and close.
	 * @throws IOException
	 */
	public HttpURLConnection doPost(URL endPoint, File file, String contentType, boolean isSetAwsToken) throws IOException {
		// The returned connection belongs to the caller, who reads the status and disconnects it.
		// The copy loop stops when read() returns no bytes.
		HttpURLConnection conn = openConnection(endPoint);

		applyRequestSettings(conn, file, contentType, isSetAwsToken);

		OutputStream out = conn.getOutputStream();
		try {
			FileInputStream is = new FileInputStream(file);
			try {
				byte[] buf = new byte[64 * 1024];
				int n;
				do {
					n = is.read(buf);
					if (n > 0) out.write(buf, 0, n);
				} while (n > 0);
			} finally {
				is.close();
			}
		} finally {
			out.close();
		}

		return conn;
	}

	/** Does POST from an existing file
	 *
	 * @param apiPath path appended to the configured endpoint
	 * @param file file to upload
	 * @param contentType mime type
	 * @param isSetAwsToken set X-Cmt-Aws Header
	 * @return the connection. Client must check the status etc and close.
	 * @throws IOException
	 */
	public HttpURLConnection doPostToDefaultEndpoint(String apiPath, File file, String contentType,
													 boolean isSetAwsToken) throws IOException {
		String endpoint = configuration.getEndpoint() + apiPath;
		// collapse doubled slashes in the joined url
		endpoint = endpoint.replace("com//", "com/");
		endpoint = endpoint.replace("//mobile/v3", "/mobile/v3");

		return doPost(new URL(endpoint), file, contentType, isSetAwsToken);
	}

	private void applyRequestSettings(HttpURLConnection conn, File file, String contentType,
									  boolean isSetAwsToken) {

		conn.setDoOutput(true);
		// The fixed length must match the bytes actually written. The file must not change size
		// between this call and the copy in doPost.
		conn.setFixedLengthStreamingMode((int) file.length());
		conn.setRequestProperty("Content-Type", contentType);

		// The AWS headers are omitted without any error when they were requested but no tokens are
		// stored.
		AwsTokens awsTokens = AwsTokens.get();
		if (isSetAwsToken && awsTokens != null) {
			conn.setRequestProperty("X-Cmt-Aws-Access-Key", awsTokens.accessKey);
			conn.setRequestProperty("X-Cmt-Aws-Secret-Key", awsTokens.secretKey);
			conn.setRequestProperty("X-Cmt-Aws-Session-Token", awsTokens.sessionToken);
		}

		// set the content encoding from the file extension
		String[] splits = file.getName().split("[.]");
		// The last dot-separated segment decides the encoding, so "trip.json.gz" is sent as gzip.
		// A name made only of dots splits into an empty array.
		if (splits.length > 0) {
			if (splits[splits.length-1].equals("gz")) {
				conn.setRequestProperty("Content-Encoding", "gzip");
				CLog.d("AppServerUploader", file.getName() + " is gzip");
			} else if (splits[splits.length-1].equals("bz2")) {
				conn.setRequestProperty("Content-Encoding", "bzip2");
				CLog.d("AppServerUploader", file.getName() + " is bzip2");
			}
		}
	}
}
