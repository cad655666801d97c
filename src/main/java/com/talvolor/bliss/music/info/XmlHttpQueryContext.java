package com.talvolor.bliss.music.info;

/**
 * State shared by the queries of one select set while they run.
 */
public interface XmlHttpQueryContext {
}
