/*
 * Moves a captured part of each track's artist tag onto the end of its track name tag, across
 * every storage node of one album. execute reads the artist tag and matches it against the
 * pattern. On a match it writes the new title first and then writes the artist tag with the
 * captured text removed, using one SetTagResponse for each tag. The first read or write failure
 * ends the run with a failed execution. Otherwise the run records one compliant completion that
 * lists every file.
 */
package com.talvolor.bliss.music.policy.tagsync.trackartist;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.NullAlbumActivity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/*
 * Moves the text captured by the first group of the pattern from each track's artist tag
 * to the end of its track name tag.
 */
public class MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse extends DefaultResponse implements Serializable {
    private static final Logger LOG = Logger.getLogger(MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse.class);
    
    private Album album;
    /**
     * The pattern must match the whole artist tag, because execute uses matches(). It must also
     * have at least one capturing group, because group(1) is what gets moved.
     */
    private Pattern pattern;
    
    /**
     * Compiles the expression once, so every execute call reuses the same Pattern; an invalid
     * expression fails here rather than during execution.
     */
    public MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse(Album album, String pattern) {
        this(album, Pattern.compile(pattern));
    }

    public MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse(Album album, Pattern pattern) {
        super();
        this.album = album;
        this.pattern = pattern;
    }

    @Override
    public String getTitle() {
        return "Move featuring artists to track title";
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    @Override
    public URL getImageLocation() {
        return null;
    }

    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    @Override
    public double getProbability() {
        return 0.5d;
    }

    @Override
    public Execution execute(Activity activity, Platform platform) {
        // This child activity receives exactly one completion: a NONCOMPLIANT one on the first
        // failure, or a COMPLIANT one at the end.
        Activity moveFeaturingTextActivity = activity.newChildActivity();
        Collection<?extends StorageNode> sns = album.getStorageNodes();
        for (final StorageNode sn : sns) {
            try {
                // A read failure or an unsupported artist tag is caught below and aborts the whole
                // album, not just this track.
                final String current = sn.getProperty(CommonTags.ARTIST);
                final Matcher matcher = pattern.matcher(current);
                // Tracks whose artist tag does not match are left unchanged, but they are still
                // named in the final success message.
                if (matcher.matches()) {
                    final String matched = matcher.group(1);
                    // The title is written before the artist so that, if this write fails, the
                    // artist tag still holds the captured text and nothing is lost. For example,
                    // artist "A feat. B" with group(1) "feat. B" turns title "Song" into "Song
                    // feat. B".
                    Execution titleExecution = new SetTagResponse(ImmutableList.of(sn), CommonTags.TRACK_NAME, new Function<Object, String>() {
                        @Override
                        public String apply(Object value) {
                            return value+" "+ matched;
                        }
                        }).execute(NullAlbumActivity.INSTANCE, platform);
                    if (titleExecution instanceof FailedResponseExecution) {
                        String msg = new StringBuilder("Failed to write track name tag for ").append(sn.getLibraryRelativePath().getPath()).toString();
                        LOG.warn(msg);
                        Activities.completed(moveFeaturingTextActivity, msg, ComplianceState.NONCOMPLIANT);
                        // The run returns on the first failure, and tracks handled earlier in the
                        // loop keep their rewritten tags.
                        return titleExecution;
                    }
                    
                    // replace removes every occurrence of the captured text and trim removes the
                    // leftover space, so "A feat. B" becomes "A".
                    Execution artistExecution = new SetTagResponse(ImmutableList.of(sn), CommonTags.ARTIST, current.replace(matched, "").trim()).execute(NullAlbumActivity.INSTANCE, platform);
                    if (artistExecution instanceof FailedResponseExecution) {
                        String msg = new StringBuilder("Failed to write artist tag for ").append(sn.getLibraryRelativePath().getPath()).toString();
                        LOG.warn(msg);
                        Activities.completed(moveFeaturingTextActivity, msg, ComplianceState.NONCOMPLIANT);
                        return artistExecution;
                    }
                }
            } catch (IOException e) {
                String msg = new StringBuilder("Failed to read artist tag for ").append(sn.getLibraryRelativePath().getPath()).append(" so will not allow change").toString();
                LOG.warn(msg);
                Activities.completed(moveFeaturingTextActivity, msg, ComplianceState.NONCOMPLIANT);
                return FailedResponseExecution.message(msg, e);
            } catch (UnsupportedPropertyRetrievalException e) {
                String msg = new StringBuilder("Artist tag is unsupported for ").append(sn.getLibraryRelativePath().getPath()).append(" so will not allow change").toString();
                LOG.warn(msg);
                Activities.completed(moveFeaturingTextActivity, msg, ComplianceState.NONCOMPLIANT);
                return FailedResponseExecution.message(msg, e);
            }
        }
        Activities.completed(moveFeaturingTextActivity, new StringBuilder("Moved 'featuring' text from artist to track name tags in ")
                                   .append(Joiner.on(",").join(Iterables.transform(sns, StorageNodeFunctions.GET_FILENAME)))
                                   .toString(), 
                              ComplianceState.COMPLIANT);
        // The cost is 1 however many tracks were actually rewritten.
        return SuccessfulResponseExecution.costing(1);
    }
}
