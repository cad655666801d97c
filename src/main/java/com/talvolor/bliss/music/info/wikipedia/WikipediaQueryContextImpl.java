package com.talvolor.bliss.music.info.wikipedia;

/**
 * Carries no state.
 */
public class WikipediaQueryContextImpl implements WikipediaQueryContext {
}
