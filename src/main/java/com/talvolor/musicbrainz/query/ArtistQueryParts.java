/*
 * Creates the pieces of an artist search, each of which becomes query text through toString. There
 * are field clauses that escape and encode their value, a raw Lucene piece used as given, and the
 * OR and AND literals. ArtistQuery joins these strings with encoded spaces, so any encoding has to
 * happen inside each piece.
 */
package com.talvolor.musicbrainz.query;

/* package */ class ArtistQueryParts {
    
    
    public static ArtistQueryPart sortName(String sortName) {
        return new SortNameArtistQueryPart(sortName);
    }
    
    public static ArtistQueryPart alias(String aliasName) {
        return new AliasArtistQueryPart(aliasName);
    }
    
    public static ArtistQueryPart field(String fieldName, String value) {
        return new GenericFieldQueryPart(fieldName, value);
    }
    
    public static ArtistQueryPart rawLucence(String luceneQuery) {
        return new RawLuceneQueryPart(luceneQuery);
    }
    
    /**
     * Shared single instances; the builder's or methods put OR in front of the next part.
     */
    public static ArtistQueryPart OR = new StringLiteralQueryPart("OR");
    public static ArtistQueryPart AND = new StringLiteralQueryPart("AND");
    
    
    private static class StringLiteralQueryPart implements ArtistQueryPart {
        private final String literal;
        
        StringLiteralQueryPart(String literal) {
            this.literal = literal;
        }
        
        @Override
        public String toString() {
            return this.literal;
        }
    }
    
    private static class SortNameArtistQueryPart implements ArtistQueryPart {
        private final String sortName;
        public SortNameArtistQueryPart(String sortName) {
            this.sortName = sortName;
        }
        
        @Override
        public String toString() {
            // Only the value is escaped and encoded; the sortname: prefix is fixed text.
            return "sortname:" + QueryUtils.escapeLuceneAndEncode(sortName);
        }
    }
    
    private static class AliasArtistQueryPart implements ArtistQueryPart {
        private final String aliasName;
        public AliasArtistQueryPart(String aliasName) {
            this.aliasName = aliasName;
        }
        
        @Override
        public String toString() {
            return "alias:" + QueryUtils.escapeLuceneAndEncode(aliasName);
        }
    }
    
    private static class GenericFieldQueryPart implements ArtistQueryPart {
        private final String fieldName;
        private final String value;
        public GenericFieldQueryPart(String fieldName, String value) {
            this.fieldName = fieldName;
            this.value = value;
        }
        
        @Override
        public String toString() {
            // The field name goes into the URL exactly as passed, while the value is escaped and
            // encoded. For example, field type with value x gives type: followed by the escaped
            // form of x.
            return fieldName + ":" + QueryUtils.escapeLuceneAndEncode(value);
        }
    }
    
    private static class RawLuceneQueryPart implements ArtistQueryPart {
        private final String luceneQuery;
        public RawLuceneQueryPart(String luceneQuery) {
            this.luceneQuery = luceneQuery;
        }
        
        @Override
        public String toString() {
            // The caller's text is returned unescaped and unencoded, so it reaches the URL exactly
            // as written.
            return luceneQuery;
        }
    }
}
