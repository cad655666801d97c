/*
 * Builds Guava loading caches that turn a MusicBrainz request description into results parsed from
 * the XML response. A CacheEntry key yields a GetMethod and an identifier that is used only in
 * debug logging. UrlCacheEntry bases equality and hashing solely on the request URI, which it
 * computes lazily and memoizes. On a miss, IterableCacheLoader runs the method through
 * MusicBrainzUtils.blockAndExecute and selects nodes with an XPath expression. It then maps those
 * nodes to resultType through JaxbUtils.transform. OptionCacheLoader reuses that loader and keeps
 * a single result, and both cache kinds hold at most 100 entries, each expiring one minute after
 * it was written.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.MethodUtils;
import com.talvolor.musicbrainz.MusicBrainzAndTalvolorNamespaceContext;
import com.talvolor.musicbrainz.MusicBrainzException;
import com.talvolor.musicbrainz.MusicBrainzUtils;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.talvolor.xml.NodeLists;
import com.talvolor.xml.XPathQueryableFromExecutedGetMethod;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Impl. very tightly coupled with MusicBrainz, but that should be OK.
 */
public class MusicBrainzResultCache {

  /**
   * Key type for the caches: the implementation decides equality, the loader calls createGetMethod
   * once per cache miss, and identifier appears only in debug output.
   */
  public static interface CacheEntry {

    public abstract GetMethod createGetMethod();

    public abstract String identifier();

  }

  private static final class UrlCacheEntry implements CacheEntry {

    private final String id;
    private final Supplier<GetMethod> getMethodSupplier;
    
    /**
     * Null until getUri first runs; after that it never changes, so later equals and hashCode
     * calls skip the supplier.
     */
    private String cachedUri;

    private UrlCacheEntry(String id, Supplier<GetMethod> getMethodSupplier) {
      this.id = id;
      this.getMethodSupplier = getMethodSupplier;
    }

    /**
     * The id is ignored, so two entries with different ids but the same URI are equal and share
     * one cache slot.
     */
    @Override
    public boolean equals(Object obj) {
      // Any other CacheEntry implementation is never equal to a UrlCacheEntry, even if it
      // describes the same request.
      if (false == obj instanceof UrlCacheEntry) {
        return false;
      }
      UrlCacheEntry compare = (UrlCacheEntry) obj;
      return new EqualsBuilder().append(getUri(), compare.getUri())
          .isEquals();
    }

    /**
     * Synchronized because the cache may hash a key from several threads at once. Before the URI
     * is cached, this calls the supplier and builds a GetMethod purely to read its URI.
     */
    private synchronized String getUri() {
      if (cachedUri != null) {
        return cachedUri;
      }
      try {
        cachedUri = getMethodSupplier.get().getURI().toString();
      } catch (URIException e) {
        // A URIException escapes unchecked, here and from equals and hashCode, so a bad URI fails
        // the cache lookup itself.
        throw Throwables.propagate(e);
      }
      return cachedUri;
    }

    @Override
    public int hashCode() {
      return getUri().hashCode();
    }

    /**
     * Delegates to the supplier on every call, so the method the loader executes is not the one
     * getUri inspected.
     */
    @Override
    public GetMethod createGetMethod() {
      return getMethodSupplier.get();
    }

    @Override
    public String identifier() {
      return id;
    }

  }
  
  public static CacheEntry cacheEntry(String id, Supplier<GetMethod> getMethodSupplier) {
    return new UrlCacheEntry(id, getMethodSupplier);
  }

  public static <V> LoadingCache<CacheEntry, Option<V>> buildOptional(String xpathEntrySelector,
      Class<V> resultType) {
    return CacheBuilder.newBuilder()
        .maximumSize(100)
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .build(new OptionCacheLoader<V>(xpathEntrySelector, resultType));
  }

  private static final class OptionCacheLoader<V> extends
      CacheLoader<CacheEntry, Option<V>> {

    private final IterableCacheLoader<V> wrapped;

    public OptionCacheLoader(String xpathEntrySelector, Class<V> resultType) {
      this.wrapped = new IterableCacheLoader<V>(xpathEntrySelector, resultType);
    }

    @Override
    public Option<V> load(CacheEntry entry) throws IOException {
      // Delegates to the iterable loader and reduces its result with Options.headOrNone, so both
      // cache kinds share one fetch-and-parse path.
      return Options.headOrNone(wrapped.load(entry));
    }
  }

  public static <V> LoadingCache<CacheEntry, Iterable<V>> build(String xpathEntrySelector,
      Class<V> resultType) {
    return CacheBuilder.newBuilder()
        .maximumSize(100)
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .build(new IterableCacheLoader<V>(xpathEntrySelector, resultType));
  }

  static final class IterableCacheLoader<V> extends
      CacheLoader<CacheEntry, Iterable<V>> {

    /**
     * Evaluated against each response with the MusicBrainz namespace context, so it may use that
     * context's prefixes.
     */
    final String xpathEntrySelector;
    final Class<V> resultType;

    public IterableCacheLoader(String xpathEntrySelector, Class<V> resultType) {
      this.xpathEntrySelector = xpathEntrySelector;
      this.resultType = resultType;
    }

    @Override
    public Iterable<V> load(final CacheEntry entry) throws IOException {
      // One method is created per load and handed both to the executor and to the XPath wrapper,
      // which reads that same executed response.
      final GetMethod getMethod = entry.createGetMethod();

      // A null result is returned as none.
      Iterable<V> results = MusicBrainzUtils.blockAndExecute(getMethod,
          10000, new MethodUtils.BaseMethodExecutor<Iterable<V>>(
              getMethod) {

            @Override
            public Iterable execute() throws Exception {
              XPathQueryableFromExecutedGetMethod xpath = new XPathQueryableFromExecutedGetMethod(
                  getMethod);
              try {
                // The namespace context is set before the query so that prefixed names in the
                // selector resolve.
                xpath.setNamespaceContext(MusicBrainzAndTalvolorNamespaceContext.INSTANCE);
                NodeList candidateReleases = xpath.query(xpathEntrySelector);
                // The guard skips building the string form of the node list when debug logging is
                // off.
                if (LOG.isDebugEnabled()) {
                  LOG.debug("Results for " + entry.identifier() + ": "
                      + NodeLists.toString(candidateReleases));
                }
                // Iterables.transform is lazy, so each node is converted only when the caller
                // iterates. Conversion failures therefore surface during iteration, not inside the
                // load. A cached result is also converted again on every iteration.
                return Iterables.transform(NodeLists.iterable(candidateReleases),
                    JaxbUtils.transform(resultType));
              } catch (XPathExpressionException e) {
                throw new MusicBrainzException("XPath was not valid", e);
              } catch (DOMException e) {
                throw new MusicBrainzException("Failed to parse XML", e);
              } catch (SAXException e) {
                throw new MusicBrainzException("Failed to parse XML", e);
              } catch (ParserConfigurationException e) {
                throw new MusicBrainzException("Failed to setup XML parser", e);
              }
            }

          });
      // Null becomes Option.none(), used here as an empty Iterable, because a Guava LoadingCache
      // throws when a loader returns null.
      return results != null ? results : Option.<V> none();
    }
  }

  /**
   * Shared with the anonymous executor inside IterableCacheLoader.
   */
  static final Logger LOG = Logger.getLogger(MusicBrainzResultCache.class);

}
