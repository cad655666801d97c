/*
 * Offers the user a response that installs one known image as cover art. The constructor builds an
 * InstallImageFromLocationResponse from the image's location, probability and installer, and
 * execute hands all work to it. The remaining methods describe the offer to the user: the
 * dimensions as text, the image URL, and whether the location still exists. Serialization writes a
 * small proxy holding only the image, probability and installer. Reading it back calls the
 * constructor again, so the inner response is rebuilt rather than stored.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class UserResponseCoverArtAssist extends DefaultResponse implements Serializable {

	private static final Logger LOG = Logger.getLogger(UserResponseCoverArtAssist.class);

	private final ImageInfo image;

	private final StorageStrategyInstaller storageStrategyInstaller;

	/**
	 * Score kept with the offer and returned by getProbability; the two-argument withImage sets it
	 * to 0.75.
	 */
	private final double probability;

	/**
	 * Built once in the constructor and used by every execute call; it depends only on the image
	 * location, the probability and the installer.
	 */
	private final InstallImageFromLocationResponse response;

	public UserResponseCoverArtAssist(final ImageInfo image,
                                      final double probability, final StorageStrategyInstaller storageStrategyInstaller) {
		this.image = image;
		this.storageStrategyInstaller = storageStrategyInstaller;
		this.probability = probability;
		// Calls image.getLocation() straight away, so a null image fails here rather than later.
		response = InstallImageFromLocationResponse.from(image.getLocation(),
                probability, storageStrategyInstaller);
	}

	@SuppressWarnings("unused")
	private Object writeReplace() throws ObjectStreamException {
		// Each builder call returns a fresh proxy that keeps the other two values, starting from
		// create()'s null, null and 0, so the order of the calls does not change the result.
		return UserResponseCoverArtAssistSerialisationProxy.create()
                .image(image).probability(probability)
                .invoker(storageStrategyInstaller);
	}

    /**
     * Immutable carrier for serialization; it stores only the constructor inputs, never the
     * derived response.
     */
    private static final class UserResponseCoverArtAssistSerialisationProxy
            implements Serializable {

        private final ImageInfo image;

        private final StorageStrategyInstaller storageStrategyInstaller;

        private final double probability;

        public UserResponseCoverArtAssistSerialisationProxy(
                final ImageInfo image,
                final StorageStrategyInstaller storageStrategyInstaller,
                final double probability) {
            this.image = image;
            this.storageStrategyInstaller = storageStrategyInstaller;
            this.probability = probability;
        }

        public UserResponseCoverArtAssistSerialisationProxy probability(
                final double probability) {
            return new UserResponseCoverArtAssistSerialisationProxy(image,
                    storageStrategyInstaller, probability);
        }

        public UserResponseCoverArtAssistSerialisationProxy image(
                final ImageInfo image) {
            return new UserResponseCoverArtAssistSerialisationProxy(image,
                    storageStrategyInstaller, probability);
        }

        public static UserResponseCoverArtAssistSerialisationProxy create() {
            return new UserResponseCoverArtAssistSerialisationProxy(null, null,
                    0);
        }

        public UserResponseCoverArtAssistSerialisationProxy invoker(
                final StorageStrategyInstaller storageStrategyInstaller) {
            return new UserResponseCoverArtAssistSerialisationProxy(image,
                    storageStrategyInstaller, probability);
        }

        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException {
            // Rebuilding through the public constructor recomputes the inner response from the
            // restored values.
            return new UserResponseCoverArtAssist(image, probability,
                    storageStrategyInstaller);
        }

    }

	@Override
	public String getDescription() {
		// A width of 300.00 and a height of 400 give "300 x 400"; a missing dimension shows as
		// "(unknown)".
		return getDimensionPlainString(image.getWidth()) + " x "
                + getDimensionPlainString(image.getHeight());
	}

    private String getDimensionPlainString(final BigDecimal dimension) {
        // stripTrailingZeros alone can leave an exponent, for example 300 becomes 3E+2;
        // toPlainString turns it back into "300".
        return dimension != null ? dimension.stripTrailingZeros()
                .toPlainString() : "(unknown)";
    }

	@Override
	public URL getImageLocation() {
		try {
			return image.getLocation().getIdentifier().toURL();
		} catch (final MalformedURLException e) {
            // Turns the checked exception into an unchecked one whose message includes the bad
            // identifier.
            throw new IllegalArgumentException("Can't create URL for image location from " + image.getLocation().getIdentifier());
        }
	}

	@Override
	public URL getThumbnailLocation() {
		// There is no separate thumbnail, so the full image URL is reused.
		return getImageLocation();
	}

	@Override
	public String getTitle() {
		return "Install art";
	}

	public static UserResponseCoverArtAssist withImage(final ImageInfo image,
			final double probability,
			final StorageStrategyInstaller storageStrategyInstaller) {
		return new UserResponseCoverArtAssist(image, probability,
				storageStrategyInstaller);
	}

	public static UserResponseCoverArtAssist withImage(final ImageInfo image,
            final StorageStrategyInstaller storageStrategyInstaller) {
		// Default probability of 0.75 when the caller gives none.
		return withImage(image, 0.75D, storageStrategyInstaller);
	}

	@Override
	public Execution execute(final ActivityLog activityLog,
			final Platform platform) {
		return response.execute(activityLog, platform);
	}

	public double getProbability() {
		return probability;
	}

	@Override
	public String toString() {
		return "To install " + image;
	}

	@Override
	public boolean canExecute() {
		// Checked again on every call, so the response stops being executable once the image
		// location no longer exists.
		return image.getLocation().exists();
	}

}
