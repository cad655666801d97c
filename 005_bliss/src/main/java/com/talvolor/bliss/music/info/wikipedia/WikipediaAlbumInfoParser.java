/*
 * Extracts album properties from a SPARQL result node for the generic album-info parser.
 * createPropXPaths maps each of five property keys to a post-processor whose function calls
 * xpathQuery with that key. xpathQuery finds the literals bound to the key's SPARQL variable and
 * passes the first one to the transformer that createAlbumInfoTransformers pairs with the key.
 * Name, artist, year and genre come back as strings. Cover art comes back as an iterable of
 * cover-art results, which its transformer builds from its own Wikipedia requests.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.common.GenericAlbumInfoParser;
import com.talvolor.bliss.music.info.common.OptionalResultFunctionPostProcessor;
import com.talvolor.bliss.music.info.common.PostProcessor;
import com.talvolor.bliss.music.info.common.PostProcessors;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.concurrent.UncheckedInterruptedException;
import com.talvolor.util.Option;
import com.talvolor.util.UrlUtils;
import com.talvolor.xml.XPathQueryableFromNode;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WikipediaAlbumInfoParser extends GenericAlbumInfoParser<Node> {

    /**
     * Returns the same fixed endpoint for every search node; the argument is not read.
     */
    @Override
    protected URL getUrl(Node search) throws MalformedURLException {
        return UrlUtils.createQuietly("http://dbpedia.org/");
    }

    /**
     * Builds a fresh immutable key-to-transformer table on every call. Only the cover-art
     * transformer takes the HTTP configuration, for its own requests. ImmutableMap.Builder rejects
     * a duplicate key when build runs, so each key can appear once.
     */
    private static final Map<PropertyKey<?>, AlbumInfoTransformer<?>> createAlbumInfoTransformers(HttpClientConfiguration httpConfig) {
        return ImmutableMap.<PropertyKey<?>,AlbumInfoTransformer<?>>builder()
                    .put(addTransformer(PropertyKeys.COVER_ART, new CoverArtAlbumInfoTransformer(httpConfig)))
                    .put(addTransformer(AlbumInfo.YEAR, YearAlbumInfoTransformer.INSTANCE))
                    .put(addTransformer(AlbumInfo.GENRE, CommonAlbumInfoTransformers.GENRE))
                    .put(addTransformer(AlbumInfo.NAME, CommonAlbumInfoTransformers.RELEASE_NAME))
                    .put(addTransformer(AlbumInfo.ARTIST_NAME, CommonAlbumInfoTransformers.ARTIST_NAME))
                    .build();
    }


    /**
     * Tying key and transformer to the same type parameter T is what lets xpathQuery cast the
     * looked-up transformer back to AlbumInfoTransformer<T> for a PropertyKey<T>; the wildcard map
     * types alone carry no such link.
     */
    private static <T> Map.Entry<PropertyKey<T>, AlbumInfoTransformer<T>> addTransformer(PropertyKey<T> key, AlbumInfoTransformer<T> transformer) {
        return  Maps.immutableEntry(key, transformer);
    }

    /**
     * Returns some value only when the node has at least one literal for the property and the key
     * has a transformer; otherwise it returns none. Only the first literal is ever examined,
     * because the loop either returns or breaks on its first pass.
     */
    private static <T> Option<T> xpathQuery(PropertyKey<T> name, Node release, HttpClientConfiguration httpConfig) {
        XPathQueryableFromNode xpath = new XPathQueryableFromNode(release);
        // Binds prefix a to the SPARQL results namespace so that the a:binding and a:literal steps
        // in the query resolve.
        xpath.setNamespaceContext(SparqlNamespaceContext.INSTANCE);
        Map<PropertyKey<?>,AlbumInfoTransformer<?>> albumInfoTransformers = createAlbumInfoTransformers(httpConfig);

        // Strips the leading ? from the SPARQL variable so it matches the binding's name
        // attribute; a variable written ?name gives a:binding[@name="name"]/a:literal.
        String xpathQuery = new StringBuilder("a:binding[@name=\"")
                .append(StringUtils.removeStart(WikipediaAlbumSelectSet.sparqlVarForProperty(name), "?"))
                .append(("\"]/a:literal"))
                .toString();
        try {
            NodeList literalValueForProperty = xpath.query(xpathQuery);
            for (int i=0; i<literalValueForProperty.getLength(); i++) {
                // Thread.interrupted also clears the flag. The interruption is rethrown unchecked
                // so that it can pass through the Function.apply callers.
                if (Thread.interrupted()) {
                    throw new UncheckedInterruptedException();
                }

                // A key with no transformer reaches the break and yields none, even when a literal
                // exists.
                if (albumInfoTransformers.containsKey(name)) {
                    @SuppressWarnings("unchecked") //compiler complained without the cast, but we know it's safe since the key/value pairs are bound in the create method
                    AlbumInfoTransformer<T> transformer = (AlbumInfoTransformer<T>) albumInfoTransformers.get(name);
                    Node node = literalValueForProperty.item(i);

                    T transform = transformer.transform(node);

                    return Option.some(transform);
                }
                break;
            }
        } catch (XPathExpressionException e) {
            // Wrapped unchecked because the Function.apply callers cannot throw checked
            // exceptions.
            throw new RuntimeException("XPath expression was invalid", e);
        }
        return Option.none();
    }

    /**
     * Each entry wraps xpathQuery for one key in a single-result post-processor. Every property
     * therefore reads the same release node on its own, and a missing literal for one key does not
     * affect the others.
     */
    protected Map<PropertyKey<?>, PostProcessor<?,?,?,?>> createPropXPaths(final double score, final HttpClientConfiguration httpConfig) {
        return ImmutableMap.<PropertyKey<?>, PostProcessor<?,?,?,?>>builder()
                .put(PostProcessors.newKeyProcessor(AlbumInfo.NAME, OptionalResultFunctionPostProcessor.single(new Function<Node, Option<String>>(){
                    @Override
                    public Option<String> apply(Node release) {
                        return xpathQuery(AlbumInfo.NAME, release, httpConfig);
                    }
                })))
                .put(PostProcessors.newKeyProcessor(AlbumInfo.ARTIST_NAME, OptionalResultFunctionPostProcessor.single(new Function<Node, Option<String>>(){
                    @Override
                    public Option<String> apply(Node release) {
                        return xpathQuery(AlbumInfo.ARTIST_NAME, release, httpConfig);
                    }
                })))
                .put(PostProcessors.newKeyProcessor(AlbumInfo.YEAR, OptionalResultFunctionPostProcessor.single(new Function<Node, Option<String>>(){
                    @Override
                    public Option<String> apply(Node release) {
                        return xpathQuery(AlbumInfo.YEAR, release, httpConfig);
                    }
                })))
                .put(PostProcessors.newKeyProcessor(AlbumInfo.GENRE, OptionalResultFunctionPostProcessor.single(new Function<Node, Option<String>>(){
                    @Override
                    public Option<String> apply(Node release) {
                        return xpathQuery(AlbumInfo.GENRE, release, httpConfig);
                    }
                })))
                .put(PostProcessors.newKeyProcessor(PropertyKeys.COVER_ART, OptionalResultFunctionPostProcessor.single(new Function<Node, Option<Iterable<CoverArtResult>>>(){
                    @Override
                    public Option<Iterable<CoverArtResult>> apply(Node release) {
                        return xpathQuery(PropertyKeys.COVER_ART, release, httpConfig);
                    }
                })))
                .build();

    }
}
