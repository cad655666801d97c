/*
 * Moves matched "featuring" text from each track's artist tag into its track name tag, across all
 * storage nodes of one album. The constructor's regex decides both whether a node is changed and
 * what is moved, through its first capture group. For each matching node, one SetTagResponse
 * rewrites the title and a second rewrites the artist. The first failed read or write stops the
 * run and is returned as the result. Nodes already rewritten before a failure keep their new tags.
 */
package com.talvolor.bliss.music.policy.tagsync.trackartist;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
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

public class MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse extends DefaultResponse implements Serializable {
    private static final Logger LOG = Logger.getLogger(MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse.class);
    private Album album;
    private Pattern pattern;

    /**
     * The pattern string is compiled here, so a malformed regex throws PatternSyntaxException at
     * construction, before any tag is read.
     */
    public MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse(Album album, String pattern) {
        this(album, Pattern.compile(pattern));
    }

    public MoveFeaturingTextFromArtistToTitleWhereFeaturingTextExistsResponse(Album album, Pattern pattern) {
        this.album = album;
        this.pattern = pattern;
    }

    public String getTitle() {
        return "Move featuring artists to track title";
    }

    public String getDescription() {
        return getTitle();
    }

    public URL getImageLocation() {
        return null;
    }

    public URL getThumbnailLocation() {
        return null;
    }

    public double getProbability() {
        // The same fixed value is returned for every album, whatever the pattern or the tags.
        return 0.5;
    }

    public Execution execute(ActivityLog activityLog, Platform platform) {
        Collection<? extends StorageNode> sns = album.getStorageNodes();
        for (StorageNode sn : sns) {
            try {
                String current = sn.getProperty(CommonTags.ARTIST);

                // matches() needs the whole artist string to fit the pattern, so the pattern must
                // cover any text around the featuring part. It also needs a group 1, or group(1)
                // throws.
                Matcher matcher = pattern.matcher(current);
                if (matcher.matches()) {
                    // With a pattern of ".*?(feat\. .+)" and artist "A feat. B", matched is "feat.
                    // B".
                    final String matched = matcher.group(1);

                    // Appends a space and the matched text to the value the function is given; for
                    // example "Song" becomes "Song feat. B". The inner responses log to
                    // NullActivityLog, so only this method's own messages reach activityLog.
                    Execution titleExecution = new SetTagResponse(ImmutableList.of(sn), CommonTags.TRACK_NAME, new Function<Object, String>() {
                        public String apply(Object value) {
                            return value + " " + matched;
                        }
                    }).execute(NullActivityLog.INSTANCE, platform);
                    // The title is written first. If it fails, the method returns before the
                    // artist is changed, so the featuring text is still in the artist tag and is
                    // not lost from both.
                    if (titleExecution instanceof FailedResponseExecution) {
                        activityLog.log(ActivityLog.Level.WARN, "Failed to write track name tag for " + sn.getLibraryRelativePath().getPath());
                        return titleExecution;
                    }

                    // replace removes every occurrence of the matched text before trimming, so "A
                    // feat. B" becomes "A".
                    Execution artistExecution = new SetTagResponse(ImmutableList.of(sn), CommonTags.ARTIST, current.replace(matched, "").trim()).execute(NullActivityLog.INSTANCE, platform);
                    if (artistExecution instanceof FailedResponseExecution) {
                        activityLog.log(ActivityLog.Level.WARN, "Failed to write artist tag for " + sn.getLibraryRelativePath().getPath());
                        return artistExecution;
                    }
                }
            } catch (IOException e) {
                String msg = "Failed to read artist tag for " + sn.getLibraryRelativePath().getPath() + " so will not allow change";
                activityLog.log(ActivityLog.Level.WARN, msg);
                return FailedResponseExecution.message(msg, e);
            } catch (UnsupportedPropertyRetrievalException e) {
                String msg = "Artist tag is unsupported for " + sn.getLibraryRelativePath().getPath() + " so will not allow change";
                activityLog.log(ActivityLog.Level.WARN, msg);
                return FailedResponseExecution.message(msg, e);
            }
        }
        activityLog.log(ActivityLog.Level.DEBUG, "Moved 'featuring' text from artist to track name tags in " + Joiner.on(",").join(Iterables.transform(sns, StorageNodeFunctions.GET_FILENAME)));
        // The reported cost is 1 however many nodes changed. The log line above lists the
        // filenames of all album nodes, including those that did not match.
        return SuccessfulResponseExecution.costing(1);
    }
}
