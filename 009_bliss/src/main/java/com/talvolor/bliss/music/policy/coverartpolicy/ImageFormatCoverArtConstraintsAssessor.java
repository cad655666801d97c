/*
 * Checks the image format of an existing piece of cover art against the allowable formats in its
 * constraints, and turns the result into an ArtworkImageFormatCompliance builder.
 * CoverArtUtils.openImageFormat is handed the artwork and two callbacks: one for a read failure
 * and one for the detected format. Each callback starts from the shared builder helper, so every
 * outcome carries the formats policy descriptor. Only a known but disallowed format yields a
 * response, and that response offers conversion to the configured target format.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkImageFormatCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.CoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.response.InstallImageFromLocationResponse;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtImageFormatConstraints;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.talvolor.util.ImageFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * An implementation of {@link WrappingCoverArtConstraintsAssessor} that assesses {@link CoverArtImageFormatConstraints} relating to the
 * cover art image format and the option of reformatting, so the resulting {@link CoverArtCompliance} has the appropriate options for fixing.
 */
public class ImageFormatCoverArtConstraintsAssessor extends WrappingCoverArtConstraintsAssessor<ArtworkImageFormatCompliance, CoverArtImageFormatConstraints> {

    
    /**
     * Used only to name the suggested extension in the conversion response; it is never checked
     * against the allowable formats.
     */
    private final ImageFormat targetFormat;

    public ImageFormatCoverArtConstraintsAssessor(CoverArtImageFormatConstraints constraints, ImageFormat targetFormat) {
        super(constraints);
        this.targetFormat = targetFormat;
    }

    
    /**
     * The result is left unbuilt, so building it is up to the caller.
     */
    @Override
    public CoverArtCompliance.WithImageLocations.Builder<ArtworkImageFormatCompliance, ?> assess(PolicyDescriptor pd, Artwork existingArt) throws IOException {
        
        return (CoverArtCompliance.WithImageLocations.Builder<ArtworkImageFormatCompliance, ?> )CoverArtUtils.openImageFormat(existingArt, 
            // errors
            failure ->  {
                // The failure arrives untyped and is cast to Throwable. Its message follows the
                // artwork's bare file name, without directories, as in "cover.jpg couldn't be read
                // because ...".
                Throwable t = (Throwable) failure;
                return builder(existingArt).
                        is(ComplianceState.NONCOMPLIANT).
                        description(FilenameUtils.getName(existingArt.getSource().getPath()) + " couldn't be read because " + t.getMessage()).noFormatsFound();
            },
            // in the first place, we check the 'current' format
            given -> {
                // The second callback receives an Optional<ImageFormat>. An absent value means the
                // format could not be recognised, and that counts as noncompliant rather than
                // unknown.
                Optional<ImageFormat> optFormat = (Optional<ImageFormat>) given;
                CoverArtImageFormatConstraints constraints = getConstraints();
                if (!optFormat.isPresent()) { // we don't know
                    return builder(existingArt).
                        is(ComplianceState.NONCOMPLIANT).
                        policyDescription(PolicyDescriptions.Formats.DESCRIPTOR).
                        noFormatsFound().
                        description("Couldn't determine the image format of the cover art");

                    // if it is an allowable file format, we're compliant.
                } else {
                    ImageFormat format = optFormat.get();
                    // Membership is tested with contains, so the found format must equal one of
                    // the allowable entries. The format's name alone then becomes the description.
                    if (constraints.getAllowableFormats().contains(format)) {

                        return builder(existingArt).
                        		is(ComplianceState.COMPLIANT).
                        		id(ArtworkImageFormatCompliance.CORRECT_IMAGE_FORMAT).
                                description(format.name()).
                                foundCurrentFormat(format);
                    // if it is not one of the allowable formats, we are non compliant, and offer conversion to the target format.
                    } else {
                        // For example, with allowable formats A and B and a found format C, the
                        // description reads "Cover art format must be A,B but was C", with no
                        // space after the comma. The single response is created with the value
                        // 0.75, and both of its texts use the target format's suggested extension.
                        return builder(existingArt).
                                 is(ComplianceState.NONCOMPLIANT).id(ArtworkImageFormatCompliance.INCORRECT_IMAGE_FORMAT).
                                 description("Cover art format must be " + 
                                         Joiner.on(",").join(constraints.getAllowableFormats()) + " but was "  + format.name()).
                                 foundCurrentFormat(format). 
                                 responses(            
                                     InstallImageFromLocationResponse.from(0.75,  "Convert to " + targetFormat.getSuggestedFileExtension(), 
                                         "Converts existing art to " + targetFormat.getSuggestedFileExtension())                                 
                                 );
                    }
                }
            });
    }


    /**
     * Common starting point for every outcome in assess, pre-set with the formats policy
     * descriptor.
     */
    protected static ArtworkImageFormatCompliance.Builder builder(Artwork existingArt) {
        return ArtworkImageFormatCompliance.builder().
                policyDescription(PolicyDescriptions.Formats.DESCRIPTOR);
    }

    
}
