package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.platform.util.HttpClientConfigurationWithHeaders;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import org.junit.Test;

public class DownloadingCoverArtLocationTest {

	@Test(expected = RuntimeException.class)
	public void sizeOfAMissingImageIsNotTheErrorPageLength() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestMethod().equals("HEAD")) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					final byte[] errorPage = new byte[500];
					exchange.sendResponseHeaders(404, errorPage.length);
					exchange.getResponseBody().write(errorPage);
				}
				exchange.close();
			}
		});
		server.start();
		try {
			new UriCoverArtLocation(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/cover.jpg"),
					new HttpClientConfigurationWithHeaders()).getSizeInBytes();
		} finally {
			server.stop(0);
		}
	}
}
