package com.talvolor.bliss.music.policy;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import java.net.URL;
import java.util.function.Function;

public interface AggregatedResponseInformation extends ResponseInformation{
    /**
     * @return An Iterable which provides access to all of the {@link ResponseInformation} instances
     *         which are part of this AggregatedResponseInformation
     */
    public Iterable<? extends ResponseInformation> getResponses();

    /**
     * @return A concatenated {@link String} representation of all ResponseInformation descriptions in this aggregation
     */
    @Override
    default
    String getDescription() {
        // Null descriptions are dropped and duplicates are removed, keeping first-seen order. With
        // no responses the result is an empty string.
        return Joiner.on( "," ).join(
                ImmutableSet.copyOf(
                        Iterables.filter(
                                Iterables.transform( getResponses(), com.talvolor.bliss.music.policy.ResponseFunctions.description( "") ),
                                Predicates.notNull() ) ) );
    }

    /**
     * @return A non-null comma delimited string of the group containing all unique descriptors
     */
    @Override
    default
    String getDescriptor() {
        // For example, child descriptors "a", "b", "a" give "a,b".
        return Joiner.on( "," ).join(
                ImmutableSet.copyOf(
                        Iterables.filter(
                                Iterables.transform( getResponses(), com.talvolor.bliss.music.policy.ResponseFunctions.DESCRIPTOR ),
                                Predicates.notNull() ) ) );
    }

    /**
     * @return The first non-null original image {@link URL} among the underlying responses, or null if there is none
     */
    @Override
    default
    URL getImageLocation() {
        // The children are scanned in order and the first non-null URL wins. The lazy view is
        // iterated twice here, once by isEmpty and once by iterator, so the extractor may run more
        // than once per child.
        Iterable<URL> allDistinctUrls = Iterables.filter( childUrlSet( ResponseFunctions.IMAGE_LOCATION ), Predicates.notNull() );
        return Iterables.isEmpty( allDistinctUrls ) ? null : allDistinctUrls.iterator().next();
    }

    /**
     * Applies the provided function to all of the underlying children in order to arrive at their URLs
     */
    default
    Iterable<URL> childUrlSet( Function<ResponseInformation, URL> extractor ) {
        // This returns a lazy view, so the extractor runs again on every iteration rather than
        // once.
        return Iterables.transform( getResponses(), response-> (URL)extractor.apply( response ) );
    }

    /**
     * This method implementation returns the minimum probability value of the actual underlying responses
     */
    @Override
    default
    double getProbability() {
        // Ordering.min throws NoSuchElementException when there are no underlying responses.
        return Ordering.natural().min( Iterables.transform( getResponses(), ResponseInformation::getProbability ) );
    }

    /**
     * @return The first non-null thumbnail image {@link URL} among the underlying responses, or null if there is none
     */
    @Override
    default
    URL getThumbnailLocation() {
        Iterable<URL> allDistinctUrls = Iterables.filter( childUrlSet( ResponseFunctions.THUMBNAIL_LOCATION ), Predicates.notNull() );
        return Iterables.isEmpty( allDistinctUrls ) ? null : allDistinctUrls.iterator().next();
    }

    /**
     * Derives the title of this response from the responses in {@link #getResponses()}.
     */
    @Override
    default
    String getTitle() {
        return AggregatedResponse.titleFromResponses(getResponses());
    }
}
