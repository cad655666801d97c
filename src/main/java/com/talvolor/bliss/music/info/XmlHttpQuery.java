package com.talvolor.bliss.music.info;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * One query of an information source, run in a context C, giving infos of type I.
 */
public interface XmlHttpQuery<C extends XmlHttpQueryContext, I> {

    Iterable<? extends I> execute(C context) throws IOException;

    XmlHttpQuery<C, I> withParams(QueryParams params);

    HttpMethod getMethod();
}
