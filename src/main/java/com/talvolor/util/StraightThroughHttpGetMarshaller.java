package com.talvolor.util;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Executes each method at once on the calling thread, with the shared multi-threaded client.
 */
public class StraightThroughHttpGetMarshaller implements HttpGetMarshaller {

	private final HttpClient httpClient = HttpClientBroker.multiThreadedClient();

	@Override
	public int blockUntilExecuted(HttpMethod method) throws HttpException, IOException, InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		return httpClient.executeMethod(method);
	}
}
