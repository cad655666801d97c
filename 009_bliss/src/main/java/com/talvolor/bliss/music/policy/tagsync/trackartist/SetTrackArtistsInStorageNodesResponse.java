/*
 * Builds a response that sets the ARTIST tag on an album's storage nodes to a single name, held as
 * the only child of an aggregated response. When several suggestions are given, decideArtist
 * chooses the name. Serialisation goes through a proxy that holds the title and the child list,
 * and the proxy rebuilds the response through the private constructor.
 */
package com.talvolor.bliss.music.policy.tagsync.trackartist;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.ArtistImpl;
import com.talvolor.bliss.music.policy.AggregatedResponse;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.util.StringUtils;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Set all the track artists in an {@link Album} to be the same artist.
 *
 */
public class SetTrackArtistsInStorageNodesResponse extends AggregatedResponse
        implements Serializable {

    public SetTrackArtistsInStorageNodesResponse(final Album album,
            final Artist suggestedArtist) {
        // The chosen artist's name becomes the constant written to the album's storage nodes.
        this(new SetTagResponse(album.getStorageNodes(), CommonTags.ARTIST,
        		suggestedArtist.getName()));
    }

    public SetTrackArtistsInStorageNodesResponse(final Album album, Iterable<Artist> suggestedArtist) {
        this(album, decideArtist(suggestedArtist));
    }

    private static Artist decideArtist(Iterable<Artist> suggestedArtist) {
        // Groups the suggestions by name, so a name suggested twice has two entries under one key.
        final Multimap<String, Artist> artistsByName = Multimaps.index(suggestedArtist, ArtistFunctions.NAME);
        final String lcName = decideArtistNameFromLongestCommonStartsWith(artistsByName);
        // A cleaned name shorter than three characters, such as "Al", is not used and falls
        // through to the vote below.
        if (lcName.length() >= 3) {
        	return new ArtistImpl(lcName);
        } else {
        	// Fallback vote that ranks the name groups by how many suggestions each holds and
        	// returns the first artist of the largest group. Guava's max returns the first of any
        	// tied groups.
        	return Ordering.natural().onResultOf(
        			new Function<Map.Entry<String, Collection<Artist>>, Integer>() {
						@Override
						public Integer apply(Map.Entry<String, Collection<Artist>> s) {
							return s.getValue().size();
						};
					})
	        	.max(artistsByName.asMap().entrySet())
	        	.getValue().iterator().next();
        }
	}

	/**
	 * Trims the shared start, then strips one trailing "feat.", then "featuring", then "starring",
	 * each ignoring case, and trims again. For example, "Alice feat. " becomes "Alice feat.", then
	 * "Alice ", then "Alice".
	 */
	protected static String decideArtistNameFromLongestCommonStartsWith(final Multimap<String, Artist> artistsByName) {
		final String lcName = StringUtils.longestCommonStartsWith(artistsByName.keySet());
		//remove joining words such as "feat." left at the end of the common prefix
		return org.apache.commons.lang.StringUtils.removeEndIgnoreCase(
        		org.apache.commons.lang.StringUtils.removeEndIgnoreCase(
        				org.apache.commons.lang.StringUtils.removeEndIgnoreCase(lcName.trim(), "feat."), 
						"featuring"),
				"starring").trim();
	}

	/**
	 * The title is taken from the set-tag child, so the aggregate carries the same title.
	 */
	private SetTrackArtistsInStorageNodesResponse(SetTagResponse setTagResponse) {
        super(setTagResponse.getTitle(), ImmutableList.of(setTagResponse));
    }

    private SetTrackArtistsInStorageNodesResponse(String title, List<? extends Response> response) {
        super(title, response);
    }

    @Override
    public String getDescriptor() {
        return this.getClass().getSimpleName();
    }

    /**
     * Serialises a proxy holding an immutable copy of the child responses and the title in place
     * of this object.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new SetTrackArtistsInStorageNodesResponseSerialisationProxy(ImmutableList.copyOf(responses),
            title);
    }

    private static final class SetTrackArtistsInStorageNodesResponseSerialisationProxy extends
            AggregatedResponse.AggregatedResponseSerialisationProxy {

        public SetTrackArtistsInStorageNodesResponseSerialisationProxy(List<? extends Response> responses, String title) {
            super(title, responses);
        }

        /**
         * Turns the deserialised proxy back into this response type using the stored title and
         * children.
         */
        private Object readResolve() throws ObjectStreamException {
            return new SetTrackArtistsInStorageNodesResponse(title, response);
        }
    }

}
