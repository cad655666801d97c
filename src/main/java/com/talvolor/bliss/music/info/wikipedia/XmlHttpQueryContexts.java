/*
 * Factory that returns a new WikipediaQueryContextImpl on every call.
 */
package com.talvolor.bliss.music.info.wikipedia;

public class XmlHttpQueryContexts {
	public static WikipediaQueryContext newWikipediaContext() {
		return new WikipediaQueryContextImpl();
	}
}
