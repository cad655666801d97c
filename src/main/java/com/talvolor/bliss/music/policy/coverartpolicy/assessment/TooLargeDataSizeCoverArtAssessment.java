/*
 * Records that an album's cover art exceeds a byte limit and proposes fixes for it. An instance is
 * always non-compliant and keeps the limit, the measured size, the existing art's format and
 * location, the album and an installer. getResponses may add a BMP-to-JPG conversion, then adds a
 * data size reduction whose target dimensions are scaled from the smallest size assessment of the
 * enclosing album assessment. Serialisation goes through a private proxy holding the same six
 * values, which writeReplace creates and readResolve turns back into an assessment through the
 * private constructor.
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
	
	/**
	 * Serialised form of the assessment: writeReplace swaps the assessment for this proxy, and
	 * readResolve rebuilds a full assessment from it, so only these six values are written.
	 */
	private static final class TooLargeDataSizeCoverArtAssessmentSerialisationProxy implements Serializable {
    	private final long expectedMaxBytes;
    	private final long actualSizeBytes;
    	private final ImageFormat imageFormat;
    	private final CoverArtLocation existingArtCoverArtLocation;
    	private final StorageStrategyInstaller installer;
    	private final Album album;
		public TooLargeDataSizeCoverArtAssessmentSerialisationProxy(Album album, long expectedMaxBytes, long actualSizeBytes,
    			ImageFormat imageFormat,
    			CoverArtLocation coverArtLocation,
    			StorageStrategyInstaller installer) {
    		this.album = album;
    		this.expectedMaxBytes = expectedMaxBytes;
    		this.actualSizeBytes = actualSizeBytes;
    		this.imageFormat = imageFormat;
    		this.existingArtCoverArtLocation = coverArtLocation;
    		this.installer = installer;
    	}
    	private Object readResolve() throws ObjectStreamException {
    		return new TooLargeDataSizeCoverArtAssessment(album, expectedMaxBytes, actualSizeBytes, imageFormat, existingArtCoverArtLocation, installer);
    	}
    }
	
	private final long expectedMaxBytes;
	private final long actualSizeBytes;
	private final StorageStrategyInstaller installer;
	private final Album album;
	private final ImageFormat imageFormat;
	private final CoverArtLocation existingArtCoverArtLocation;

	/**
	 * Keeps only the Artwork's image format and location, so the Artwork object itself is neither
	 * held nor serialised.
	 */
	public TooLargeDataSizeCoverArtAssessment(Album album, long maxBytes, long sizeBytes, Artwork existingArt, StorageStrategyInstaller installer) {
		this(album, maxBytes, sizeBytes, existingArt.getImageFormat(), existingArt.getCoverArtLocation(), installer);
	}
	
	private TooLargeDataSizeCoverArtAssessment(Album album, long maxBytes, long sizeBytes, ImageFormat imageFormat, CoverArtLocation coverArtLocation, StorageStrategyInstaller installer) {
		this.album = album;
		this.expectedMaxBytes = maxBytes;
		this.actualSizeBytes = sizeBytes;
		this.installer = installer;
		this.imageFormat = imageFormat;
		this.existingArtCoverArtLocation = coverArtLocation;
	}
	
    private Object writeReplace() throws ObjectStreamException {
    	return new TooLargeDataSizeCoverArtAssessmentSerialisationProxy(album, expectedMaxBytes, actualSizeBytes, imageFormat, existingArtCoverArtLocation, installer);
    }

	@Override
	public boolean isCompliant() {
		return false;
	}

	@Override
	public String getDescription() {
		// Sizes are shown in whole kilobytes by integer division, e.g. 1,572,864 bytes shows as
		// 1536KB, and anything under 1024 bytes shows as 0KB.
		return "Cover art should be smaller than " + expectedMaxBytes/1024 + "KB but was " + actualSizeBytes/1024 + "KB";
	}

	@Override
	public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig) {
		List<Response> responses = Lists.newArrayList();
		// The loop body runs at most once; break leaves early when there are no size assessments,
		// and in that case the list holds only the conversion response, if one was added.
		while (true) {
			// convert from BMP to JPG
			if (imageFormat.equals(ImageFormat.BMP)) {
				responses.add(new ConvertImageTypeResponse(album, existingArtCoverArtLocation, ImageFormat.JPG, installer));
			}
			
			// re-size to get down to the correct size
			double ratio = 1.0 * actualSizeBytes / expectedMaxBytes;
			Collection<? extends HasSizeCoverArtAssessment> sizeAssessments = albumCoverArtAssessment.getSizeAssessments();
			// With no known pixel sizes there is nothing to scale from, so no reduce response is
			// produced.
			if (sizeAssessments.isEmpty()) {
				break;
			}
			List<Dimension2D> sizes = Lists.newArrayList(Collections2.transform(sizeAssessments, new Function<HasSizeCoverArtAssessment, Dimension2D>() {
				@Override
				public Dimension2D apply(HasSizeCoverArtAssessment input) {
					return input.getDimension();
				}
			}));				
			// Sorts ascending by pixel area (width times height, with the difference cast to int),
			// so the first element is the smallest known size.
			Collections.sort(sizes, new Comparator<Dimension2D>() {
				@Override
				public int compare(Dimension2D o1, Dimension2D o2) {
					return (int)(o1.getHeight()*o1.getWidth() - o2.getHeight()*o2.getWidth());
				}
			});
			
			Dimension2D smallest = sizes.iterator().next();
			double currentWidth = smallest.getWidth();
			double currentHeight = smallest.getHeight();
			// Each side is divided by the square root of the byte ratio, so pixel area shrinks by the
			// ratio, e.g. 1000x1000 at ratio 4.0 becomes 500x500. Sides are truncated to int.
			double sideRatio = Math.sqrt(ratio);
			// Worked example: 300,000 actual bytes against a 100,000 limit gives ratio 3.0 and
			// sideRatio about 1.732, so 800x600 becomes 461x346.
			CoverArtDimension targetDimensions = new CoverArtDimension((int)(currentWidth/sideRatio), (int)(currentHeight/sideRatio));
			// The reduce response is added after any conversion response; it takes the album from
			// the album assessment and a fixed 0.75 argument.
			responses.add(
	        		new ReduceDataSizeResponse(
	        				albumCoverArtAssessment.getAlbum(), existingArtCoverArtLocation, targetDimensions,
	                        installer, 0.75));
			break;
		}
		return responses;
	}

	@Override
	public String getSummary() {
		// Only the actual size appears, in whole kilobytes and truncated as in the description.
		return actualSizeBytes/1024 + "KB";
	}
}
