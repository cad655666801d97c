/*
 * Holds the outcome of assessing an album's cover art as a set of compliance parts. It also keeps
 * the installer that stores new art and two collections of art locations, compliant and any.
 * changeArt uses that installer to store art from a supplied URL, recording the work under a new
 * root compliance activity. Java serialisation goes through a private proxy: writeReplace copies
 * the state into an immutable proxy built by chained copy methods, and the proxy's readResolve
 * rebuilds a fresh instance holding immutable lists. WebCoverArtLookupFuture and its empty
 * null-object implementation describe per-source lookups of user-assist responses.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.AbstractCompliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.ComplianceFromParts;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessmentImpl;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.CoverArtAlternativesPart;
import com.talvolor.bliss.platform.activity.model.ActivityDaos;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityBuilder;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDao;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.util.BlissHttpClientConfigurations;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.bliss.policy.coverart.lookup.WebCoverArtLookupException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultUtils;
import com.google.common.base.Predicates;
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

public class AlbumCoverArtComplianceFromParts extends ComplianceFromParts<ComplianceAssessmentPart> implements AlbumCoverArtCompliance, Serializable {
  private static final Logger LOG = Logger.getLogger(AlbumCoverArtComplianceFromParts.class);

  private final Album album;
  
  /**
   * Installer taken from the assessment or restored by the proxy; changeArt hands it to
   * UserResponseCoverArtAssist so new art is stored through it.
   */
  private final StorageStrategyInstaller installer;

  /**
   * Kept as Iterables; the getters copy them into new arrays on each call, and after
   * deserialisation they are ImmutableList copies.
   */
  private final Iterable<CoverArtLocation> compliantArt, anyArt;

  /**
   * Convenience constructor that stamps the compliance with the current time and takes the
   * constraints, size constraints and installer from the assessment; the size constraints object
   * is cast to CoverArtSizeConstraints.
   */
  public AlbumCoverArtComplianceFromParts(Album album, AlbumCoverArtAssessment assessment, Iterable<CoverArtLocation> compliantArt, Iterable<CoverArtLocation> anyArt, ComplianceAssessmentPart... complianceAssessmentParts) {
    this(album, System.currentTimeMillis(), AlbumCoverArtAssessmentImpl.getConstraintsAsArray(assessment), (CoverArtSizeConstraints) assessment.getSizeConstraints().getConstraints(), assessment.getStorageStrategyInstaller(), compliantArt, anyArt, complianceAssessmentParts);
  }

  /**
   * Full constructor, also used by the proxy's readResolve; created is the timestamp handed to the
   * superclass together with the parts.
   */
  public AlbumCoverArtComplianceFromParts(Album album, long created, CoverArtConstraints[] constraints, CoverArtSizeConstraints sizeConstraints, StorageStrategyInstaller installer, Iterable<CoverArtLocation> compliantArt, Iterable<CoverArtLocation> anyArt, ComplianceAssessmentPart[] complianceAssessmentParts) {
    super(created, complianceAssessmentParts);
    this.album = album;
    this.installer = installer;
    this.compliantArt = compliantArt;
    this.anyArt = anyArt;
  }
  
  /**
   * Serialisation hook: the stream receives the proxy instead of this object. Starting from
   * create()'s defaults, each chained call returns a new proxy with one field replaced, ending
   * with both art collections copied into arrays.
   */
  private Object writeReplace() throws ObjectStreamException {
    return AlbumCoverArtComplianceFromPartsSerialisationProxy.create().parts(getParts()).responses(getTimestamp().getTime()).album(album).installer(installer).compliantArt(Iterables.toArray(compliantArt, CoverArtLocation.class)).anyArt(Iterables.toArray(anyArt, CoverArtLocation.class));
  }

  /**
   * Immutable snapshot written in place of the compliance; every field is final and each
   * setter-like method returns a new proxy rather than changing this one.
   */
  private static final class AlbumCoverArtComplianceFromPartsSerialisationProxy extends AbstractCompliance.AbstractComplianceSerializationProxy {
    private final Collection<? extends ComplianceAssessmentPart> parts;
    
    private final Album album;
    
    private final CoverArtConstraints[] constraints;
    
    private final CoverArtSizeConstraints sizeConstraints;
    
    private final StorageStrategyInstaller installer;
    
    private final CoverArtLocation[] compliantArt, anyArt;
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy(Album album, Collection<? extends ComplianceAssessmentPart> parts, long created, CoverArtConstraints[] constraints, CoverArtSizeConstraints sizeConstraints, StorageStrategyInstaller storageStrategyInstaller, CoverArtLocation[] compliantArt, CoverArtLocation[] anyArt) {
      super(created);
      this.album = album;
      this.parts = parts;
      this.constraints = constraints;
      this.sizeConstraints = sizeConstraints;
      this.installer = storageStrategyInstaller;
      this.compliantArt = compliantArt;
      this.anyArt = anyArt;
    }
        
    /**
     * Starting point for the chain: null album and parts, created 0, the null installer and empty
     * art arrays. readResolve turns parts into an array, so parts must be set before the proxy is
     * read back.
     */
    public static AlbumCoverArtComplianceFromPartsSerialisationProxy create() {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(null, null, 0, null, null, NullStorageStrategyInstaller.INSTANCE, new CoverArtLocation[0], new CoverArtLocation[0]);
    }
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy compliantArt(CoverArtLocation[] compliantArt) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy anyArt(CoverArtLocation[] anyArt) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy responses(Collection<Response> responses) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }
    
    /**
     * Despite its name, this sets only the creation timestamp; writeReplace passes the
     * compliance's timestamp in milliseconds here.
     */
    public AlbumCoverArtComplianceFromPartsSerialisationProxy responses(long created) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy album(Album album) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy constraints(CoverArtConstraints[] constraints) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy sizeConstraints(CoverArtSizeConstraints sizeConstraints) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy installer(StorageStrategyInstaller installer) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }
    
    public AlbumCoverArtComplianceFromPartsSerialisationProxy parts(Collection<? extends ComplianceAssessmentPart> parts) {
      return new AlbumCoverArtComplianceFromPartsSerialisationProxy(album, parts, created, constraints, sizeConstraints, installer, compliantArt, anyArt);
    }

    /**
     * Runs on deserialisation and returns a new compliance in place of the proxy; the art arrays
     * become ImmutableList copies and the parts collection becomes an array sized to it.
     */
    private Object readResolve() throws ObjectStreamException {
      return new AlbumCoverArtComplianceFromParts(album, created, constraints, sizeConstraints, installer, ImmutableList.<CoverArtLocation>copyOf(compliantArt), ImmutableList.<CoverArtLocation>copyOf(anyArt), parts.toArray(new ComplianceAssessmentPart[parts.size()]));
    }
  }

  
  @Override
  public String toString() {
    // Summary for logs: class name, album-by-artist string, state, the parts and the installer's
    // own toString.
    return getClass().getSimpleName() + ": " + ModelUtils.getAlbumByArtistString(getAlbum()) + " " + getState() + " parts: { " + getParts() + " } installer: " + installer;
  }

  /**
   * Returns the identifier URI of the album's current cover art, not one of the stored art
   * locations.
   */
  public URI getThumbnail() {
    return getAlbum().getCoverArt().getIdentifier();
  }

  protected Album getAlbum() {
    return album;
  }

  /**
   * Cover art alternatives parts don't return responses of their own.
   */
  protected Iterable<ComplianceAssessmentPart> getPartsToReturnResponsesFor() {
    // Collections2.filter returns a live view, so changes to the collection returned by getParts
    // show through, and the view's size is found by iterating it.
    return Collections2.filter(getParts(), Predicates.not(Predicates.instanceOf(CoverArtAlternativesPart.class)));
  }
  

  public String getTitle() {
    return getAlbum().getName();
  }
  
  /**
   * Lookup of cover art by source: getSources lists source names, and getResponses fetches the
   * user-assist responses for one of them with the given HTTP settings and may throw
   * WebCoverArtLookupException.
   */
  public static interface WebCoverArtLookupFuture {
    public Collection<String> getSources();

    public Iterable<UserResponseCoverArtAssist> getResponses(String source, HttpClientConfiguration httpClientConfiguration) throws WebCoverArtLookupException;
  }

  /**
   * Null object for when no lookup is wanted: it reports no sources and returns an empty list for
   * any source, without throwing.
   */
  public static class NullWebCoverArtLookupFuture implements WebCoverArtLookupFuture {
    public static WebCoverArtLookupFuture INSTANCE = new NullWebCoverArtLookupFuture();

    private NullWebCoverArtLookupFuture() {
      // provoke use of instance
    }
    
    @Override
    public Collection<String> getSources() {
      return Collections.emptyList();
    }

    @Override
    public Iterable<UserResponseCoverArtAssist> getResponses(String sourceName, HttpClientConfiguration httpConfig) throws WebCoverArtLookupException {
      return Collections.emptyList();
    }

  }

  /**
   * Stores art from the given URL through this compliance's installer. The image info is built
   * without dimensions, using HTTP settings derived from the platform, then wrapped in a
   * UserResponseCoverArtAssist with the value 1.0 and executed against the new activity log.
   */
  @Override
  public Execution changeArt(URL url, ComplianceActivityBuilder<? extends ComplianceActivity> activityBuilder, Platform platform) {
    // Creates a root activity on the platform client's activity stream from the caller's builder;
    // its activity log receives the record of this change.
    ComplianceActivityDao <? extends ComplianceActivity> activityDao = ActivityDaos.createRootComplianceActivity(platform.getClient().getActivityStream(), activityBuilder);

    // TODO default height/width should be read from the digest of the relevant constraint.
    return new UserResponseCoverArtAssist(CoverArtResultUtils.createImageInfoWithNoDimensions(url, BlissHttpClientConfigurations.fromPlatform(platform)), 1.0, installer).execute(activityDao.newActivityLog(), platform);
  }


  @Override
  public CoverArtLocation[] getCompliantCoverArt() {
    // Iterables.toArray builds a new array on every call, so callers may change it without
    // affecting this compliance.
    return Iterables.toArray(compliantArt, CoverArtLocation.class);
  }

  @Override
  public CoverArtLocation[] getAnyCoverArt() {
    // Same copying as getCompliantCoverArt, applied to the anyArt collection.
    return Iterables.toArray(anyArt, CoverArtLocation.class);
  }
  
}
