/*
 * Holds all track metadata in fields and never reads tags from the storage nodes itself, except in
 * getProperties for tags it has no field for. Each setter, and moveTo, returns a new instance
 * built through the private constructor with one field replaced, so an instance never changes
 * after construction. Serialization goes through a nested proxy: writeReplace hands the eight
 * values to it and its readResolve rebuilds the track through the same constructor. Equality and
 * hashing are delegated to Tracks.
 */
package com.talvolor.bliss.model.impl;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.ArtistFunctions;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.model.Tracks;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.lang.IntFunctions;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.vavr.CheckedFunction0;
import io.vavr.control.Try;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * An immutable implementation of a track
 */
public class ImmutableTrack implements Track, Serializable {

  /**
   * Absent values are Option.none() rather than null; the no-argument constructor starts every
   * Option empty and both collections empty.
   */
  private final Option<String> name;
  private final Collection<? extends StorageNode> sns;
  /**
   * The raw and parsed track numbers are independent: setRawTrackNumber fills only the first,
   * setTrackNumber only the second, and readers consult both.
   */
  private final Option<String> rawTrackNumber;
  private final Option<Integer> trackNumber;
  private final Option<String> rawMediaPosition;
  private final Option<Integer> mediaPosition;
  private final Collection<? extends Artist> trackArtists;
  private final long duration;

  /**
   * Starts a track with no name, no nodes, no numbers, no artists and duration 0; the setters are
   * then used to build it up.
   */
  public ImmutableTrack() {
    this(Option.none(), ImmutableList.of(), Option.none(), Option.none(), Option.none(), Option
        .none(), ImmutableList.of(), 0);
  }

  /**
   * Stores each argument as given; the setters, moveTo and the proxy's readResolve all create
   * instances through here.
   */
  private ImmutableTrack(
      Option<String> name,
      Collection<? extends StorageNode> storageNode,
      Option<String> rawTrackNumber,
      Option<Integer> trackNumber,
      Option<String> rawMediaPosition,
      Option<Integer> mediaPosition,
      Collection<? extends Artist> trackArtist,
      long duration) {
    this.name = name;
    this.sns = storageNode;
    this.rawTrackNumber = rawTrackNumber;
    this.trackNumber = trackNumber;
    this.rawMediaPosition = rawMediaPosition;
    this.mediaPosition = mediaPosition;
    this.trackArtists = trackArtist;
    this.duration = duration;
  }

  /**
   * Java serialization writes the proxy in place of this object, and readResolve on the proxy
   * turns it back into an ImmutableTrack with all eight values.
   */
  private Object writeReplace() throws ObjectStreamException {
    return new ImmutableTrackSerialisationProxy(getName(), getStorageNodes(), rawTrackNumber,
        trackNumber, rawMediaPosition, mediaPosition, trackArtists, duration);
  }

  @Override
  public Option<String> getName() {
    return name;
  }

  @Override
  public Collection<? extends StorageNode> getStorageNodes() {
    return sns;
  }

  @Override
  public Iterable<String> getProperties(Tag tag) {
    if (tag.equals(CommonTags.ARTIST)) {
      // Artists are answered from the stored list only, so an empty list gives an empty result
      // with no fallback to the nodes.
      return Iterables.transform(trackArtists, ArtistFunctions.NAME);
    }
    if (tag.equals(CommonTags.TRACK_NAME)) {
      // The name Option is returned as an Iterable of zero or one element, again without
      // consulting the nodes.
      return name;
    }
    if (tag.equals(CommonTags.TRACK_NUMBER)) {
      // The set number wins and is formatted, so 7 gives "7"; otherwise the raw string is used;
      // with neither set, control falls through to the node lookup below.
      if (trackNumber.populated()) {
        return Iterables.transform(trackNumber, IntFunctions.TO_STRING);
      } else if (rawTrackNumber.populated()) {
        return rawTrackNumber;
      }
    }
    // Any other tag is read from each storage node in order, dropping nodes that return null; with
    // no nodes the result is empty.
    return Iterables.filter(
        Iterables.transform(
            getStorageNodes(),
            StorageNodeFunctions.property(tag)),
        Predicates.notNull());
  }

  @Override
  public Option<Integer> getTrackNumber() throws IOException {
    // Integer.parseInt inside Try turns a NumberFormatException into an empty result: raw "7"
    // gives 7, while "7/12" gives none. The intersection cast makes the lambda serializable. This
    // parse runs even when trackNumber is set.
    Option<Integer> m = getRawTrackNumber()
        .map((s) -> Try.of((CheckedFunction0 & Serializable) () -> Integer.parseInt(s)))
        .flatMap((t) -> Options.forJavaOptional(t.toJavaOptional()));
    // The parsed raw value is only the argument to orElse on the stored trackNumber.
    return trackNumber.orElse(m);
  }

  @Override
  public Option<String> getRawTrackNumber() throws IOException {
    return rawTrackNumber;
  }

  @Override
  public Option<Integer> getMediaPosition() throws IOException {
    return mediaPosition;
  }

  @Override
  public Option<String> getRawMediaPosition() throws IOException {
    return rawMediaPosition;
  }

  @Override
  public Track moveTo(FileSystemAccess fileAccess, StorageNode storageNode) throws
      StorageNodeStoreException, IOException {
    // Returns a copy whose only storage node is the given one, with every other field carried over
    // unchanged.
    return new ImmutableTrack(name, ImmutableList.of(storageNode), rawTrackNumber, trackNumber,
        rawMediaPosition, mediaPosition, trackArtists, duration);
  }

  @Override
  public Collection<? extends Artist> getTrackArtist() throws IOException {
    return trackArtists;
  }

  @Override
  public boolean is(MusicFileFormat format) {
    // Returns false for every format, since this class keeps no format information.
    return false;
  }

  @Override
  public Option<Long> getCdOffset() {
    return Option.none();
  }

  @Override
  public ImmutableTrack setName(String name) {
    // Each setter returns a new instance with just that field replaced; the receiver stays as it
    // was.
    return new ImmutableTrack(Option.some(name), sns, rawTrackNumber, trackNumber, rawMediaPosition,
        mediaPosition, trackArtists, duration);
  }

  @Override
  public ImmutableTrack setRawTrackNumber(String rawTrackNumber) {
    return new ImmutableTrack(name, sns, Option.some(rawTrackNumber), trackNumber, rawMediaPosition,
        mediaPosition, trackArtists, duration);
  }

  @Override
  public ImmutableTrack setTrackNumber(int trackNumber) {
    return new ImmutableTrack(name, sns, rawTrackNumber, Option.some(trackNumber), rawMediaPosition,
        mediaPosition, trackArtists, duration);
  }

  @Override
  public Track setTrackArtists(Collection<Artist> trackArtist) {
    return new ImmutableTrack(name, sns, rawTrackNumber, trackNumber, rawMediaPosition,
        mediaPosition, trackArtist, duration);
  }

  public ImmutableTrack setStorageNode(StorageNode node) {
    return setStorageNodes(ImmutableList.of(node));
  }

  public ImmutableTrack setStorageNodes(Iterable<? extends StorageNode> nodes) {
    // ImmutableList.copyOf snapshots the nodes, so later changes to the passed Iterable don't show
    // through; it rejects null elements.
    return new ImmutableTrack(name, ImmutableList.copyOf(nodes), rawTrackNumber, trackNumber,
        rawMediaPosition, mediaPosition, trackArtists, duration);
  }

  @Override
  public ImmutableTrack setDuration(long duration) {
    return new ImmutableTrack(name, sns, rawTrackNumber, trackNumber, rawMediaPosition,
        mediaPosition, trackArtists, duration);
  }

  @Override
  public long getDuration() {
    return duration;
  }

  @Override
  public String toString() {
    // Only the name and nodes are printed, not numbers, artists or duration.
    return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("name", getName())
        .append("nodes", getStorageNodes()).toString();
  }

  @Override
  public boolean equals(Object obj) {
    // Both equals and hashCode go through Tracks, so an ImmutableTrack and a LazyLoadTrack are
    // compared by the same rules.
    return Tracks.equals(this, obj);
  }

  @Override
  public int hashCode() {
    return Tracks.hashCode(this);
  }

  /**
   * Carries the same eight values as plain fields; this is the object that actually appears in the
   * stream.
   */
  private static final class ImmutableTrackSerialisationProxy implements Serializable {

    private final Option<String> name;
    private final Collection<? extends StorageNode> sns;
    private final Option<String> rawTrackNumber;
    private final Option<Integer> trackNumber;
    private final Option<String> rawMediaPosition;
    private final Option<Integer> mediaPosition;
    private final Collection<? extends Artist> trackArtists;
    private final long duration;

    public ImmutableTrackSerialisationProxy(
        Option<String> name,
        Collection<? extends StorageNode> sns,
        Option<String> rawTrackNumber,
        Option<Integer> trackNumber,
        Option<String> rawMediaPosition,
        Option<Integer> mediaPosition,
        Collection<? extends Artist> trackArtists,
        long duration) {
      this.name = name;
      this.sns = sns;
      this.rawTrackNumber = rawTrackNumber;
      this.trackNumber = trackNumber;
      this.rawMediaPosition = rawMediaPosition;
      this.mediaPosition = mediaPosition;
      this.trackArtists = trackArtists;
      this.duration = duration;
    }

    private Object readResolve() throws ObjectStreamException {
      // Rebuilds through the private constructor, so the result is a full ImmutableTrack with the
      // deserialized collections stored as read.
      return new ImmutableTrack(name, sns, rawTrackNumber, trackNumber, rawMediaPosition,
          mediaPosition, trackArtists, duration);
    }
  }
}
