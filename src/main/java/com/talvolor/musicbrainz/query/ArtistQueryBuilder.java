/*
 * Collects the parts of an artist search without changing the builder it is called on: each with
 * or or method returns a new builder whose list has the new part appended. The with methods append
 * just the part, while the or methods append an OR literal first. createQuery turns the collected
 * parts into an ArtistQuery and fails if there are none.
 */
package com.talvolor.musicbrainz.query;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.collections.ListUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ArtistQueryBuilder {
    
    private final List<ArtistQueryPart> queryParts;
    
    private ArtistQueryBuilder(List<ArtistQueryPart> queryParts) {
        this.queryParts = queryParts;
    }

    public static ArtistQueryBuilder create() {
        return new ArtistQueryBuilder(ImmutableList.<ArtistQueryPart>of());
    }
    
    /**
     * No AND literal is inserted, so for example a sort name A followed by an alias B joins as
     * sortname:A%20alias:B.
     */
    public ArtistQueryBuilder withSortName(String sortName) {
        return new ArtistQueryBuilder(ListUtils.addAndReturn(queryParts, ArtistQueryParts.sortName(sortName)));
    }
    
    public ArtistQueryBuilder withAliasName(String aliasName) {
        return new ArtistQueryBuilder(ListUtils.addAndReturn(queryParts, ArtistQueryParts.alias(aliasName)));
    }
    
    public ArtistQueryBuilder withOtherField(String fieldName, String value) {
        return new ArtistQueryBuilder(ListUtils.addAndReturn(queryParts, ArtistQueryParts.field(fieldName, value)));
    }
    
    public ArtistQueryBuilder orSortName(String sortName) {
        return new ArtistQueryBuilder(ListUtils.addAndReturn(queryParts, ArtistQueryParts.OR, ArtistQueryParts.sortName(sortName)));
    }
    
    public ArtistQueryBuilder orAliasName(String aliasName) {
        return new ArtistQueryBuilder(ListUtils.addAndReturn(queryParts, ArtistQueryParts.OR, ArtistQueryParts.alias(aliasName)));
    }
    
    public ArtistQueryBuilder orOtherField(String fieldName, String value) {
        return new ArtistQueryBuilder(ListUtils.addAndReturn(queryParts, ArtistQueryParts.OR, ArtistQueryParts.field(fieldName, value)));
    }
    
    /**
     * Returns a different builder type, seeded with one raw Lucene part that is used as given,
     * without escaping.
     */
    public static LuceneSyntaxArtistQueryBuilder WithLuceneSyntax(String luceneQuery) {
        return new LuceneSyntaxArtistQueryBuilder(ImmutableList.<ArtistQueryPart>of(ArtistQueryParts.rawLucence(luceneQuery)));
    }
    
    public ArtistQuery createQuery(HttpClientConfiguration httpConfig) {
        // An empty list would leave nothing after query= in the URL, so the builder refuses to
        // create the query.
        if ( queryParts.isEmpty() ) {
            throw new IllegalStateException("Cannot create an " + ArtistQuery.class.getSimpleName() + " without a query");
        }
        
        return new ArtistQuery(httpConfig, queryParts);
    }
    
}
