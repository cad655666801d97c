/*
 * Answers track metadata from overrides set through the setters, and otherwise reads it on each
 * call from the storage nodes, using only the first node for raw track and disc numbers and all
 * nodes for tags, artists and duration. Setters copy the track through initForClone and change one
 * override on the copy, so a returned track isn't altered later. moveTo moves every node to one
 * destination through FileSystemAccess, collects failures from listener callbacks, and either
 * throws IOException or returns a new track at the destination. Serialization swaps in a proxy
 * that stores absent overrides as null and replays the present ones through the setters on
 * reading.
 */
package com.talvolor.bliss.model.impl;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.ArtistFunctions;
import com.talvolor.bliss.model.DiscNumberArtifactParsers;
import com.talvolor.bliss.model.DiscNumberArtitactParser;
import com.talvolor.bliss.model.MusicTagUtils;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.model.Tracks;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.StorageNodes;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.talvolor.util.Tuple;
import com.talvolor.util.TupleFunctions;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.log4j.Logger;

/**
 * A {@link Track} whose metadata is read lazily from its {@link StorageNode}s unless it has been
 * set explicitly. Modifying methods return new copies, they don't modify in place.
 */
public class LazyLoadTrack implements Track, Serializable {

  private static final Logger LOG = Logger.getLogger(LazyLoadTrack.class);
  /**
   * Absent means "not overridden" for the number and artist fields; the name is never read from
   * the nodes, so absent there means no name.
   */
  private Optional<String> trackName;
  /**
   * Stored as given; the public constructors wrap arrays with ImmutableList.copyOf or pass an
   * empty list.
   */
  private final Collection<? extends StorageNode> storageNodes;
  private Optional<Integer> trackNumber = Optional.absent();
  private Optional<String> rawTrackNumber = Optional.absent();
  private Optional<Collection<Artist>> trackArtists = Optional.absent();

  /**
   * Creates a new {@link LazyLoadTrack} that isn't associated with any {@link StorageNode}s.
   *
   * @param name name of the Track, may be null
   */
  public LazyLoadTrack(String name) {
    this(name, Collections.<StorageNode>emptyList());
  }

  public LazyLoadTrack(String name, StorageNode... storageNodes) {
    this(name, ImmutableList.copyOf(storageNodes));
  }

  public LazyLoadTrack(Optional<String> optName, StorageNode... storageNodes) {
    this(optName, ImmutableList.copyOf(storageNodes));
  }

  /**
   * Creates a new {@link LazyLoadTrack} associated with the given {@link StorageNode}s.
   *
   * @param name name of the Track, may be null
   * @param storageNodes the nodes holding the track's data
   */
  public LazyLoadTrack(String name, Collection<? extends StorageNode> storageNodes) {
    this(Optional.fromNullable(name), storageNodes);
  }

  public LazyLoadTrack(Optional<String> optName, Collection<? extends StorageNode> storageNodes) {
    this.trackName = optName;
    this.storageNodes = storageNodes;
  }

  /**
   * Only the name, the raw track number, the number set with setTrackNumber and the artists are
   * written, with absent values written as null.
   */
  private Object writeReplace() throws ObjectStreamException {
    return new TrackImplSerialisationProxy(trackName.orNull(), storageNodes,
        rawTrackNumber.orNull(), trackNumber.orNull(), trackArtists.orNull());
  }

  @Override
  public Option<String> getName() {
    return Options.forGuava(trackName);
  }

  @Override
  public Collection<? extends StorageNode> getStorageNodes() {
    return storageNodes;
  }

  /**
   * returns a clone of the current track with specified new {@link StorageNode}s.
   * @see StorageNode
   * @param sn the new storage nodes
   * @return a new track with the same name in the given storage nodes
   */
  public LazyLoadTrack in(StorageNode... sn) {
    // The new track keeps only the name; raw number, track number and artist overrides aren't
    // carried over.
    return new LazyLoadTrack(trackName, Arrays.asList(sn));
  }

  @Override
  public boolean equals(Object obj) {
    return Tracks.equals(this, obj);
  }

  @Override
  public int hashCode() {
    return Tracks.hashCode(this);
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("name", getName())
        .append("nodes", getStorageNodes()).toString();
  }

  @Override
  public Option<Integer> getTrackNumber() throws IOException {
    // An explicitly set number wins; otherwise the raw string, overridden or read from the first
    // node, is parsed by MusicTagUtils.parseTrackNumber.
    if (trackNumber.isPresent()) {
      return Options.forGuava(trackNumber);
    } else {
      return parseRawProperty(getRawTrackNumber(), MusicTagUtils::parseTrackNumber);
    }
  }

  private Option<Integer> parseRawProperty(Option<String> rawProperty,
      Function<String, Option<Integer>> parser) {
    // Bridges to java.util.Optional so that both an absent raw value and a parser returning none
    // end up as an empty Option.
    return Options.forJavaOptional(
        rawProperty.toJava().flatMap(prop -> parser.apply(prop).toJava()));
  }

  @Override
  public Option<String> getRawTrackNumber() throws IOException {
    // Override first; the empty check is needed because getRawProperty reads the first node
    // unconditionally.
    if (rawTrackNumber.isPresent()) {
      return Options.forGuava(rawTrackNumber);
    } else if (storageNodes.isEmpty()) {
      return Option.none();
    } else {
      return getRawProperty(CommonTags.TRACK_NUMBER);
    }
  }

  private Option<String> getRawProperty(Tag tag) throws IOException {
    // Only the first node is read even when the track has several; callers must check for an empty
    // collection first, since next() on an empty iterator throws NoSuchElementException.
    StorageNode sn = getFirstStorageNode();
    try {
      String trackNumber = sn.getProperty(tag);
      // A null property from the node is reported as none, as is an unsupported one in the catch
      // below.
      return (null != trackNumber) ? Option.some(trackNumber) : Option.none();
    } catch (UnsupportedPropertyRetrievalException e) {
      // An unsupported property is logged at info level and treated as absent rather than passed
      // on.
      if (LOG.isInfoEnabled()) {
        LOG.info("Couldn't retrive tracknumber because it was unsupported in the underlying tag", e);
      }
      return Option.none();
    }
  }

  private StorageNode getFirstStorageNode() {
    return storageNodes.iterator().next();
  }

  /**
   * Every node of this track is sent to the same destination node, one move call per node, inside
   * this object's monitor.
   */
  @Override
  public synchronized Track moveTo(FileSystemAccess access, final StorageNode storageNode) throws
      StorageNodeStoreException, IOException {
    // These lists are filled by the listener callbacks; the checks after the loop read them once
    // all move calls have returned.
    final List<Tuple<StorageNode, Exception>> couldntMove = Lists.newArrayList();
    final List<Tuple<StorageNode, Exception>> copiedButNotDeleted = Lists.newArrayList();
    final List<Tuple<StorageNode, StorageNode>> alreadyExist = Lists.newArrayList();

    for (StorageNode currentNode : this.getStorageNodes()) {
      access.move(new FileSystemAccess.MovementListener() {
        @Override
        public void trackMoved(Tuple<StorageNode, StorageNode> tuple) {
        }

        @Override
        public void couldntMove(Tuple<StorageNode, StorageNode> tuple, Exception e) {
          couldntMove.add(Tuple.create(tuple.a(), e));
        }

        @Override
        public void copiedButNotDeleted(Tuple<StorageNode, StorageNode> tuple, Exception e) {
          copiedButNotDeleted.add(Tuple.create(tuple.a(), e));
        }

        @Override
        public void destinationExists(Tuple<StorageNode, StorageNode> tuple) {
          alreadyExist.add(tuple);
        }
      },
          Tuple.<StorageNode, StorageNode>create(currentNode, storageNode));
    }
    // A failed move takes precedence over one that copied but didn't delete; the message joins the
    // exceptions' messages with commas, for example "a,b" for two failures.
    if (!couldntMove.isEmpty()) {
      Iterable<String> errMsgs = Iterables.transform(couldntMove,
          new Function<Tuple<StorageNode, Exception>, String>() {
            @Override public String apply(Tuple<StorageNode, Exception> arg0) {
              return arg0.b().getMessage();
            }
          });
      throw new IOException(Joiner.on(",").join(errMsgs));
    } else if (!copiedButNotDeleted.isEmpty()) {
      // Lists, comma-separated, the file names of the source nodes that were copied but left in
      // place.
      throw new IOException(
          "Failed to remove " + Joiner.on(",").join(Iterables.transform(copiedButNotDeleted,
          Functions.compose(StorageNodeFunctions.GET_FILENAME, TupleFunctions.<StorageNode, Exception>A())))
              + " after creating the new file."
      );
    } else {
      // On success the new track holds only the destination node and the name; an absent name
      // becomes null, which the constructor turns back into absent, while number and artist
      // overrides are not carried.
      return new LazyLoadTrack(trackName.orNull(), Collections.singleton(storageNode));
    }
  }

  @Override
  public Collection<? extends Artist> getTrackArtist() throws IOException {
    // Explicitly set artists win; otherwise each ARTIST value from the nodes becomes an Artist via
    // FOR_STRING and the result is copied into an immutable list.
    if (trackArtists.isPresent()) {
      return trackArtists.get();
    } else {
      return ImmutableList.copyOf(
          Iterables.transform(getProperties(
              CommonTags.ARTIST),
              ArtistFunctions.FOR_STRING));
    }
  }

  @Override
  public boolean is(MusicFileFormat format) {
    // True only when every node has the format, and also true for a track with no nodes, since
    // Iterables.all holds on an empty collection.
    return Iterables.all(getStorageNodes(), StorageNodePredicates.isFormat(format));
  }

  @Override
  public Option<Long> getCdOffset() {
    return Option.none();
  }

  @Override
  public long getDuration() throws IOException {
    // Summed over all nodes on every call, so a track with no nodes has duration 0.
    Collection<? extends StorageNode> sns = getStorageNodes();
    long duration = 0;
    for (StorageNode storageNode : sns) {
      duration += storageNode.getDuration();
    }
    return duration;
  }

  @Override
  public Option<Integer> getMediaPosition() throws IOException {
    // There is no media position override, so the disc number is always parsed from the first
    // node's raw value with the tag parser.
    DiscNumberArtitactParser tagParser = DiscNumberArtifactParsers.tagParser();
    return parseRawProperty(getRawMediaPosition(), tagParser::getDiskNumber);
  }

  @Override
  public Option<String> getRawMediaPosition() throws IOException {
    // Guards getRawProperty, which would fail on an empty node collection.
    if (storageNodes.isEmpty()) {
      return Option.none();
    }
    return getRawProperty(CommonTags.DISC_NUMBER);
  }

  @Override
  public Track setName(String newName) {
    LazyLoadTrack newTrack = initForClone();
    // fromNullable lets a null name clear the name on the copy.
    newTrack.trackName = Optional.fromNullable(newName);
    return newTrack;
  }

  @Override
  public Track setRawTrackNumber(String rawTrackNumber) {
    LazyLoadTrack newTrack = initForClone();
    // Guava's Optional.of throws NullPointerException for null, so this and setTrackArtists reject
    // null.
    newTrack.rawTrackNumber = Optional.of(rawTrackNumber);
    return newTrack;
  }

  @Override
  public Track setTrackNumber(int trackNumber) {
    LazyLoadTrack newTrack = initForClone();
    newTrack.trackNumber = Optional.of(trackNumber);
    return newTrack;
  }

  @Override
  public Track setTrackArtists(Collection<Artist> trackArtist) {
    LazyLoadTrack newTrack = initForClone();
    newTrack.trackArtists = Optional.of(trackArtist);
    return newTrack;
  }

  /**
   * An absent name becomes "unknown" here, so any setter other than setName gives an unnamed track
   * the name "unknown".
   */
  private LazyLoadTrack initForClone() {
    LazyLoadTrack newTrack = new LazyLoadTrack(
        getName().getOrElse("unknown"),
        getStorageNodes());
    cloneMutable(newTrack);
    return newTrack;
  }

  private void cloneMutable(LazyLoadTrack newTrack) {
    // The name and nodes are set by the constructor; this copies the three override fields so the
    // setter then replaces just one.
    newTrack.rawTrackNumber = this.rawTrackNumber;
    newTrack.trackNumber = this.trackNumber;
    newTrack.trackArtists = this.trackArtists;
  }

  @Override
  public Iterable<String> getProperties(Tag tag) {
    // Always read from all nodes, ignoring the name and artist overrides.
    return StorageNodes.getTagsFromSns(tag, getStorageNodes());
  }

  @Override
  public Track setDuration(long duration) {
    // Duration is derived from the nodes, and this method throws for every call.
    throw new UnsupportedOperationException("Not implemented");
  }

  protected static final class TrackImplSerialisationProxy implements Serializable {

    /**
     * The value computed before trackNumber was added, so proxies stored without it still read.
     */
    private static final long serialVersionUID = 9166380289134876005L;
    /**
     * Each field is null where the track held an absent value.
     */
    private final String trackName;
    private final Collection<? extends StorageNode> storageNodes;
    private final String rawTrackNumber;
    private final Integer trackNumber;
    private final Collection<Artist> trackArtists;


    public TrackImplSerialisationProxy(String trackName,
        Collection<? extends StorageNode> collection,
        String rawTrackNumber,
        Integer trackNumber,
        Collection<Artist> trackArtists) {
      this.trackName = trackName;
      this.storageNodes = collection;
      this.rawTrackNumber = rawTrackNumber;
      this.trackNumber = trackNumber;
      this.trackArtists = trackArtists;
    }

    /**
     * Setters are applied only for non-null values, so unset fields stay lazily loaded. They go
     * through initForClone, so a null name with a raw number, track number or artists comes back
     * as "unknown".
     */
    private Object readResolve() throws ObjectStreamException {
      Track track = new LazyLoadTrack(trackName, storageNodes);
      if (rawTrackNumber != null) {
        track = track.setRawTrackNumber(rawTrackNumber);
      }
      if (trackNumber != null) {
        track = track.setTrackNumber(trackNumber);
      }
      if (trackArtists != null) {
        track = track.setTrackArtists(trackArtists);
      }
      // The cast holds because every setter returns an instance built by initForClone.
      return (LazyLoadTrack) track;
    }

  }
}
