/*
 * Runs HTTP GET calls through one shared marshaller and then turns each response into a value with
 * a caller-supplied executor. blockAndExecute first blocks until the marshaller returns a status.
 * Only a 200 lets the executor run, and the connection is released on every exit path. The class
 * also logs candidate release text at debug level and supplies a partial NamespaceContext base.
 */
package com.talvolor.musicbrainz;

import com.talvolor.apache.commons.httpclient.MethodUtils;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.util.HttpGetMarshaller;
import com.talvolor.util.StraightThroughHttpGetMarshaller;
import com.talvolor.xml.NodeLists;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.NamespaceContext;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

public class MusicBrainzUtils {

	/**
	 * XPath predicate that calls the talvolor function on pre:title. Both prefixes must be bound in
	 * the namespace context used.
	 */
	public static final String XPATH_FUNCTION_EQUALS_IGNORE_DISK_NUM_PREDICATE = TalvolorNamespaceContext.PREFIX
			+ ":equals-ignore-disc-number(pre:title)";

	/**
	 * Shared by every blockAndExecute call and set once in the static initializer.
	 */
	private static final HttpGetMarshaller musicBrainzMarshaller;

	static {
		musicBrainzMarshaller = new StraightThroughHttpGetMarshaller();
	}

	static final Logger LOG = Logger.getLogger(MusicBrainzUtils.class);

	/**
	 * Functional wrapper around an http client method invocation.
	 */
	public static <T> T blockAndExecute(final GetMethod method, final int timeoutMillis, final MethodUtils.BaseMethodExecutor<T> executeMethod) throws IOException {

		logDebug(method);

		int status = -1;

		// Block until the call is executed.
		try {
			status = musicBrainzMarshaller.blockUntilExecuted(method);
		} catch (IOException e) {
			// Releases the connection before rethrowing, so a failed execution does not keep it
			// held.
			method.releaseConnection();
			throw e;
		} catch (InterruptedException e) {
			method.releaseConnection();
			// Restores the interrupt flag that was cleared when InterruptedException was thrown,
			// so callers can still see it. Null means no result.
			Thread.currentThread().interrupt();
			return null;
		} catch (RuntimeException e) {
			// Unchecked failures also release the connection before they propagate.
			method.releaseConnection();
			throw e;
		}

		try {
			// Any other status, for example 404 or 503, is logged and gives null. The finally
			// block below still releases the connection.
			if (status != 200) {
				LOG.warn("Didn't get an ok response: " + status);
				return null;
			}

			// The executor runs after the 200 check and before the finally block releases the
			// connection, so it must read the response inside execute().
			return executeMethod.execute();

		} catch (IOException e) {
			// Caught first so an IOException passes through unchanged instead of being wrapped by
			// the generic catch below.
			throw e;
		} catch (TimeoutException e) {
			// A timeout in the executor becomes an IOException naming the URI, so callers handle a
			// single checked type.
			throw new IOException("Timeout when sending query: " + method.getURI().toString(), e);
		} catch (Exception e) {
			// Everything else, including unchecked exceptions from execute, is converted by
			// MethodUtils.newGenericExceptionUnexpected.
			throw MethodUtils.newGenericExceptionUnexpected(e);
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * Builds the message only when debug is on. getURI can throw URIException, which is why the
	 * method declares it.
	 */
	private static void logDebug(GetMethod method) throws URIException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Executing: " + method.getClass().getName() + ": " + method.getURI().toString());
		}
	}

	public static void logNodeListTextContent(String albumName, NodeList candidateReleases) {
		// Joins the non-blank candidate texts with commas. For example, texts "B1", " " and "B2"
		// are logged as "B1,B2".
		LOG.debug("Candidate releases for " + albumName + ": " + Joiner.on(",").join(getAsinTextContent(candidateReleases)));
	}

	private static String[] getAsinTextContent(NodeList candidateReleases) {
		// Null and blank texts are filtered out before the rest are copied into the array.
		return Iterables.toArray(Iterables.filter(NodeLists.textContentIterable(candidateReleases), Predicates.and(Predicates.notNull(), StringPredicates.nonBlankString())), String.class);
	}

	/**
	 * Base for namespace contexts that only resolve prefixes to URIs. Reverse lookups throw
	 * UnsupportedOperationException.
	 */
	abstract static class DefaultNamespaceContext implements NamespaceContext {

		/**
		 * Because the map is static, it is shared by every subclass and instance, so a prefix
		 * added through one context is visible from all of them.
		 */
		protected static final Map<String, String> prefixToUriMap = new HashMap<String, String>();

		@Override
		public String getNamespaceURI(String prefix) {
			// An unknown prefix returns null.
			return prefixToUriMap.get(prefix);
		}

		@Override
		public String getPrefix(String uri) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator getPrefixes(String uri) {
			throw new UnsupportedOperationException();
		}
	}

}
