/*
 * Converts between DOM nodes and JAXB-bound objects. The JAXBContext for a class's package is
 * created once and shared through a concurrent map. unmarshall and marshall both install a handler
 * that logs each validation event at debug level and returns true, so processing carries on past
 * validation problems. transform wraps unmarshall in a Guava Function so node collections can be
 * mapped to objects.
 */
package com.talvolor.musicbrainz.query;

import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class JaxbUtils {
	
	private static final Logger LOG = Logger.getLogger(JaxbUtils.class);

	/**
	 * The key is the package name only, so a later call for the same package with a different
	 * class loader reuses the first context created.
	 */
	private final static Map<String, JAXBContext> jaxbContexts = Maps.newConcurrentMap();
	
	/**
	 * Throws JAXBException unchanged; transform is the variant that wraps it unchecked.
	 */
	public static <T> T unmarshall(final Node item, final Class<T> clazz) throws JAXBException {
		final JAXBContext jaxbContext = getFromCache(clazz.getPackage().getName(), clazz.getClassLoader());
		final Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		jaxbUnmarshaller.setEventHandler(new ValidationEventHandler() {
			@Override
			public boolean handleEvent(final ValidationEvent event) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(event.getMessage(), event.getLinkedException());
				}
				return true;
			}
		});
		// The cast to T is unchecked and erased, so if the element maps to another type, the
		// ClassCastException appears at the caller's assignment, not here.
		return (T) jaxbUnmarshaller.unmarshal(item);
	}
	
	//one JAXBContext per package name, created on first use
	private static JAXBContext getFromCache(final String name, final ClassLoader classLoader) throws JAXBException {
		// The first lookup takes no lock; only a miss enters the synchronized block.
		JAXBContext ctx = jaxbContexts.get(name);
		if (null == ctx) {
			synchronized (jaxbContexts) {
				// Checking again under the lock stops two threads that both missed from each
				// creating a context for the same package.
				if (jaxbContexts.containsKey(name)) {
					ctx = jaxbContexts.get(name);
				} else {
					ctx = JAXBContext.newInstance(name, classLoader);
					jaxbContexts.put(name, ctx);
				}
			}
		}
		return ctx;
	}

	/**
	 * Marshals into a new empty Document and returns that document as the Node. Checked failures
	 * are logged and rethrown unchecked through Throwables.propagate.
	 */
	public static Node marshall(final Object item) {
		try {
			final JAXBContext jaxbContext = getFromCache(item.getClass().getPackage().getName(), item.getClass().getClassLoader());
			final Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setEventHandler(new ValidationEventHandler() {
				@Override
				public boolean handleEvent(final ValidationEvent event) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(event.getMessage(), event.getLinkedException());
					}
					return true;
				}
			});
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness keeps the namespaces of the marshalled elements in the resulting
			// DOM.
			dbf.setNamespaceAware(true);
			try {
				final DocumentBuilder db = dbf.newDocumentBuilder();
				final Document doc = db.newDocument();
				jaxbMarshaller.marshal(item, doc);
				return doc;
			} catch (ParserConfigurationException e) {
				LOG.error("Failed to create new XML document", e);
				throw Throwables.propagate(e);
			}
		} catch (JAXBException e) {
			LOG.error("Failed to marshall " + item);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Returns a Guava Function that unmarshals each node; a JAXBException is rethrown unchecked,
	 * because Function.apply cannot declare it.
	 */
	public static <V> Function<? super Node, ? extends V> transform(final Class<V> clazz) {
		return new Function<Node, V>() {
			@Override
			public V apply(final Node arg0) {
				try {
					return unmarshall(arg0, clazz);
				} catch (JAXBException e) {
					throw Throwables.propagate(e);
				}
			}
		};
	}


}
