/*
 * Models a manual cover art change as an assessment part in the IRRELEVANT state, tagged with the
 * manual-change descriptor. It holds a function that maps an album, activity log, platform and
 * configuration tuple to pairs of storage strategy installer and image locations.
 * getSsiToImageLocs runs that function once, caches its result behind a SoftReference, and serves
 * ssiToImgLocs, createResponse and getExtantImages from the cache. Serialization keeps only the
 * function, and a deserialized instance starts with an empty cache.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.compliance;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.AbstractCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.ReduceSizeThenInstallResponse;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;

import io.vavr.Tuple2;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import scala.Tuple4;

public class ChangeAlbumCoverArtCompliance extends AbstractCoverArtCompliance implements
		ManualChangeCoverArtCompliance, Serializable {

	public static final PolicyDescriptor CHANGE_ART_DESCRIPTOR = PolicyDescriptor.valueOf("manual change");
	/**
	 * Source of the installer-to-locations pairs; it is called only when the cache is empty or has
	 * been cleared.
	 */
	private Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImgLocGenerator;
	/**
	 * Transient and soft, so the cached pairs are dropped on serialization and may be cleared
	 * under memory pressure, which forces the function to run again.
	 */
	private transient SoftReference<Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImageLocsReference;

	public ChangeAlbumCoverArtCompliance(Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImgLocsFxn) {
		// The state is fixed to IRRELEVANT and the label to "Change art", whatever the function
		// returns.
		super(ComplianceState.IRRELEVANT, "Change art", CHANGE_ART_DESCRIPTOR);
		this.ssiToImgLocGenerator = ssiToImgLocsFxn;
	}

	/**
	 * Serialization writes the proxy, which carries the base part data and the function but not
	 * the cache.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new ChangeAlbumCoverArtComplianceAssessmentPartSerialisationProxy(this);
	}

	@Override
	public Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImgLocs(Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration> tuple4) {
		return getSsiToImageLocs(tuple4);
	}

	protected static class ChangeAlbumCoverArtComplianceAssessmentPartSerialisationProxy
			extends DefaultComplianceAssessmentPart.DefaultComplianceAssessmentPartSerialisationProxy
			implements Serializable {
		private Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImgLocsFxn;

		public ChangeAlbumCoverArtComplianceAssessmentPartSerialisationProxy(ChangeAlbumCoverArtCompliance cap) {
			super(cap);
			this.ssiToImgLocsFxn = cap.ssiToImgLocGenerator;
		}

		/**
		 * Rebuilds through the public constructor, so state, label and descriptor come back as
		 * constants with an empty cache.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new ChangeAlbumCoverArtCompliance(ssiToImgLocsFxn);
		}
	}

	/**
	 * Creates a reduce-then-install response for the given location over every cached
	 * installer/location pair, renaming it only when an override name is present.
	 */
	public Response createResponse(CoverArtLocation loc, Optional<String> overrideName,
			Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration> tuple) {
		ReduceSizeThenInstallResponse resp = new ReduceSizeThenInstallResponse(loc,
				getSsiToImageLocs(tuple), CHANGE_ART_DESCRIPTOR);
		// The cast assumes overrideName returns a ReduceSizeThenInstallResponse; with an empty
		// Optional the original response is kept.
		resp = (ReduceSizeThenInstallResponse) overrideName.map(resp::overrideName).orElse(resp);
		return resp;
	}

	/**
	 * Flattens the locations of all installers and keeps those holding at least one image; for
	 * example, pairs (s1, [L1 with 2 images, L2 empty]) and (s2, [L3 with 1 image]) give [L1, L3].
	 * Duplicates are not removed.
	 */
	public List<ImageLocation> getExtantImages(Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration> tuple4) {
		return ssiToImgLocs(tuple4)
				.stream()
				.map(Tuple2::_2)
				.flatMap(Collection::stream)
				.filter(im -> !im.getImages().isEmpty())
				.collect(Collectors.toList());
	}

	private Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> getSsiToImageLocs(Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration> tuple) {
		Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImageLocs =
				ssiToImageLocsReference == null ? null : ssiToImageLocsReference.get();
		// The cache is not keyed by the tuple: once filled, later calls get the first result
		// whatever tuple they pass, until the reference is cleared.
		if (ssiToImageLocs == null) {
			ssiToImageLocs = ssiToImgLocGenerator.apply(tuple);
			ssiToImageLocsReference = new SoftReference<>(ssiToImageLocs);
		}
		return ssiToImageLocs;

	}
}
