/*
 * Flags cover art whose stored byte size exceeds a limit and proposes remedies. getResponses first
 * offers conversion to JPG when the stored image is a BMP. Then, if the album assessment holds any
 * size assessments, it takes the one with the smallest pixel area and scales it down by the byte
 * ratio to get the target for a ReduceDataSizeResponse. The public constructor pulls the format
 * and location out of the Artwork, so only those values are kept. The serialisation proxy stores
 * the same six values and rebuilds the assessment through the private constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ConvertImageTypeResponse;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ReduceDataSizeResponse;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TooLargeDataSizeCoverArtAssessment extends DataSizeCoverArtAssessment implements Serializable {
    private final long expectedMaxBytes;
    private final long actualSizeBytes;
    private final StorageStrategyInstaller installer;

    private final Album album;
    private final ImageFormat imageFormat;
    private final CoverArtLocation existingArtCoverArtLocation;

    /**
     * Reads the image format and location from the artwork once; the Artwork object itself is not
     * retained.
     */
    public TooLargeDataSizeCoverArtAssessment(Album album, long maxBytes, long sizeBytes, Artwork existingArt, StorageStrategyInstaller installer) {
        this(album, maxBytes, sizeBytes, existingArt.getImageFormat(), existingArt.getCoverArtLocation(), installer);
    }

    private TooLargeDataSizeCoverArtAssessment(Album album, long maxBytes, long sizeBytes, ImageFormat imageFormat, CoverArtLocation coverArtLocation, StorageStrategyInstaller installer) {
        this.album = album;
        expectedMaxBytes = maxBytes;
        actualSizeBytes = sizeBytes;
        this.installer = installer;

        this.imageFormat = imageFormat;
        existingArtCoverArtLocation = coverArtLocation;
    }

    @Override
    public boolean isCompliant() {
        // Returns false for every instance, whatever the byte values are.
        return false;
    }

    @Override
    public String getDescription() {
        // Integer division by 1024 rounds down: a limit of 512000 bytes and a size of 1536000
        // bytes read "smaller than 500KB but was 1500KB".
        return "Cover art should be smaller than " + expectedMaxBytes / 1024 + "KB but was " + actualSizeBytes / 1024 + "KB";
    }

    @Override
    public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig) {
        List<Response> responses = Lists.newArrayList();

        // A BMP gets an extra conversion response placed ahead of any resize response, so up to
        // two responses can come back.
        if (imageFormat.equals(ImageFormat.BMP)) {
            responses.add(new ConvertImageTypeResponse(album, existingArtCoverArtLocation, ImageFormat.JPG, installer));
        }

        // Ratio of actual to allowed bytes, for example 3000000 / 750000 = 4.0; it is only used if
        // there is a pixel size to scale.
        double ratio = (double) actualSizeBytes / expectedMaxBytes;

        Collection<? extends HasSizeCoverArtAssessment> sizeAssessments = albumCoverArtAssessment.getSizeAssessments();

        // Without any known pixel size there is nothing to scale, so only the BMP conversion is
        // returned, or an empty list for other formats.
        if (sizeAssessments.isEmpty()) {
            return responses;
        }

        List<Dimension2D> sizes = Lists.newArrayList(Collections2.transform(sizeAssessments, new Function<HasSizeCoverArtAssessment, Dimension2D>() {
            @Override
            public Dimension2D apply(HasSizeCoverArtAssessment input) {
                return input.getDimension();
            }
        }));

        // Sorts in ascending order of pixel area, so 300 x 300 (90000) comes before 500 x 400
        // (200000).
        Collections.sort(sizes, new Comparator<Dimension2D>() {
            @Override
            public int compare(Dimension2D o1, Dimension2D o2) {
                return (int) ((o1.getHeight() * o1.getWidth()) - (o2.getHeight() * o2.getWidth()));
            }
        });

        // Scaling starts from the smallest known size rather than the largest.
        Dimension2D smallest = sizes.iterator().next();

        double currentWidth = smallest.getWidth();
        double currentHeight = smallest.getHeight();

        // Each side is divided by the square root of the byte ratio. For example, 1200 x 1200 with
        // ratio 4.0 targets 600 x 600, so the pixel area shrinks by the ratio (4 times).
        double sideRatio = Math.sqrt(ratio);
        // The int cast truncates, for example 1000 / sqrt(3.0) = 577.35 becomes 577.
        CoverArtDimension targetDimensions = new CoverArtDimension((int) (currentWidth / sideRatio), (int) (currentHeight / sideRatio));

        // The album is taken from the album assessment here, while the location and installer come
        // from this assessment.
        responses.add(new ReduceDataSizeResponse(albumCoverArtAssessment.getAlbum(), existingArtCoverArtLocation, targetDimensions, installer, 0.75));

        return responses;
    }

    private Object writeReplace() throws ObjectStreamException {
        // Puts the proxy in the stream in place of this object; the proxy's readResolve hands the
        // same values back to the private constructor.
        return new TooLargeDataSizeCoverArtAssessmentSerialisationProxy(album, expectedMaxBytes, actualSizeBytes, imageFormat, existingArtCoverArtLocation, installer);
    }

    private static final class TooLargeDataSizeCoverArtAssessmentSerialisationProxy implements Serializable {
        private final long expectedMaxBytes;
        private final long actualSizeBytes;
        private final ImageFormat imageFormat;
        private final CoverArtLocation existingArtCoverArtLocation;
        private final StorageStrategyInstaller installer;
        private final Album album;

        public TooLargeDataSizeCoverArtAssessmentSerialisationProxy(Album album, long maxBytes, long sizeBytes, ImageFormat imageFormat, CoverArtLocation coverArtLocation, StorageStrategyInstaller installer) {
            this.album = album;
            expectedMaxBytes = maxBytes;
            actualSizeBytes = sizeBytes;
            this.imageFormat = imageFormat;
            existingArtCoverArtLocation = coverArtLocation;
            this.installer = installer;
        }

        private Object readResolve() throws ObjectStreamException {
            return new TooLargeDataSizeCoverArtAssessment(album, expectedMaxBytes, actualSizeBytes, imageFormat, existingArtCoverArtLocation, installer);
        }
    }

    @Override
    public String getSummary() {
        // Short form of the actual size, rounded down to whole kilobytes, so 2047 bytes gives
        // "1KB".
        return (actualSizeBytes / 1024) + "KB";
    }
}
