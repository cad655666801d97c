/*
 * Offers one candidate cover-art image as a user response and, when executed, installs it through
 * a StorageStrategyInstaller. Progress is recorded in a child Activity. execute checks that the
 * image can be read, lets the installer fill a results object, and gathers its successes and
 * failures with a visitor. It then maps them to a successful or failed Execution with a cost.
 * Serialization goes through a private proxy: writeReplace builds the proxy, and the proxy's
 * readResolve rebuilds this class from image, probability and installer.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import static com.google.common.collect.Iterables.any;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults.CoverArtStorageFailure;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults.CoverArtStorageStrategyResultsVisitor;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.util.UriFunctions;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.jaudiotagger.audio.SupportedFileFormat;

public class UserResponseCoverArtAssist extends DefaultResponse implements Serializable {
	private static final Logger LOG = Logger.getLogger(UserResponseCoverArtAssist.class);
			
	private final ImageInfo image;
	private final StorageStrategyInstaller storageStrategyInstaller;
	/**
	 * Returned by getProbability. withImage without a probability argument uses 0.75.
	 */
	private final double probability;
	
	public UserResponseCoverArtAssist(ImageInfo image, double probability, StorageStrategyInstaller storageStrategyInstaller) {
		this.image = image;
		this.storageStrategyInstaller = storageStrategyInstaller;
		this.probability = probability;
	}
	
	
	/**
	 * This proxy is serialized in place of the object. Each chained setter builds a new proxy, so
	 * the chain ends with all three values set.
	 */
	private Object writeReplace() throws ObjectStreamException { 
		return UserResponseCoverArtAssistSerialisationProxy.create()
					.image(image)
					.probability(probability)
					.invoker(storageStrategyInstaller); 
	}

	/**
	 * Immutable holder. Each setter returns a fresh copy with one value changed, starting from
	 * create()'s nulls and 0.0.
	 */
	private static final class UserResponseCoverArtAssistSerialisationProxy implements Serializable {
		private final ImageInfo image;
		private final StorageStrategyInstaller storageStrategyInstaller;
		private final double probability;
		

		public UserResponseCoverArtAssistSerialisationProxy(
				ImageInfo image, 
				StorageStrategyInstaller invoker, 
				double probability) {
			this.image = image;
			this.storageStrategyInstaller = invoker;
			this.probability = probability;
		}
		
		public UserResponseCoverArtAssistSerialisationProxy probability(double probability) {
			return new UserResponseCoverArtAssistSerialisationProxy(image, storageStrategyInstaller, probability);
		}
		
		public UserResponseCoverArtAssistSerialisationProxy image(ImageInfo image) {
			return new UserResponseCoverArtAssistSerialisationProxy(image, storageStrategyInstaller, probability);
		}
		
		public static UserResponseCoverArtAssistSerialisationProxy create() {
			return new UserResponseCoverArtAssistSerialisationProxy(null, null, 0.00D);
		}
		
		public UserResponseCoverArtAssistSerialisationProxy invoker(StorageStrategyInstaller invoker) {
			return new UserResponseCoverArtAssistSerialisationProxy(image, invoker, probability);
		}
		
		/**
		 * Turns the deserialized proxy back into a UserResponseCoverArtAssist with the same three
		 * values.
		 */
		private Object readResolve() throws ObjectStreamException { 
			return new UserResponseCoverArtAssist(image, probability, storageStrategyInstaller);
		}
	}
	
	
	@Override
	public String getDescription() {
		// Example: a width of 500.00 with a null height gives "500 x (unknown)".
		return getDimensionPlainString(image.getWidth()) + " x "
			+  getDimensionPlainString(image.getHeight());
	}

	
	private String getDimensionPlainString(BigDecimal dimension) {
		// stripTrailingZeros can yield exponent form (500.00 becomes 5E+2), which toPlainString
		// turns back into "500".
		return ((dimension != null) ? dimension.stripTrailingZeros().toPlainString() : "(unknown)");
	}
	
	
	@Override
	public URL getImageLocation() {
		try {
			// A URI that cannot be turned into a URL is rethrown as IllegalArgumentException
			// naming the identifier.
			return image.getLocation().getIdentifier().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Can't create URL for image location from " + image.getLocation().getIdentifier());
		}
	}
	

	
	@Override
	public URL getThumbnailLocation() {
		// The full image URL is reused as the thumbnail.
		return getImageLocation();
	}
	
	
	
	@Override
	public String getTitle() {
		return "";
	}

	
	public static UserResponseCoverArtAssist withImage(ImageInfo image, 
			double probability,
			StorageStrategyInstaller storageStrategyInstaller) {
		return new UserResponseCoverArtAssist(image, probability, storageStrategyInstaller);
		
	}

	/**
	 * Defaults the probability to 0.75.
	 */
	public static UserResponseCoverArtAssist withImage(ImageInfo image, 
			StorageStrategyInstaller storageStrategyInstaller) {
		return withImage(image, 0.75D, storageStrategyInstaller);
		
	}
	
	
	@Override
	public Execution execute(Activity activity, Platform platform) { 
		// All progress and the final outcome are recorded on this child activity.
		Activity updateCoverArtActivity = activity.newChildActivity();
		
		String startMsg = "Updating cover art to " + image.getLocation().getIdentifier();
		updateCoverArtActivity.setTitle(startMsg);
		if (LOG.isDebugEnabled()) {
			LOG.debug(startMsg);
		}
		
		
		// The parent is committed before the readability check and the install. The child is
		// committed separately on each outcome path below.
		activity.commit();
		
		CoverArtSaveStrategyResultsImpl results = new CoverArtSaveStrategyResultsImpl();
		
		
		// An unreadable image is never handed to the installer. The child activity is completed as
		// NONCOMPLIANT and a failed execution is returned.
		if (! com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils.canBeRead(image.getLocation())) {
			String failMsg = "Won't install artwork because couldn't read " + image.getLocation().getIdentifier();
			Activities.completed(updateCoverArtActivity, failMsg, ComplianceState.NONCOMPLIANT);
			updateCoverArtActivity.commit();
			return FailedResponseExecution.message(failMsg);
		}
		
		// The installer writes its outcomes into results, which the visitor below reads back.
		storageStrategyInstaller.install(image.getLocation(), results);
		
		final List<URI> successes = newArrayList();
		final List<CoverArtStorageFailure> failures = newArrayList();		
		
		
		results.visit(new CoverArtStorageStrategyResultsVisitor() {
			@Override
			public void alternatives(List<CoverArtResult> alternatives) {}
			@Override
			public void failure(CoverArtStorageFailure failure) {
				failures.add(failure);
			}
			@Override
			public void finished() {}
			@Override
			public void success(URI success) {
				successes.add(success);
			}
		});
		 
		// Exactly one success and no failures. The cost is 0 when the installed path's extension
		// matches a jaudiotagger SupportedFileFormat suffix, ignoring case (for example a path
		// ending in .mp3), and 1 otherwise.
		if (successes.size() == 1 && failures.isEmpty()) {
			URI successUri = successes.iterator().next();
			final String extension = FilenameUtils.getExtension(successUri.getPath());
			final String successMsg = "Installed " + image.getLocation().getIdentifier() + " at: " + successUri;
			if (LOG.isDebugEnabled()) {
				LOG.debug(successMsg);
			}

			Activities.completed(updateCoverArtActivity, successMsg, ComplianceState.COMPLIANT);
			updateCoverArtActivity.commit();
			if (extension == null) {
				return SuccessfulResponseExecution.costing(1).message(successMsg);
			} else {
				return any(newArrayList(SupportedFileFormat.values()), new Predicate<SupportedFileFormat>() {
					@Override
					public boolean apply(SupportedFileFormat input) {
						return input.getFilesuffix().equalsIgnoreCase(extension);
					}
				}) ? SuccessfulResponseExecution.costing(0).message(successMsg) : SuccessfulResponseExecution.costing(1).message(successMsg);
			}
		} else if (successes.size() > 1) {
			// Several successes count as success even if there were failures. The returned message
			// ends at "at: ", while the activity lists every path on its own line.
			String msg = "Installed " + image.getLocation().getIdentifier() + " at: ";
			
			if (LOG.isDebugEnabled()) {
				LOG.debug(msg + Joiner.on(", ").join(transform(successes, UriFunctions.URI_PATH)));
			}
			
			Activities.completed(updateCoverArtActivity, 
					msg + "\n" + Joiner.on(",\n").join(transform(successes, UriFunctions.URI_PATH)), 
					ComplianceState.COMPLIANT);
			updateCoverArtActivity.commit();
			return SuccessfulResponseExecution.costing(1).message(msg);
			

		} else {
			// Reached with no successes, or with one success alongside failures. The reasons are
			// joined with commas, which gives an empty string when there are neither successes nor
			// failures.
			String msg =  Joiner.on(",").join(transform(failures, new Function<CoverArtStorageFailure, String>() {
				@Override
				public String apply(CoverArtStorageFailure from) {
					return from.getReason();
				}
			}));
			String failMsg = "Installation of " + image.getLocation().getIdentifier() + (" failed: ") + msg;
			if (LOG.isDebugEnabled()) {
				LOG.info(failMsg);
			}
			Activities.completed(updateCoverArtActivity, failMsg, ComplianceState.NONCOMPLIANT);
			updateCoverArtActivity.commit();
			// The returned message holds only the reasons, without the identifier prefix used in
			// the activity text.
			return FailedResponseExecution.message(msg);
		}
	}

	@Override
	public double getProbability() {
		return probability;
	}
	
	@Override
	public String toString() {
		return "To install " + image;
	}

	@Override
	public boolean canExecute() {
		// Executable only while the image location still exists.
		return image.getLocation().exists();
	}


	
}
