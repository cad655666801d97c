/*
 * Reports an album's genre as noncompliant because it is outside the allowed set, and offers the
 * fixes a user can pick. The constructor fixes the superclass state to the genre tag, the label
 * "Genre", NONCOMPLIANT and the message "<genre> is not an allowable genre". getResponses turns
 * the stored album, disallowed value, optional suggestion and allowed list into response holders
 * aimed at the genre tag. Serialisation goes through a private proxy that holds just those four
 * values and rebuilds the part through the public constructor when read back.
 */
package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.response.ChangeTagResponse;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class GenreIsDisallowedPart extends DefaultIndividualTagComplianceAssessmentPart implements Serializable {

    private final Album album;
    private final String suggestedAlternative;

    private final String disallowed;
    /**
     * Descriptor attached to each ChangeTagResponse built from allowedGenres; the suggestion and
     * allow responses do not carry it.
     */
    public final static String RESPONSE_DESCRIPTOR_REPLACE_GENRE = "CanonicalGenre";
    private final ImmutableList<String> allowedGenres;


    /**
     * Passing null as the suggestion makes getResponses leave out the most-likely change response.
     */
    public GenreIsDisallowedPart(Album album, String disallowedGenre,
                                 ImmutableList<String> allowedGenres) {
        this(album, disallowedGenre, null, allowedGenres);
    }

    public GenreIsDisallowedPart(Album album, String disallowedGenre, String suggestedAlternative,
                                 ImmutableList<String> allowedGenres) {
        super(CommonTags.GENRE, "Genre", ComplianceState.NONCOMPLIANT, disallowedGenre + " is not an allowable genre");
        this.album = album;
        this.disallowed = disallowedGenre;
        this.suggestedAlternative = suggestedAlternative;
        this.allowedGenres = allowedGenres;
    }

    /**
     * Java serialisation writes the proxy in place of this object, so only the album, disallowed
     * value, suggestion and allowed list go into the stream, not the superclass fields.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new GenreIsDisallowedPartSerialisationProxy(album, disallowed, suggestedAlternative, allowedGenres);
    }

    private static final class GenreIsDisallowedPartSerialisationProxy implements Serializable {

        private final Album album;
        private final String suggestedAlternative;

        private final String disallowed;
        private final ImmutableList<String> allowedGenres;

        public GenreIsDisallowedPartSerialisationProxy(Album album, String disallowed, String suggestedAlternative,
                                                       ImmutableList<String> allowedGenres) {
            this.album = album;
            this.suggestedAlternative = suggestedAlternative;
            this.disallowed = disallowed;
            this.allowedGenres = allowedGenres;
        }

        /**
         * Rebuilds the part through the four-argument constructor, so the superclass values are
         * derived again exactly as for a new instance.
         */
        private Object readResolve() throws ObjectStreamException {
            return new GenreIsDisallowedPart(album, disallowed, suggestedAlternative, allowedGenres);
        }


    }


    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {


        // The order is fixed: the optional suggestion first, then one change per allowed genre in
        // list order, then the allow response last. With suggestion "Rock" and allowed ["Pop",
        // "Jazz"] that gives four holders; with a null suggestion, three. copyOf takes a snapshot,
        // because Iterables.transform alone yields a lazy view.
        return ImmutableList.copyOf(Iterables.concat(
                suggestedAlternative != null ?
                        ImmutableList.of(
                                ResponseHolders.ofResponse(new MostLikelyChangeGenreResponse(
                                        album, disallowed,
                                        CommonTags.GENRE,
                                        suggestedAlternative))
                        ) : ImmutableList.<ResponseHolder>of(),
                Iterables.transform(allowedGenres, new Function<String, ResponseHolder>() {
                    @Override
                    public ResponseHolder apply(String input) {

                        return ResponseHolders.ofResponse(new ChangeTagResponse(Option.some(RESPONSE_DESCRIPTOR_REPLACE_GENRE), album,
                                disallowed,
                                CommonTags.GENRE,
                                input));
                    }
                }),
                ImmutableList.of(
                        ResponseHolders.ofResponse(
                                new AllowGenreResponse(disallowed))
                )));
    }
}
