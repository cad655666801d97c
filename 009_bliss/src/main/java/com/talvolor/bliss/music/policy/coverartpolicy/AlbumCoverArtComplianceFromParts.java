/*
 * Holds the result of assessing one album's cover art: the assessment parts kept by
 * ComplianceFromParts, the constraints and size constraints used, a storage strategy installer,
 * and two sets of cover art locations, those that met the constraints and any found at all. An
 * instance is built either from an AlbumCoverArtAssessment, which stamps the current time, or
 * field by field with a given time. Java serialisation goes through a private proxy: writeReplace
 * copies the state into it, and readResolve rebuilds the compliance with the stored creation time.
 * changeArt wraps a user-supplied artwork URL in a UserResponseCoverArtAssist that uses the stored
 * installer and runs it at once.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.AbstractCompliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceFromParts;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessmentImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAlternativesPart;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupStrategy;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultUtils;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * Fields are never written directly by serialisation, because writeReplace puts the proxy below in
 * their place.
 */
public class AlbumCoverArtComplianceFromParts extends ComplianceFromParts implements AlbumCoverArtCompliance, Serializable {
	private static final Logger LOG = Logger.getLogger(AlbumCoverArtComplianceFromParts.class);

	private final Album album;
	/**
	 * The array given to the constructor is stored as is, so later changes to it show through here
	 * and in the proxy.
	 */
	private final CoverArtConstraints[] constraints;
	private final CoverArtSizeConstraints sizeConstraints;

	/**
	 * Passed into the UserResponseCoverArtAssist that changeArt builds, and carried through
	 * serialisation by the proxy.
	 */
	private final StorageStrategyInstaller installer;

	/**
	 * Both art Iterables are turned into new arrays on every getter call; after deserialisation
	 * they are ImmutableLists.
	 */
	private final Iterable<CoverArtLocation> compliantArt;
	private final Iterable<CoverArtLocation> anyArt;
	/**
	 * Same value as handed to the superclass; kept here so writeReplace can pass it to the proxy.
	 */
	private final long creationTime;

	/**
	 * Constraints, size constraints and installer are all read from the assessment, and the time
	 * stamp is taken now. The size constraints are cast to CoverArtSizeConstraints, so an
	 * assessment holding another type of size constraints throws ClassCastException here.
	 */
	public AlbumCoverArtComplianceFromParts(Album album,
			AlbumCoverArtAssessment assessment,
			Iterable<CoverArtLocation> compliantArt,
			Iterable<CoverArtLocation> anyArt,
			ComplianceAssessmentPart... complianceAssessmentParts) {
		
		this(album,
				System.currentTimeMillis(),
				AlbumCoverArtAssessmentImpl.getConstraintsAsArray(assessment),
				(CoverArtSizeConstraints)assessment.getSizeConstraints().getConstraints(),
				assessment.getStorageStrategyInstaller(),
				compliantArt,
				anyArt,
				complianceAssessmentParts);
	}
	/**
	 * Takes the creation time explicitly, so readResolve can keep the original time instead of
	 * resetting it.
	 */
	public AlbumCoverArtComplianceFromParts(Album album,
			long created,
			CoverArtConstraints[] constraints,
			CoverArtSizeConstraints sizeConstraints,
			StorageStrategyInstaller storageStrategyInstaller,
			Iterable<CoverArtLocation> compliantArt,
			Iterable<CoverArtLocation> anyArt,
			ComplianceAssessmentPart[] complianceAssessmentParts) {
		super(created, complianceAssessmentParts);
		this.album = album;
		this.constraints = constraints;
		this.sizeConstraints = sizeConstraints;
		this.installer = storageStrategyInstaller;
		this.compliantArt = compliantArt;
		this.anyArt = anyArt;
		this.creationTime = created;
	}
	/**
	 * Each call in the chain returns a new proxy with one more field set, starting from create().
	 * The art Iterables become arrays so the proxy holds arrays whatever Iterable type was passed
	 * in.
	 */
	private Object writeReplace() throws ObjectStreamException {
		// The responses(long) overload is the one that sets the proxy's creation time.
		return AlbumCoverArtComplianceFromPartsSerialisationProxy.create().parts(getParts()).responses(creationTime).album(album).constraints(constraints)
				.sizeConstraints(sizeConstraints)
				.installer(installer)
				.compliantArt(Iterables.toArray(compliantArt, CoverArtLocation.class))
				.anyArt(Iterables.toArray(anyArt, CoverArtLocation.class));
	}
	/**
	 * Every field is final and each setter-like method copies all fields into a new proxy, so in
	 * writeReplace the last value given for a field is the one kept.
	 */
	private static final class AlbumCoverArtComplianceFromPartsSerialisationProxy extends AbstractCompliance.AbstractComplianceSerializationProxy {
		private final Album album;
		private final Collection<? extends ComplianceAssessmentPart> parts;
		private final CoverArtConstraints[] constraints;
		private final CoverArtSizeConstraints sizeConstraints;
		private final Supplier<WebCoverArtLookupStrategy> lookupStrategy;
		private final StorageStrategyInstaller installer;
		private final CoverArtLocation[] compliantArt;
		private final CoverArtLocation[] anyArt;
		public AlbumCoverArtComplianceFromPartsSerialisationProxy(
				Album album,
				Collection<? extends ComplianceAssessmentPart> parts,
				long created,
				CoverArtConstraints[] constraints, CoverArtSizeConstraints sizeConstraints,
				StorageStrategyInstaller storageStrategyInstaller,
				Supplier<WebCoverArtLookupStrategy> webLookupStrategy,
				CoverArtLocation[] compliantArt,
				CoverArtLocation[] anyArt) {
			// The creation time is kept by the superclass and read back as the inherited created
			// field.
			super(created);
			this.album = album;
			this.parts = parts;
			this.constraints = constraints;
			this.sizeConstraints = sizeConstraints;
			this.installer = storageStrategyInstaller;
			this.lookupStrategy = webLookupStrategy;
			this.compliantArt = compliantArt;
			this.anyArt = anyArt;
		}
		/**
		 * Starts with empty art arrays and the null installer, so a proxy never given art still
		 * rebuilds with empty lists, since ImmutableList.copyOf would throw on a null array.
		 */
		public static AlbumCoverArtComplianceFromPartsSerialisationProxy create() {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(null, null, 0, null, null, NullStorageStrategyInstaller.INSTANCE, null, new CoverArtLocation[0], new CoverArtLocation[0]);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy compliantArt(CoverArtLocation[] compliantArt) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy anyArt(CoverArtLocation[] anyArt) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy responses(Collection<Response> responses) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy responses(long created) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy album(Album album) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy constraints(CoverArtConstraints[] constraints) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy sizeConstraints(CoverArtSizeConstraints sizeConstraints) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy installer(StorageStrategyInstaller installer) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		public AlbumCoverArtComplianceFromPartsSerialisationProxy parts(Collection<? extends ComplianceAssessmentPart> parts) {
			return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, lookupStrategy, compliantArt, anyArt);
		}
		/**
		 * Deserialisation returns the rebuilt compliance instead of the proxy; the art arrays are
		 * wrapped in ImmutableLists and the parts turned back into an array for the field-by-field
		 * constructor.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new AlbumCoverArtComplianceFromParts(album, created, constraints, sizeConstraints, installer,
					ImmutableList.copyOf(compliantArt),
					ImmutableList.copyOf(anyArt),
					parts.toArray(new ComplianceAssessmentPart[parts.size()]));
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " +
				ModelUtils.getAlbumByArtistString(getAlbum()) + " " +
				getState() + " parts: { " + getParts() + " } installer: " + installer;
	}

	/**
	 * Reads the album's own cover art, not anything held in compliantArt or anyArt.
	 */
	public URI getThumbnail() {
		return getAlbum().getCoverArt().getIdentifier();
	}
	protected Album getAlbum() {
		return album;
	}
	/**
	 * Collections2.filter gives a live view of getParts() that leaves out every
	 * CoverArtAlternativesPart, so later changes to the parts collection show through.
	 */
	protected Iterable<?> getPartsToReturnResponsesFor() {
		// We return all parts except alternative parts
		return Collections2.filter(getParts(), Predicates.not(Predicates.instanceOf(CoverArtAlternativesPart.class)));
	}
	public String getTitle() {
		return getAlbum().getName();
	}

	/**
	 * Lists lookup sources and fetches user-selectable cover art responses from one source using a
	 * given HTTP configuration.
	 */
	public static interface WebCoverArtLookupFuture {
		public Collection<String> getSources();
		public Iterable<UserResponseCoverArtAssist> getResponses(String source, HttpClientConfiguration config) throws WebCoverArtLookupException;
	}

	/**
	 * Stands in when no lookup can be made: no sources, and an empty result for any source without
	 * throwing.
	 */
	public static class NullWebCoverArtLookupFuture implements WebCoverArtLookupFuture {
		public static WebCoverArtLookupFuture INSTANCE = new NullWebCoverArtLookupFuture();
		private NullWebCoverArtLookupFuture() {}
		@Override
		public Collection<String> getSources() {
			return Collections.emptyList();
		}
		@Override
		public Iterable<UserResponseCoverArtAssist> getResponses(String source, HttpClientConfiguration config) throws WebCoverArtLookupException {
			return Collections.emptyList();
		}
	}
	@Override
	public void changeArt(URL artworkSourceLocation, Activity associatedActivity, Platform platform) {
		// The URL becomes image info with no dimensions, so no size check happens before the
		// assist runs; HTTP settings come from the platform.
		new UserResponseCoverArtAssist(
				CoverArtResultUtils.createImageInfoWithNoDimensions(artworkSourceLocation, HttpClientConfigurations.fromPlatform(platform)),
				1.0,
				installer).execute(associatedActivity, platform);
	}
	/**
	 * A new array each call, so callers may change it without changing this object.
	 */
	@Override
	public CoverArtLocation[] getCompliantCoverArt() {
		return Iterables.toArray(compliantArt, CoverArtLocation.class);
	}

	@Override
	public CoverArtLocation[] getAnyCoverArt() {
		return Iterables.toArray(anyArt, CoverArtLocation.class);
	}
}
