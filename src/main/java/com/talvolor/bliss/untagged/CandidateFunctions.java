/*
 * Groups Guava Function constants that read the source URI, location, title and file tag
 * suggestions from a Candidate. Two more constants convert between a bare MusicBrainz identifier
 * and a "candidate:musicbrainz:" URI, and URI_ID undoes MUSICBRAINZ_URI.
 */
package com.talvolor.bliss.untagged;

import com.google.common.base.Function;

import java.net.URI;
import java.net.URL;

public class CandidateFunctions {
    public static final Function<Candidate, URI> URI = new Function<Candidate, URI>() {

        @Override
        public URI apply(Candidate input) {
            return input.getSource();
        }
    };

    public static final Function<Candidate, URL> URL = new Function<Candidate, URL>() {

        @Override
        public URL apply(Candidate input) {
            return input.getLocation();
        }
    };

    public static final Function<Candidate, String> TITLE = new Function<Candidate, String>() {

        @Override
        public String apply(Candidate input) {
            return input.getTitle();
        }
    };

    public static final Function<URI, String> URI_ID = new Function<URI, String>() {

        @Override
        public String apply(URI input) {
            // For "candidate:musicbrainz:abc" the scheme-specific part is "musicbrainz:abc".
            final String ssp = input.getSchemeSpecificPart();

            // Cutting after the first colon gives "abc" and keeps any later colons in the id, so
            // "a:b" survives a round trip; with no colon, indexOf returns -1 and the whole part is
            // returned.
            return ssp.substring(ssp.indexOf(":") + 1, ssp.length());
        }
    };

    public static final Function<String, URI> MUSICBRAINZ_URI = new Function<String, URI>() {

        @Override
        public URI apply(String input) {
            // fully qualified because the URI field shadows the type name here
            return java.net.URI.create("candidate:musicbrainz:" + input);
        }
    };

    public static final Function<Candidate, Iterable<UntaggedFileSuggestion>> FILE_SUGGESTIONS = new Function<Candidate, Iterable<UntaggedFileSuggestion>>() {

        @Override
        public Iterable<UntaggedFileSuggestion> apply(Candidate candidate) {
            return candidate.getFileTagSuggestions();
        }
    };

    
}
