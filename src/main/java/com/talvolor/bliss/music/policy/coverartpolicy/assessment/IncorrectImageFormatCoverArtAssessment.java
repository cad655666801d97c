/*
 * Records cover art whose image format lies outside the allowed set and proposes converting it to
 * a target format. It is always non-compliant. Its single response installs the image read from
 * the current location through the installer, labelled with the target format's suggested file
 * extension. Serialisation goes through a proxy that carries all five fields and rebuilds the
 * object through the public constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.InstallImageFromLocationResponse;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

public class IncorrectImageFormatCoverArtAssessment extends ImageFormatCoverArtAssessment implements Serializable {

	/**
	 * Reported by name in both the summary and the description.
	 */
	private final ImageFormat currentImageFormat;
	private final Set<ImageFormat> allowableFormats;
	/**
	 * The source image that the conversion response reads from.
	 */
	private final CoverArtLocation currentLocation;
	/**
	 * Sets only the extension shown in the response's label and description text.
	 */
	private final ImageFormat targetFormat;
	private final StorageStrategyInstaller installer;

    public IncorrectImageFormatCoverArtAssessment(
        ImageFormat currentImageFormat,
        Set<ImageFormat> allowableFormats,
        CoverArtLocation currentLocation,
        ImageFormat targetFormat,
        StorageStrategyInstaller installer) {
        this.currentImageFormat = currentImageFormat;
        this.allowableFormats = allowableFormats;
        this.currentLocation = currentLocation;
        this.targetFormat = targetFormat;
        this.installer = installer;
    }

	private Object writeReplace() throws ObjectStreamException {
		return new IncorrectImageFormatCoverArtAssessmentSerialisationProxy(currentImageFormat, allowableFormats, currentLocation, targetFormat, installer);
	}

	private static final class IncorrectImageFormatCoverArtAssessmentSerialisationProxy implements Serializable {

		private final ImageFormat currentImageFormat;
		private final Set<ImageFormat> allowableFormats;
		private final CoverArtLocation currentLocation;
		private final ImageFormat targetFormat;
		private final StorageStrategyInstaller installer;

        public IncorrectImageFormatCoverArtAssessmentSerialisationProxy(
            ImageFormat currentImageFormat,
            Set<ImageFormat> allowableFormats,
            CoverArtLocation currentLocation,
            ImageFormat targetFormat,
            StorageStrategyInstaller installer) {
            this.currentImageFormat = currentImageFormat;
            this.allowableFormats = allowableFormats;
            this.currentLocation = currentLocation;
            this.targetFormat = targetFormat;
            this.installer = installer;
        }

        private Object readResolve() throws ObjectStreamException {
            return new IncorrectImageFormatCoverArtAssessment(currentImageFormat, allowableFormats, currentLocation, targetFormat, installer);
        }
	}

    @Override
    public boolean isCompliant() {
        return false;
    }

    @Override
    public String getDescription() {
        // Each allowed format is joined by its string form with "," and no space, in the set's
        // iteration order. With allowed formats X and Y and a current format Z, the result is
        // "Cover art format must be X,Y but was Z".
        return "Cover art format must be " + Joiner.on(",").join(allowableFormats) + " but was " + currentImageFormat.name();
    }

    @Override
    public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig) {
        // Exactly one response, with 0.75 as its value. Its label is "Convert to " plus the
        // extension and its description is "Converts existing art to " plus the extension.
        return ImmutableList.of(InstallImageFromLocationResponse.from(currentLocation, 0.75, installer, "Convert to " + targetFormat.getSuggestedFileExtension(), "Converts existing art to " + targetFormat.getSuggestedFileExtension()));
    }

    @Override
    public String getSummary() {
        return currentImageFormat.name();
    }

    public static final String NAME = "Incorrect image format";
	/**
	 * NAME is a compile-time constant, so it is already set when this initialiser runs. The
	 * identifier is keyed by the class's simple name.
	 */
	public static final ComplianceAssessmentIdentification INCORRECT_IMAGE_FORMAT =
        ComplianceAssessmentIdentification.valueOf(IncorrectImageFormatCoverArtAssessment.class.getSimpleName())
            .withSummary(NAME);
}
