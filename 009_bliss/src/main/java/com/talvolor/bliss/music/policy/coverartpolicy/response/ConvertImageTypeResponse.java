/*
 * Converts the album's current cover art to another image format and installs the result. execute
 * opens a child activity and decodes the current image with ImageIO. It writes the image in the
 * target format to a temporary file named from the album name and artists, installs that file
 * through the StorageStrategyInstaller, and then deletes the file. On success or on either caught
 * failure, the child activity is marked completed, as compliant or non-compliant, and a successful
 * or failed execution is returned. The nested proxy is written in place of the response and
 * rebuilds it from the same four values.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtSaveStrategyResultsImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.model.PlatformUtils;
import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Joiner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ConvertImageTypeResponse extends DefaultResponse implements Serializable {
    private static final Logger LOG = Logger.getLogger(ConvertImageTypeResponse.class);
    /**
     * Cost reported by a successful execution.
     */
    protected static final int COST = 1;

    private final StorageStrategyInstaller storageStrategyInstaller;
    private final CoverArtLocation currentCoverArt;
    private final ImageFormat targetFormat;
    private final Album album;

    public ConvertImageTypeResponse(Album album, CoverArtLocation currentCoverArt, ImageFormat targetFormat, StorageStrategyInstaller storageStrategyInstaller) {
        this.album = album;
        this.currentCoverArt = currentCoverArt;
        this.targetFormat = targetFormat;
        this.storageStrategyInstaller = storageStrategyInstaller;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new ConvertImageTypeResponseSerialisationProxy(album, currentCoverArt, targetFormat, storageStrategyInstaller);
    }

    private static final class ConvertImageTypeResponseSerialisationProxy implements Serializable {
        private final StorageStrategyInstaller storageStrategyInstaller;
        private final CoverArtLocation currentCoverArt;
        private final ImageFormat targetFormat;
        private final Album album;

        public ConvertImageTypeResponseSerialisationProxy(Album album, CoverArtLocation currentCoverArt, ImageFormat targetFormat, StorageStrategyInstaller storageStrategyInstaller) {
            this.album = album;
            this.storageStrategyInstaller = storageStrategyInstaller;
            this.targetFormat = targetFormat;
            this.currentCoverArt = currentCoverArt;
        }

        private Object readResolve() throws ObjectStreamException {
            return new ConvertImageTypeResponse(album, currentCoverArt, targetFormat, storageStrategyInstaller);
        }
    }

    @Override
    public Execution execute(Activity activity, Platform platform) {
        File convertedFile = null;

        // The parent activity is committed right after the child is created, before any conversion
        // work starts.
        Activity newChildActivity = activity.newChildActivity();
        activity.commit();

        try {
            newChildActivity.setTitle("Converting " + currentCoverArt.getIdentifier() + " to " + targetFormat);
            newChildActivity.commit();

            // Decodes the whole image into memory from the current art's input.
            BufferedImage originalImage = ImageIO.read(currentCoverArt.getInput());

            String albumArtistName = Joiner.on("_").join(album.getName(), album.getArtists());
            // Every non-word character becomes "_", and the format's name() is used as the
            // extension, so a joined value of "A-B Live!" with JPG gives "A_B_Live_.JPG".
            File newFileName = new File(albumArtistName.replaceAll("\\W", "_") + "." + targetFormat.name());
            // Only the name part is kept, and the file is placed in a "bliss-converted" folder
            // under the platform's working temp directory.
            convertedFile = new File(new File(PlatformUtils.WORKING_TMP_DIRECTORY, "bliss-converted"), newFileName.getName());
            FileUtils.touch(convertedFile);

            // The suggested file extension is passed to ImageIO as the format name, so it has to
            // be a name that ImageIO can write.
            ImageIO.write(originalImage, targetFormat.getSuggestedFileExtension(), convertedFile);

            // The installer reads the converted image through a file URL, using HTTP settings
            // derived from the platform; installation must finish before the temporary file is
            // deleted.
            storageStrategyInstaller.install(CoverArtLocations.create(convertedFile.toURI().toURL(), HttpClientConfigurations.fromPlatform(platform)), new CoverArtSaveStrategyResultsImpl());
            FileUtils.forceDelete(convertedFile);

            String msg = "Converted " + currentCoverArt.getIdentifier() + " to " + targetFormat;
            Activities.completed(newChildActivity, msg, ComplianceState.COMPLIANT);
            newChildActivity.commit();
            return SuccessfulResponseExecution.costing(COST).message(msg);
        } catch(MalformedURLException e) {
            String msg = "Failed to install converted art at " + (convertedFile != null ? convertedFile.getAbsolutePath() : "unknown") + " because could not create a URL from the file name";
            LOG.error(msg, e);
            Activities.completed(newChildActivity, msg, ComplianceState.NONCOMPLIANT);
            newChildActivity.commit();
            return FailedResponseExecution.message(msg, e);

        } catch(IOException e) {
            String msg = "Failed to read or write art from " + currentCoverArt.getIdentifier() + " or to " + (convertedFile != null ? convertedFile.getAbsolutePath() : "unknown");
            LOG.error(msg, e);
            Activities.completed(newChildActivity, msg, ComplianceState.NONCOMPLIANT);
            newChildActivity.commit();
            return FailedResponseExecution.message(msg, e);
        }
    }

    @Override
    public double getProbability() {
        // The value is below 1, so ResponsePredicates.UNCERTAIN matches this response and CERTAIN
        // does not.
        return 0.75;
    }

    @Override
    public String getDescription() {
        return "Convets existing art to " + targetFormat.getSuggestedFileExtension();
    }

    @Override
    public URL getImageLocation() {
        // No image or thumbnail preview is offered; both location getters return null.
        return null;
    }

    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Convert to " + targetFormat.getSuggestedFileExtension();
    }
}
