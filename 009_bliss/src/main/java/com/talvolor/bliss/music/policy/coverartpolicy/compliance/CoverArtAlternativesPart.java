/*
 * Represents an album whose cover art compliance cannot be determined, and offers alternative art
 * through one user response in the IRRELEVANT state. Like the manual-change part, it holds a
 * function producing installer-to-image-location pairs and caches that function's result behind a
 * transient SoftReference. getResponses returns a single holder whose supplier, when invoked, gets
 * the CoverArtPolicyContext from the broker and builds responses from the cached locations and the
 * context's lookup. Serialization keeps only the album and the function, and readResolve rebuilds
 * with the missing-art descriptor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.compliance;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.coverartpolicy.AbstractCoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtUtils;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.UserResponseCoverArtAssist;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import io.vavr.Tuple2;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Collection;

import scala.Tuple4;

/**
 * Represents the fact that there is no way to determine whether or not the current cover art on an album is compliant with
 * any policy or not.
 */
public class CoverArtAlternativesPart extends AbstractCoverArtCompliance implements ManualChangeCoverArtCompliance, Serializable {

	/**
	 * The album these alternatives are for; it is used in the description, in the tuple passed to
	 * the function, and in building responses.
	 */
	private final Album album;
	private Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImgLocFxn;
	/**
	 * Cleared on serialization and possibly by the garbage collector, and refilled on the next
	 * read.
	 */
	private transient SoftReference<Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImageLocsReference;

	public CoverArtAlternativesPart(Album album, Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImgLocsFxn) {
		// Public callers always get the missing-art descriptor; only this class chooses another
		// through the private constructor.
		this(album, ssiToImgLocsFxn, CoverArtPolicy.MISSING_DESCRIPTOR);
	}

	private CoverArtAlternativesPart(Album album, Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImgLocsFxn,
									 PolicyDescriptor policyDescriptionDescriptor) {
		// The description names the album and artist, while getSummary below stays constant.
		super(ComplianceState.IRRELEVANT, "Cover art alternatives for " + ModelUtils.getAlbumByArtistString(album), policyDescriptionDescriptor);
		this.album = album;
		this.ssiToImgLocFxn = ssiToImgLocsFxn;
	}

	private Object writeReplace() throws ObjectStreamException {
		return new CoverArtAlternativesPartSerialisationProxy(this);
	}

	@Override
	public Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImgLocs(Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration> tuple4) {
		return getSsiToImageLocs(tuple4);
	}

	/**
	 * Implements Serializable directly instead of extending the base part proxy, so only the album
	 * and the function are written; state and description are rebuilt by the constructor.
	 */
	private static final class CoverArtAlternativesPartSerialisationProxy implements Serializable {

		private final Album album;
		Function<Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration>, Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>>> ssiToImgLocsFxn;

		public CoverArtAlternativesPartSerialisationProxy(CoverArtAlternativesPart part) {
			this.album = part.album;
			this.ssiToImgLocsFxn = part.ssiToImgLocFxn;
		}

		private Object readResolve() throws ObjectStreamException {
			// The descriptor is fixed to the missing-art one on restore, matching the public
			// constructor.
			return new CoverArtAlternativesPart(album, ssiToImgLocsFxn, CoverArtPolicy.MISSING_DESCRIPTOR);
		}
	}

	@Override
	public String getSummary() {
		// The same text for every album; the album-specific wording is in the description passed
		// to the superclass.
		return "Cover art alternatives";
	}

	@Override
	public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {

		// One holder keyed by UserResponseCoverArtAssist's simple name; the supplier defers the
		// broker call until the holder asks for responses.
		return ImmutableList.of(
				ResponseHolders.of(UserResponseCoverArtAssist.class.getSimpleName(), () -> broker
						.returnFromContext(CoverArtPolicyContext.class, new Function<CoverArtPolicyContext, Iterable<Response>>() {
							@Override
							public Iterable<Response> apply(CoverArtPolicyContext ctx) {

								// Builds the tuple from the context's platform and configuration
								// with a NullActivityLog, so nothing is logged; once the cache is
								// filled, a later context's platform and configuration do not
								// change the locations.
								return CoverArtUtils.createResponsesFromCacheAndLookupAsIterable(getSsiToImageLocs(new Tuple4(album, NullActivityLog.INSTANCE, ctx.getPlatform(), ctx.getConfiguration())), album,
										ctx.getLookup(), 0.5, CoverArtPolicy.MISSING_DESCRIPTOR);
							}
						})));
	}


	/**
	 * Same lazy soft cache as in the manual-change part: the function runs only when the reference
	 * is null or cleared, and the cache ignores which tuple is passed.
	 */
	private Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> getSsiToImageLocs(Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration> tuple) {
		Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImageLocs = ssiToImageLocsReference == null ? null : ssiToImageLocsReference.get();
		if (ssiToImageLocs == null) {
			ssiToImageLocs = ssiToImgLocFxn.apply(tuple);
			ssiToImageLocsReference = new SoftReference<>(ssiToImageLocs);
		}
		return ssiToImageLocs;

	}
}
