/*
 * Builds a response that writes one chosen artist name into the ARTIST tag of every storage node
 * of an album. When given several candidate artists, it first looks for a shared name prefix; if
 * none is long enough, it picks the name that appears most often. The result is an aggregated
 * response wrapping a single SetTagResponse, and it is serialised through a proxy.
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

public class SetTrackArtistsInStorageNodesResponse extends AggregatedResponse implements Serializable {
    public SetTrackArtistsInStorageNodesResponse(Album album, Artist suggestedArtist) {
        // The aggregate takes its title from the wrapped SetTagResponse.
        this(new SetTagResponse(album.getStorageNodes(), CommonTags.ARTIST, suggestedArtist.getName()));
    }

    public SetTrackArtistsInStorageNodesResponse(Album album, Iterable<Artist> suggestedArtist) {
        this(album, decideArtist(suggestedArtist));
    }

    /**
     * Candidates are grouped by name. For example, names "AB", "AC" and "AB" share the prefix "A",
     * which is shorter than 3, so the fallback counts AB:2 and AC:1 and returns the first "AB"
     * artist.
     */
    private static Artist decideArtist(Iterable<Artist> suggestedArtist) {
        Multimap<String, Artist> transform = Multimaps.index(suggestedArtist, ArtistFunctions.NAME);
        String lcName = decideArtistNameFromLongestCommonStartsWith(transform);
        if (lcName.length() >= 3) {
            // A prefix of at least three characters becomes a new artist built from that text
            // alone, not one of the candidate objects.
            return new ArtistImpl(lcName);
        } else {
            // okay, they're different artists. Just choose the most popular one.
            return Ordering.natural().onResultOf(new Function<Map.Entry<String, Collection<Artist>>, Integer>() {
                public Integer apply(Map.Entry<String, Collection<Artist>> entry) {
                    return entry.getValue().size();
                }
            }).max(transform.asMap().entrySet()).getValue().iterator().next();
        }
    }

    /**
     * Only the distinct names take part, so how often a name appears does not affect the prefix.
     */
    protected static String decideArtistNameFromLongestCommonStartsWith(Multimap<String, Artist> transform) {
        String lcName = StringUtils.longestCommonStartsWith(transform.keySet());
        // edge case: chop off featuring
        return org.apache.commons.lang3.StringUtils.removeEndIgnoreCase(org.apache.commons.lang3.StringUtils.removeEndIgnoreCase(org.apache.commons.lang3.StringUtils.removeEndIgnoreCase(lcName.trim(), "feat."), "featuring"), "starring").trim();
    }

    private SetTrackArtistsInStorageNodesResponse(SetTagResponse setTagResponse) {
        super(setTagResponse.getTitle(), ImmutableList.of(setTagResponse));
    }

    private SetTrackArtistsInStorageNodesResponse(String title, List<? extends Response> response) {
        super(title, response);
    }

    public String getDescriptor() {
        return getClass().getSimpleName();
    }

    private Object writeReplace() throws ObjectStreamException {
        // The responses are copied into an ImmutableList and stored with the title, and
        // readResolve rebuilds from those two values.
        return new SetTrackArtistsInStorageNodesResponseSerialisationProxy(ImmutableList.copyOf(responses), title);
    }

    private static final class SetTrackArtistsInStorageNodesResponseSerialisationProxy extends AggregatedResponseSerialisationProxy {
        public SetTrackArtistsInStorageNodesResponseSerialisationProxy(List<? extends Response> responses, String title) {
            super(title, responses);
        }

        private Object readResolve() throws ObjectStreamException {
            return new SetTrackArtistsInStorageNodesResponse(title, response);
        }
    }

}
