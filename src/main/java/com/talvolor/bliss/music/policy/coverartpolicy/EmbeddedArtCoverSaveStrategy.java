/*
 * Shared base for cover art strategies that keep the art inside the audio file of a track. Every
 * operation uses the track's first storage node: it is the location for saved art, and its
 * readable artwork feeds the subclasses' assessments. When backups are enabled, the pre-write step
 * copies the art currently at the target location into a timestamped image file next to the track
 * before that art is overwritten.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.policy.coverart.lookup.common.EmbeddedCoverArtLocation;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public abstract class EmbeddedArtCoverSaveStrategy extends BaseCoverArtSaveStrategy {
    private static final Logger LOG = Logger.getLogger(EmbeddedArtCoverSaveStrategy.class);
    private final Track track;
    private final boolean takeBackups;

    public EmbeddedArtCoverSaveStrategy(Track track, boolean takeBackups, Function<StorageStrategyInstaller, StorageStrategyInstaller> ssiFunc) {
        super(ssiFunc);
        this.track = track;
        this.takeBackups = takeBackups;
    }

    /**
     * Assumes the track has at least one storage node; with none, next() throws
     * NoSuchElementException.
     */
    protected StorageNode getFirstStorageNode() {
        return track.getStorageNodes().iterator().next();
    }

    protected CoverArtPreWork createPreWork() {
        // Backups run only when takeBackups was set; otherwise the shared no-op pre-work is used.
        return takeBackups ? new MakeEmbeddedBackup() : CoverArtPreWork.NoopWork.INSTANCE;
    }

    /**
     * Has no fields, so serializing it carries no state; each call works only from the location it
     * is given.
     */
    private static class MakeEmbeddedBackup implements CoverArtPreWork, Serializable {

        public void preWriteToCoverArtLocation(CoverArtLocation loc) {
            try {
                // The input is opened once only to learn whether any art exists, and is closed at
                // once. The copy below opens it again.
                InputStream input = loc.getInput();
                try {
                    if (input == null) {
                        // no art to make a backup of. Nothing to do
                        return;
                    }
                } finally {
                    IOUtils.closeQuietly(input);
                }
            } catch (IOException readException) {
                // there could be art there - the stream just couldn't be read. Err on the safe side and throw
                String msg = "Failed to check if an art exists in " + loc + ". Don't know if there is or not, so throwing exception";
                LOG.warn(msg, readException);
                // An unreadable location aborts the write with an unchecked exception instead of
                // risking that art gets overwritten without a backup.
                throw new IllegalStateException("Don't know whether to make backup or not. " + msg, readException);
            }

            File fileToWriteTo = new File(loc.getIdentifier().getPath());

            // getBaseName drops only the last extension, so "a.b.flac" gives the prefix "a.b".
            String prefix = FilenameUtils.getBaseName(fileToWriteTo.getName());

            // Minute resolution: two backups of the same file within one minute get the same name,
            // and only the earliest one is kept. A track named "song.mp3" gets
            // "song_cover_", then a 12-digit timestamp, then the suggested extension, in the same
            // directory.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            File backupFile = null;
            try {
                ImageFormat recognise = loc.imageFormat();
                // The backup goes into the directory of the track file, resolved from its absolute
                // path so that a relative identifier still has a parent.
                backupFile = new File(fileToWriteTo.getAbsoluteFile().getParent(), prefix + "_cover_" + timestamp + "." + recognise.getSuggestedFileExtension());
            } catch (IOException e) {
                LOG.info("Failed to recognise image type art in " + fileToWriteTo.getAbsolutePath() + ". Will save to an image file with no extension", e);
                backupFile = new File(fileToWriteTo.getAbsoluteFile().getParent(), prefix + "_cover_" + timestamp);
            }

            if (backupFile.exists()) {
                return;
            }
            InputStream input = null;
            try {
                input = loc.getInput();
                // try-with-resources closes the output stream. A copy failure is rethrown
                // unchecked, as with the read check above, so it reaches the caller of the
                // pre-work.
                try (OutputStream output = Files.newOutputStream(backupFile.toPath())) {
                    IOUtils.copy(input, output);
                }
            } catch (IOException e) {
                LOG.warn("Failed to make backup of " + fileToWriteTo.getAbsolutePath() + " to " + backupFile.getAbsolutePath(), e);
                throw new IllegalStateException("Failed to make backup of " + fileToWriteTo.getAbsolutePath() + " to " + backupFile.getAbsolutePath(), e);
            } finally {
                if (input != null) {
                    IOUtils.closeQuietly(input);
                }
            }
        }
    }

    @Override
    public CoverArtLocation getLocationForSavedCoverArt(Album album, Platform platform) {
        // A new location is built on each call, and it always points at the first storage node.
        return new EmbeddedCoverArtLocation(getFirstStorageNode());
    }

    protected List<Artwork> getExistingReadableArt(StorageNode storageNode) throws IOException, UnsupportedPropertyRetrievalException {
        // A null list from the node is treated the same as no artwork.
        List<Artwork> artwork = getAllExistingArt(storageNode);
        if (null == artwork) {
            return ImmutableList.of();
        }
        return ImmutableList.copyOf(Iterables.filter(artwork, new Predicate<Artwork>() {
            public boolean apply(Artwork art) {
                try {
                    // Art counts as readable only with a positive byte size and a passing
                    // canBeRead check. An error while reading the size excludes that one image
                    // with a warning instead of failing the whole list. The result is an immutable
                    // copy that keeps the node's order.
                    return art.getSizeBytes(null) > 0 && com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.canBeRead(art);
                } catch (CoverArtException e) {
                    LOG.warn("Failed to read size of artwork in " + storageNode.getIdentifer(), e);
                    return false;
                }
            }
        }));
    }

    /**
     * Overridable hook for where the raw artwork comes from. Callers filter what it returns, so it
     * may return null or unreadable entries.
     */
    protected List<Artwork> getAllExistingArt(StorageNode storageNode) throws IOException, UnsupportedPropertyRetrievalException {
        return storageNode.getArtwork();
    }
}
