/*
 * Supplies the URL stream handler for the "baas" protocol. Any other protocol gets null, which
 * leaves it to the JVM's default handlers.
 */
package com.talvolor.bliss.baas;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import org.apache.log4j.Logger;

public class BaasUrlStreamHandlerFactory implements URLStreamHandlerFactory {
	
	private static final Logger LOG = Logger.getLogger(BaasUrlStreamHandlerFactory.class);
	
	public static BaasUrlStreamHandlerFactory INSTANCE = new BaasUrlStreamHandlerFactory();

	@Override
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// The check skips building the message when debug logging is off.
		if(LOG.isDebugEnabled()) {
			LOG.debug("Create handler for " + protocol);
		}
		if("baas".equals(protocol)) {
			return new BaasUrlStreamHandler();
		}
		return null;
	}
	
	private static class BaasUrlStreamHandler extends URLStreamHandler {

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			// baas URLs can be built and parsed, but opening a connection always fails.
			throw new UnsupportedOperationException("Can't open connection to " + u);
		}
		
	}

}
