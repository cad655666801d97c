/*
 * Builds a one-line description of a failed HTTP exchange for logs, never letting an IOException
 * escape.
 */
package com.talvolor.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class HttpURLConnectionUtils {

	/**
	 * The connection's status and the body of its error response, for logging.
	 */
	public static String getErrorString(HttpURLConnection connection) {
		StringBuilder result = new StringBuilder();
		try {
			result.append(connection.getResponseCode()).append(' ').append(connection.getResponseMessage())
					.append(" from ").append(connection.getURL());
			// This is null when the server sent no error body; once read as UTF-8, the stream is
			// closed in finally.
			InputStream error = connection.getErrorStream();
			if (error != null) {
				try {
					result.append(": ").append(IOUtils.toString(error, StandardCharsets.UTF_8));
				} finally {
					error.close();
				}
			}
		} catch (IOException e) {
			// Whatever was appended before the failure stays, followed by a note naming the
			// exception.
			result.append(" (failed to read the error: ").append(e).append(')');
		}
		return result.toString();
	}
}
