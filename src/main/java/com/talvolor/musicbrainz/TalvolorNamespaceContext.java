package com.talvolor.musicbrainz;

import com.talvolor.util.DefaultNamespaceContext;
import com.google.common.collect.ImmutableMap;

import javax.xml.namespace.NamespaceContext;

public class TalvolorNamespaceContext {

  public static final String PREFIX = "talvolor";
  public static final String URI = "http://www.elstensoftware.com";

  /**
   * Binds only the talvolor prefix, which XPath extension functions such as
   * equals-ignore-disc-number use.
   */
  public static NamespaceContext INSTANCE = new DefaultNamespaceContext(ImmutableMap.of(
      PREFIX, URI));
}
