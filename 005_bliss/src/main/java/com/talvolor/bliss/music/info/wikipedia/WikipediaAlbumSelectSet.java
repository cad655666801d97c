/*
 * Builds DBpedia SPARQL queries that look up album details for a release. A release can be found
 * in two ways: by matching its album title and artist against DBpedia album resources, or by the
 * Wikipedia page that an album resource is the primary topic of. Both paths use selectClause and
 * whereClause, which turn the requested properties into SELECT variables and OPTIONAL patterns
 * named by sparqlVarForProperty, so the variable names agree. The finished query is URL-encoded
 * into a GET URL for the DBpedia SPARQL endpoint that asks for XML results, then wrapped in a
 * single query object.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.CommonArtists;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.PropertyKey;
import com.talvolor.bliss.music.info.PropertyPredicates;
import com.talvolor.bliss.music.info.QueryCertainty;
import com.talvolor.bliss.music.info.ReleaseDescription;
import com.talvolor.bliss.music.info.XmlAlbumSelectSet;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.sparql.SparqlUtils;
import com.talvolor.util.Option;
import com.talvolor.util.RegexUtils;
import com.talvolor.util.UrlUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WikipediaAlbumSelectSet extends
        XmlAlbumSelectSet<WikipediaQueryContext, AlbumInfo> {
    private static final Logger LOG = Logger
            .getLogger(WikipediaAlbumSelectSet.class);

    public WikipediaAlbumSelectSet(final ReleaseDescription album,
            final Option<Integer> maxCount, final QueryCertainty certainty,
            HttpClientConfiguration httpConfig) {
        super(album, maxCount, certainty, httpConfig);
    }

    /**
     * Passes the superclass's releaseDesc to the static builder, so a select set and a tags label
     * build the same query for the same release.
     */
    @Override
    protected List<? extends XmlHttpQuery<WikipediaQueryContext, AlbumInfo>> getQueries(
            Property<?>[] props, HttpClientConfiguration httpConfig) {
        return getQueries(releaseDesc, props, httpConfig);
    }

    /**
     * Returns an empty list when the release has no album or its artist is a placeholder, because
     * the WHERE clause needs an exact artist label or name. Otherwise it returns exactly one
     * WikipediaTagsQuery carrying the album name.
     */
    static List<? extends XmlHttpQuery<WikipediaQueryContext, AlbumInfo>> getQueries(
            final ReleaseDescription releaseDesc, final Property<?>[] props,
            HttpClientConfiguration httpConfig) {
        if (!releaseDesc.getAlbum().populated()) {
            return Collections.emptyList();
        }
        Album theAlbum = releaseDesc.getAlbum().get();

        if (noGoodArtist(theAlbum)) {
            return Collections.emptyList();
        }

        final String sparqlQuery = sparqlTagsQuery(theAlbum, props);

        // The guard means the unencoded SPARQL text is built into a log line only at debug level;
        // it is easier to read than the encoded URL.
        if (LOG.isDebugEnabled()) {
            LOG.debug(sparqlQuery);
        }
        // Only the query text is encoded here; the fixed parameters are already in URL form, and
        // default-graph-uri is the percent-encoded dbpedia.org graph.
        return ImmutableList
                .of(new WikipediaTagsQuery(
                        props,
                        "http://dbpedia.org/sparql?format=XML&" + // output
                                "default-graph-uri=http%3A%2F%2Fdbpedia.org&" // default
                                                                              // graph
                                + "query="
                                + UrlUtils.encodeQuietly(sparqlQuery),
                        theAlbum.getName(), 1, httpConfig));
    }

    /**
     * Looks up an album by a known Wikipedia page URI with no album or artist checks, so it always
     * returns exactly one WikipediaUriQuery.
     */
    static List<? extends XmlHttpQuery<WikipediaQueryContext, AlbumInfo>> getDirectUrlQueries(
            final URI uri, final Property<?>[] props,
            HttpClientConfiguration httpConfig) {
        final String sparqlQuery = sparqlUriQuery(uri, props);
        if (LOG.isDebugEnabled()) {
            LOG.debug(sparqlQuery);
        }
        return ImmutableList
                .of(new WikipediaUriQuery(
                        props,
                        "http://dbpedia.org/sparql?format=XML&" + // output
                                "default-graph-uri=http%3A%2F%2Fdbpedia.org&"
                                + "query="
                                + UrlUtils.encodeQuietly(sparqlQuery), 1,
                        httpConfig));
    }

    /**
     * Calls get() without checking populated(), so callers must already know that the release has
     * an album.
     */
    protected Album getTheAlbum() {
        return releaseDesc.getAlbum().get();
    }

    /**
     * Compares case-insensitively against the three CommonArtists placeholder names and the
     * literal "Various artists", so "VARIOUS ARTISTS" is rejected whatever the constants hold. A
     * null artist name throws a NullPointerException.
     */
    private static boolean noGoodArtist(Album album) {
        final String artistName = album.getArtist().getName();
        return artistName.equalsIgnoreCase(CommonArtists.VARIOUS_ARTISTS
                .getName())
                || artistName.equalsIgnoreCase(CommonArtists.EMPTY_ARTIST
                        .getName())
                || artistName.equalsIgnoreCase(CommonArtists.UNKNOWN_ARTIST
                        .getName())
                || artistName.equalsIgnoreCase("Various artists");
    }

    /**
     * Turns the album title into a loose regex: strip disk-number artifacts, trim, escape regex
     * characters, allow an optional space after commas and periods, put a ? after every
     * parenthesis and square bracket, then SPARQL-escape the result. For example, "Hits,Vol"
     * becomes "Hits, ?Vol", which matches the title with or without the space. The pattern is
     * unanchored and case-insensitive, so any name or label that contains it matches.
     */
    private static String sparqlTagsQuery(final Album album,
            final Property<?>[] props) {
        String name = MusicTagUtils.stripDiskNumberArtifacts(album.getName())
                .trim();
        name = spaceAfterPunctuation(RegexUtils.escapeWithoutQuoting(name));
        name = name.replaceAll("\\(", "\\(?");
        name = SparqlUtils.escape(name.replaceAll("\\)", "\\)?").replaceAll(
                "\\[", "\\[?").replaceAll("\\]", "\\]?"));
        final String selectClause = selectClause(props);
        // Candidates are album-typed resources whose artist, reached through either artist
        // property, matches artistNameClause. The title pattern may hit either dbpedia2:name or
        // rdfs:label, MIN picks one label per row, and at most 10 rows come back.
        return "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
                + "PREFIX dbpedia2: <http://dbpedia.org/property/>\n"
                + "PREFIX owl: <http://dbpedia.org/ontology/>\n"
                + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
                + "SELECT DISTINCT ?name, MIN(?label) "
                + (selectClause.isEmpty() ? "" : "," + selectClause) + "\n"
                + "WHERE {\n"
                + "?subject dbpedia2:name ?name .\n"
                + "?subject rdfs:label ?label .\n"
                + "{ ?subject dbpedia2:artist ?artist } UNION { ?subject owl:artist ?artist }\n"
                + artistNameClause(album)
                + "?subject rdf:type <http://dbpedia.org/ontology/Album>\n"
                + whereClause(props)
                + "FILTER (regex(str(?name), \"" + name
                + "\"@en, \"i\") || (regex(str(?label), \"" + name
                + "\"@en, \"i\")))\n" + "}"
                + "Limit 10";
    }

    /**
     * Uses the same SELECT and OPTIONAL clauses as sparqlTagsQuery, but pins the album by
     * foaf:isPrimaryTopicOf to the given page URI instead of filtering on title and artist.
     */
    private static String sparqlUriQuery(final URI uri, final Property<?>[] props) {
        final String selectClause = selectClause(props);
        return "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"
                + "PREFIX dbpedia2: <http://dbpedia.org/property/>\n"
                + "PREFIX owl: <http://dbpedia.org/ontology/>\n"
                + "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"
                + "PREFIX foaf: <http://xmlns.com/foaf/0.1/>\n"
                + "SELECT DISTINCT ?name, MIN(?label) "
                + (selectClause.isEmpty() ? "" : "," + selectClause) + "\n"
                + "WHERE {\n"
                + "?subject dbpedia2:name ?name .\n"
                + "?subject rdfs:label ?label .\n"
                + "{ ?subject dbpedia2:artist ?artist } UNION { ?subject owl:artist ?artist }\n"
                + "?subject rdf:type <http://dbpedia.org/ontology/Album> .\n"
                + "?subject foaf:isPrimaryTopicOf <" + uri.toString() + ">\n"
                + whereClause(props) + "}"
                + "Limit 10";
    }

    /**
     * Runs on the already escaped title and inserts " ?" after each comma or period that is
     * directly followed by a word character. For example, "a,b" becomes "a, ?b", while "a, b" is
     * left unchanged.
     */
    private static String spaceAfterPunctuation(String trim) {
        return trim.replaceAll("(,|\\.)(\\w)", "$1 ?$2");
    }

    /**
     * When the name contains " & ", a second alternative using " and " is joined with UNION, so
     * "Foo & Bar" also tries "Foo and Bar". The trailing newline ends this line of the pattern.
     */
    private static String artistNameClause(Album album) {
        final String artistName = album.getArtist().getName();
        String out = artistNameClause(artistName);
        out += artistName.contains(" & ") ? " UNION "
                + artistNameClause(artistName.replaceAll(" & ", " and ")) : "";
        return out + "\n";
    }

    /**
     * Builds two exact English literals joined by UNION: rdfs:label with music-style
     * capitalisation applied, and dbpedia2:name exactly as given. Both are SPARQL-escaped.
     */
    private static String artistNameClause(String artistName) {
        return "{ ?artist rdfs:label \""
                + SparqlUtils.escape(WikipediaUtils
                        .capitaliseMusicNames(artistName))
                + "\"@en }"
                + " UNION { ?artist dbpedia2:name \""
                + SparqlUtils.escape(artistName) + "\"@en }";
    }

    /**
     * Keeps only properties with the five supported keys, maps each one to its variable and joins
     * them with commas. With none left it returns "", and the callers then leave out the leading
     * comma. A property listed twice gives its variable twice. ImmutableList.copyOf rejects null
     * elements, so props must hold no nulls.
     */
    private static String selectClause(final Property<?>[] props) {
        final Iterable<String> selectVars = Iterables.transform(Iterables
                .filter(ImmutableList.copyOf(props), PropertyPredicates
                        .hasKey(PropertyKeys.COVER_ART, AlbumInfo.YEAR,
                                AlbumInfo.GENRE, AlbumInfo.NAME,
                                AlbumInfo.ARTIST_NAME)),
                new Function<Property<?>, String>() {
                    @Override
                    public String apply(final Property<?> property) {
                        if (property.getPropertyKey().toString()
                                .equals(PropertyKeys.COVER_ART.toString())) {
                            return sparqlVarForProperty(property);
                        } else if (property.getPropertyKey().toString()
                                .equals(AlbumInfo.YEAR.toString())) {
                            return sparqlVarForProperty(property);
                        } else if (property.getPropertyKey().toString()
                                .equals(AlbumInfo.GENRE.toString())) {
                            return sparqlVarForProperty(property);
                        } else if (property.getPropertyKey().toString()
                                .equals(AlbumInfo.NAME.toString())) {
                            return sparqlVarForProperty(property);
                        } else if (property.getPropertyKey().toString()
                                .equals(AlbumInfo.ARTIST_NAME.toString())) {
                            return sparqlVarForProperty(property);
                        }
                        return "";
                    }
                });
        return Joiner.on(",").join(selectVars);
    }

    static String sparqlVarForProperty(final Property<?> property) {
        return sparqlVarForProperty(property.getPropertyKey());
    }

    /**
     * The variable is "?" plus the key's string with all whitespace removed plus "Var", so a key
     * printing as "release year" gives "?releaseyearVar". selectClause and whereClause both depend
     * on this rule for their names to line up.
     */
    static String sparqlVarForProperty(final PropertyKey<?> propertyKey) {
        return "?" + StringUtils.deleteWhitespace(propertyKey.toString())
                + "Var";
    }

    /**
     * Unlike selectClause, this does not filter first: every property yields a line, and an
     * unsupported key gives an empty string, so a blank line. Each supported property is wrapped
     * in OPTIONAL, so an album that lacks that value still appears with the variable unbound.
     */
    private static String whereClause(final Property<?>[] props) {
        final Iterable<String> optionalWhereClauses = Iterables.transform(
                ImmutableList.copyOf(props), new Function<Property<?>, String>() {

            private String optional(String clause) {
                return "OPTIONAL {" + clause + "}";
            }

            @Override
            public String apply(final Property<?> property) {
                if (property.getPropertyKey().toString()
                        .equals(PropertyKeys.COVER_ART.toString())) {
                    return optional("?subject dbpedia2:cover "
                            + sparqlVarForProperty(property) + " .");
                } else if (property.getPropertyKey().toString()
                        .equals(AlbumInfo.YEAR.toString())) {
                    return optional("?subject owl:releaseDate "
                            + sparqlVarForProperty(property) + ".");
                }  else if (property.getPropertyKey().toString()
                        .equals(AlbumInfo.NAME.toString())) {
                    return optional("?subject dbpedia2:name "
                            + sparqlVarForProperty(property) + ".");
                } else if (property.getPropertyKey().toString()
                        .equals(AlbumInfo.ARTIST_NAME.toString())) {
                    // Reads from ?artist, the resource already bound by the artist match, rather
                    // than from the album subject.
                    return optional("?artist dbpedia2:name "
                            + sparqlVarForProperty(property) + ".");
                } else if (property.getPropertyKey().toString()
                        .equals(AlbumInfo.GENRE.toString())) {
                    // Genre takes two hops: first the album's genre resource, then that resource's
                    // name.
                    return optional("?subject dbpedia2:genre ?genre .\n"
                            + "?genre dbpedia2:name "
                            + sparqlVarForProperty(property) + " .");
                }
                return "";
            }
        });
        return Joiner.on("\n").join(optionalWhereClauses);
    }

    @Override
    protected WikipediaQueryContext createEmptyQueryContext() {
        return XmlHttpQueryContexts.newWikipediaContext();
    }

}
