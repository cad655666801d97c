/*
 * Represents a music track whose name and storage nodes are fixed when it is built, while its
 * track number, raw track number and artists are either explicit overrides or are read from the
 * nodes' tags each time they are asked for. The set methods never change the receiver; they build
 * a copy through initForClone and cloneMutable, so overrides pile up across chained calls.
 * Serialisation goes through a proxy via writeReplace and readResolve, which puts the overrides
 * back directly. moveTo moves every node to one destination and returns a new track on that
 * destination alone.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.CommonTags;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.talvolor.util.Tuple;
import com.talvolor.util.TupleFunctions;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * Resolves information about {@link #getStorageNodes() 1 or more storage nodes}, reading their tags only when a value
 * is requested and has not been set explicitly.
 * 
 */
public class LazyLoadTrack implements Track, Serializable {
  private final static Logger LOG = Logger.getLogger(LazyLoadTrack.class);
  private final Option<String> trackName;
  private final Collection<? extends StorageNode> storageNodes;
  /**
   * Absent means not overridden; when present it wins over both the raw number and the tags.
   */
  private Optional<Integer> trackNumber = Optional.absent();
  private Optional<String> rawTrackNumber = Optional.absent();
  /**
   * When present, getTrackArtist returns this collection as given instead of reading the ARTIST
   * tags.
   */
  private Optional<Collection<Artist>> trackArtists = Optional.absent();

  /**
   * 
   * Creates a Track without any storage nodes.
   * 
   * @param name
   */
  public LazyLoadTrack(final String name) {
    // With no nodes, getRawTrackNumber returns none and getTrackArtist returns an empty list.
    this(name, Collections.<StorageNode> emptyList());
  }

  public LazyLoadTrack(final String name,final StorageNode ... storageNodes){
    // The varargs are copied into an immutable list, whereas the Collection constructor keeps the
    // reference it is handed.
    this(name,ImmutableList.copyOf(storageNodes));
  }
  
  public LazyLoadTrack(final String name,
      final Collection<? extends StorageNode> storageNodes) {
    // A null name becomes none, so getName never returns null.
    trackName = name == null ? Option.<String> none() : Option.some(name);
    this.storageNodes = storageNodes;
  }
  
  /**
   * Serialises through a proxy holding the name, nodes, raw track number, the value given by
   * setTrackNumber and artists.
   */
  private Object writeReplace() throws ObjectStreamException
  {
      // An absent name is written as null, and readResolve turns it back into none through the
      // constructor.
      return new TrackImplSerialisationProxy((String) trackName.getOrElse((String) null), storageNodes, rawTrackNumber.orNull(), trackNumber.orNull(), trackArtists.orNull());
  }

  protected static final class TrackImplSerialisationProxy
      implements Serializable
  {
      /**
       * The value computed before trackNumber was added, so proxies stored without it still read.
       */
      private static final long serialVersionUID = -8443072956295689994L;
      private final String trackName;
      private final Collection<? extends StorageNode> storageNodes;
      private final String rawTrackNumber;
      private final Integer trackNumber;
      private final Collection<Artist> trackArtists;

      public TrackImplSerialisationProxy(String trackName, Collection<? extends StorageNode> storageNodes, String rawTrackNumber, Integer trackNumber, Collection<Artist> trackArtists)
      {
          this.trackName = trackName;
          this.storageNodes = storageNodes;
          this.rawTrackNumber = rawTrackNumber;
          this.trackNumber = trackNumber;
          this.trackArtists = trackArtists;
      }

      /**
       * The overrides are set directly on the new track, so a missing name stays missing.
       */
      private Object readResolve() throws ObjectStreamException
      {
          LazyLoadTrack lazyLoadTrack = new LazyLoadTrack(trackName, storageNodes);
          // A null field means that override was absent when the track was written.
          if (rawTrackNumber != null)
          {
              lazyLoadTrack.rawTrackNumber = Optional.of(rawTrackNumber);
          }
          if (trackNumber != null)
          {
              lazyLoadTrack.trackNumber = Optional.of(trackNumber);
          }
          if (trackArtists != null)
          {
              lazyLoadTrack.trackArtists = Optional.of(trackArtists);
          }
          return lazyLoadTrack;
      }
  }
  
  

  @Override
  public Option<String> getName() {
    return trackName;
  }

  @Override
  public Collection<? extends StorageNode> getStorageNodes() {
    return storageNodes;
  }

  public LazyLoadTrack in(final StorageNode ... sn) {
    // Only the name carries over; overrides set on this track are not copied, and the list is
    // backed by the given array.
    return new LazyLoadTrack((String) trackName.getOrElse((String) null),Arrays.asList(sn));
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof LazyLoadTrack == false) {
      return false;
    }
    final LazyLoadTrack compare = (LazyLoadTrack) obj;
    // Overrides such as track number and artists take no part, and nodes compare as sets, so nodes
    // [a, b, a] equal [b, a].
    return new EqualsBuilder().append(trackName, compare.trackName)
        .append(ImmutableSet.copyOf(this.storageNodes),
            ImmutableSet.copyOf(compare.storageNodes)).isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same name and node set that equals compares, so equal tracks get equal hashes.
    return new HashCodeBuilder().append(trackName)
        .append(ImmutableSet.copyOf(storageNodes)).toHashCode();
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(
        "name", getName()).append("nodes", getStorageNodes()).toString();
  }

  @Override
  public Option<Integer> getTrackNumber() throws IOException {
    // An explicit number wins even over a raw override: after setRawTrackNumber("7") then
    // setTrackNumber(3), this returns 3 without parsing.
    if (trackNumber.isPresent()){
      return Options.forGuava(trackNumber);
    }
    // The raw value may itself be an override or the first node's tag; only then is it parsed.
    final String raw = getRawTrackNumber().getOrElse((String) null);
    if (raw == null) {
      return Option.none();
    }
    return MusicTagUtils.parseTrackNumber(raw);
  }

  public Option<String> getRawTrackNumber() throws IOException {
    if (rawTrackNumber.isPresent()){
      return Options.forGuava(rawTrackNumber);
    }
    // This guard keeps getFirstStorageNode from calling next() on an empty iterator, which would
    // throw NoSuchElementException.
    if (storageNodes.isEmpty()) {
      return Option.none();
    }
    // Only the first node is read, so with two nodes the second one's tag is ignored; which node
    // is first follows the collection's iteration order.
    final StorageNode sn = getFirstStorageNode();
    try {
      final String trackNumber = sn.getProperty(CommonTags.TRACK_NUMBER);
      return trackNumber != null ? Option.some(trackNumber) : Option
          .<String> none();
    } catch (final UnsupportedPropertyRetrievalException e) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Couldn't retrive tracknumber because it was unsupported in the underlying tag", e);
      }
      return Option.<String> none();
    }
  }

  /**
   * Callers must ensure the node collection is not empty.
   */
  private StorageNode getFirstStorageNode() {
    return storageNodes.iterator().next();
  }

  

  @Override
  public synchronized Track moveTo(final FileSystemAccess access,
      final StorageNode storageNode) throws StorageNodeStoreException,
      IOException {
    // Failures are gathered per source node during the loop and reported only after every node has
    // been tried.
    final List<Tuple<StorageNode, Exception>> couldntMove = Lists.newArrayList();
    final List<Tuple<StorageNode, Exception>> copiedButNotDeleted = Lists.newArrayList();
    final List<Tuple<StorageNode, StorageNode>> alreadyExist = Lists.newArrayList();
    for (final StorageNode currentNode : getStorageNodes()) {
      // Each node is moved on its own call, all to the same destination node.
      access.move(new FileSystemAccess.MovementListener() {
        
        @Override
        public void trackMoved(Tuple<StorageNode, StorageNode> movements) {}
        
        @Override
        public void couldntMove(final Tuple<StorageNode, StorageNode> movements,
            final Exception e) {
          couldntMove.add(Tuple.create(movements.a, e));
        }
        
        @Override
        public void copiedButNotDeleted(
            final Tuple<StorageNode, StorageNode> movements, final Exception e) {
          copiedButNotDeleted.add(Tuple.create(movements.a, e));          
        }
        
        @Override
        public void destinationExists(Tuple<StorageNode, StorageNode> movements) {
          alreadyExist.add(movements);          
        }
      }, new Tuple<StorageNode, StorageNode>(currentNode, storageNode));
    }
    // Move failures take precedence: if any occurred, only their exception messages are joined
    // into the thrown message, and copied-but-not-deleted nodes go unreported.
    if (!couldntMove.isEmpty()) {
      final Iterable<String> errMsgs = Iterables.transform(couldntMove,
          new Function<Tuple<StorageNode, Exception>, String>() {
            @Override
            public String apply(final Tuple<StorageNode, Exception> arg0) {
              return arg0.b.getMessage();
            }
          });
      throw new IOException(Joiner.on(",").join(errMsgs));
    } else if (!copiedButNotDeleted.isEmpty()) {
      throw new IOException("Failed to remove "
          + Joiner.on(",").join(
              Iterables.transform(copiedButNotDeleted, Functions.compose(StorageNodeFunctions.GET_FILENAME, TupleFunctions.A()))
          )
          + " after creating the new file.");
    }
    // The new track holds only the destination and the name; overrides are not copied, and an
    // absent name stays absent.
    return new LazyLoadTrack((String)trackName.getOrElse((String)null), Collections.singleton(storageNode));
  }

  @Override
  public Collection<? extends Artist> getTrackArtist() throws IOException {
    if (trackArtists.isPresent()){
      return trackArtists.get();
    }
    // Artists come from every node, not just the first; copying into an ImmutableList evaluates
    // the lazy view once and keeps duplicates, so two nodes both tagged "X" give two artists.
    return ImmutableList.copyOf(Iterables.transform(getProperties(CommonTags.ARTIST), ArtistFunctions.FOR_STRING));
  }

  public boolean is(final MusicFileFormat format) {
    // Returns true for an empty node collection, since the check holds vacuously.
    return Iterables.all(getStorageNodes(), StorageNodePredicates.isFormat(format));
  }

  public Option<Long> getCdOffset() {
    return Option.none();
  }

  public long getDuration() {
    return 0;
  }

  /**
   * This track is left unchanged; the copy keeps any other overrides already set.
   */
  public Track setRawTrackNumber(final String rawTrackNumber) {
    final LazyLoadTrack newTrack = initForClone();
    newTrack.rawTrackNumber = Optional.of(rawTrackNumber);
    return newTrack;
  }

  public Track setTrackNumber(final int trackNumber) {
    final LazyLoadTrack newTrack = initForClone();
    newTrack.trackNumber = Optional.of(trackNumber);
    return newTrack;
  }

  public Track setTrackArtists(final Collection<Artist> trackArtist) {
    final LazyLoadTrack newTrack = initForClone();
    newTrack.trackArtists = Optional.of(trackArtist);
    return newTrack;
  }
  
  private LazyLoadTrack initForClone() {
    // An absent name becomes "unknown" in the copy.
    final LazyLoadTrack newTrack = new LazyLoadTrack(getName().getOrElse("unknown"), getStorageNodes());
    cloneMutable(newTrack);
    return newTrack;
  }

  /**
   * Copies references only; the Optionals are immutable, but an artists collection ends up shared
   * by both tracks.
   */
  private void cloneMutable(final LazyLoadTrack newTrack) {
    newTrack.rawTrackNumber = this.rawTrackNumber;
    newTrack.trackNumber = this.trackNumber;
    newTrack.trackArtists = this.trackArtists;
  }

  @Override
  public Iterable<String> getProperties(final Tag tag) {
    // The result is a live view, so the nodes are queried again on each iteration; nodes lacking
    // the tag give null and are dropped.
    return Collections2.filter(
        Collections2.transform(getStorageNodes(), StorageNodeFunctions.property(tag)),
        Predicates.notNull());
  }

  @Override
  public Track setDuration(final long duration) {
    throw new UnsupportedOperationException("Not implemented");
  }
}
