/*
 * Supplies AlbumLoader implementations that provide an album's tag values, storage nodes, artists
 * and tracks from different sources. Two loaders share a base that derives tags, artists and
 * tracks from whatever storage nodes the subclass returns. One of them holds a fixed copy of the
 * nodes; the other derives its nodes from the tracks it holds. A third loader reads from
 * tagged-model data, and a singleton returns nothing. The serializable loaders use proxies:
 * writeReplace writes a proxy holding an immutable copy, readObject rejects direct instances, and
 * the proxy's readResolve rebuilds the loader.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.TrackFunctions;
import com.talvolor.bliss.music.conceptual.model.LazyLoadAlbum.AlbumLoader;
import com.talvolor.bliss.music.tagged.AlbumArtistDeductionStrategy;
import com.talvolor.bliss.music.tagged.TaggedAlbum;
import com.talvolor.bliss.music.tagged.TaggedArtist;
import com.talvolor.bliss.music.tagged.TaggedFunctions;
import com.talvolor.bliss.music.tagged.TaggedTrack;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.StorageNodes;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class AlbumLoaders {

  /**
   * Subclasses supply getStorageNodes and tracksChanged. Tags, artists and tracks are recomputed
   * from the nodes on every call rather than cached.
   */
  protected abstract static class AlbumLoaderFromStorageNodes implements AlbumLoader {

    @Override
    public Iterable<String> load(Tag tag) {
      // Collects the tag's values across all of this loader's storage nodes.
      return StorageNodes.getTagsFromSns(tag, getStorageNodes());
    }

    @Override
    public Iterable<? extends Artist> loadArtists() {
      // The deduction receives the album-artist values, the track-artist values, and the number of
      // storage nodes as the track count. With 12 nodes, for example, 12 is passed. Each deduced
      // name is mapped to an Artist lazily.
      return Iterables.transform(AlbumArtistDeductionStrategy.withAlbumArtists(load(CommonTags.ALBUM_ARTIST))
                     .withTrackArtists(Iterables.size(getStorageNodes()), load(CommonTags.ARTIST))
                     .deduce(),
          ArtistFunctions.FOR_STRING);
    }

    @Override
    public Iterable<? extends Track> loadTracks() {
      return Tracks.forStorageNodes(getStorageNodes());
    }
  }

  /**
   * An album loader built from a list of storage nodes, from which it determines the artists, tags and tracks.
   */
  private final static class AlbumLoaderFromProvidedStorageNodes extends AlbumLoaderFromStorageNodes implements Serializable {
    /**
     * An immutable copy is taken at construction, so later changes to the caller's iterable do not
     * reach the loader. ImmutableList.copyOf rejects null elements.
     */
    private final Iterable<? extends StorageNode> storageNodes;

    AlbumLoaderFromProvidedStorageNodes(final Iterable<? extends StorageNode> storageNodes) {
      this.storageNodes = ImmutableList.copyOf(storageNodes);
    }

    // serialisation proxies below
    private Object writeReplace() throws ObjectStreamException {
      // The proxy receives its own immutable copy of the nodes.
      return new AlbumLoaderFromProvidedStorageNodesSerialisationProxy(ImmutableList.copyOf(storageNodes));
    }

    /**
     * Direct deserialization always fails, so an instance can only come back through the proxy's
     * readResolve and therefore through the constructor.
     */
    private void readObject(final ObjectInputStream stream) throws InvalidObjectException {
      throw new InvalidObjectException(AlbumLoaderFromProvidedStorageNodesSerialisationProxy.class.getSimpleName() + " required");
    }

    static class AlbumLoaderFromProvidedStorageNodesSerialisationProxy implements Serializable {
      protected final Iterable<StorageNode> storageNodes;

      public AlbumLoaderFromProvidedStorageNodesSerialisationProxy(final Iterable<StorageNode> storageNodes) {
        this.storageNodes = storageNodes;
      }

      private Object readResolve() throws ObjectStreamException {
        // Going through the constructor copies the nodes again, keeping the same invariant as for
        // a normally built loader.
        return new AlbumLoaderFromProvidedStorageNodes(storageNodes);
      }
    }

    // serialisation proxies above

    @Override
    public Iterable<? extends StorageNode> getStorageNodes() {
      return storageNodes;
    }

    @Override
    public AlbumLoader tracksChanged(final Iterable<? extends Track> tracks) {
      // The new loader takes the storage nodes of the given tracks, concatenated in track order.
      // The constructor's copy materialises this lazy view immediately.
      return new AlbumLoaderFromProvidedStorageNodes(Iterables.concat(Iterables.transform(tracks,
          TrackFunctions.STORAGE_NODES)));
    }
  }

  public static AlbumLoader fromStorageNodes(final Iterable<? extends StorageNode> storageNodes) {
    return new AlbumLoaderFromProvidedStorageNodes(storageNodes);
  }

  /**
   * Uses the given tracks for determining anything that has to do with tracks and the rest from their contents.
   */
  public static AlbumLoader fromTracks(final Iterable<? extends Track> tracks) {
    return new AlbumLoaderFromTracks(tracks);
  }

  private static final class AlbumLoaderFromTracks extends AlbumLoaderFromStorageNodes implements Serializable {

    /**
     * Kept as given without copying. Storage nodes, tags and artists therefore reflect the tracks'
     * current nodes each time they are read.
     */
    private final Iterable<? extends Track> tracks;

    public AlbumLoaderFromTracks(final Iterable<? extends Track> tracks) {
      this.tracks = tracks;
    }

    // serialisation proxies below
    private Object writeReplace() throws ObjectStreamException {
      // Copying turns the tracks into a concrete list before serialization.
      return new AlbumLoaderFromTracksSerialisationProxy(ImmutableList.copyOf(tracks));
    }

    private void readObject(final ObjectInputStream stream) throws InvalidObjectException {
      throw new InvalidObjectException(AlbumLoaderFromTracksSerialisationProxy.class.getSimpleName() + " required");
    }

    private static final class AlbumLoaderFromTracksSerialisationProxy implements Serializable {
      private final Iterable<? extends Track> tracks;

      public AlbumLoaderFromTracksSerialisationProxy(final Iterable<? extends Track> tracks) {
        this.tracks = tracks;
      }

      private Object readResolve() throws ObjectStreamException {
        return new AlbumLoaderFromTracks(tracks);
      }
    }

    // serialisation proxies above

    @Override
    public Iterable<? extends Track> loadTracks() {
      // Returns the given tracks themselves rather than rebuilding tracks from storage nodes. Tags
      // and artists still come from the nodes.
      return tracks;
    }

    @Override
    public Iterable<StorageNode> getStorageNodes() {
      // A lazy concatenated view, so each iteration re-reads the nodes of every track.
      return Iterables.concat(Iterables.transform(tracks, TrackFunctions.STORAGE_NODES));
    }

    @Override
    public AlbumLoader tracksChanged(final Iterable<? extends Track> tracks) {
      return new AlbumLoaderFromTracks(tracks);
    }
  }

  public static AlbumLoader fromTagStore(TagStoreFacadeData<TaggedAlbum> tagStoreFacadeData) {
    return new TagStoreAlbumLoader(tagStoreFacadeData);
  }

  /**
   * Reads everything from the tagged album and tagged model held in the facade data. Unlike the
   * node-based loaders it is not Serializable.
   */
  private static final class TagStoreAlbumLoader implements AlbumLoader {
    private final TagStoreFacadeData<TaggedAlbum> tagStoreData;

    public TagStoreAlbumLoader(final TagStoreFacadeData<TaggedAlbum> tagStoreFacadeData) {
      this.tagStoreData = tagStoreFacadeData;
    }

    @Override
    public Iterable<String> load(final Tag tag) {
      // Only GENRE and YEAR are answered, with the tagged entries' names de-duplicated into a set.
      // Any other tag yields an empty list.
      if (tag.equals(CommonTags.GENRE)) {
        return ImmutableSet.copyOf(Collections2.transform(
                tagStoreData.getTaggedModel().getAlbumMapper().retrieveGenre(tagStoreData.getTagged()),
                TaggedFunctions.NAME));
      }
      if (tag.equals(CommonTags.YEAR)) {
        return ImmutableSet.copyOf(Collections2.transform(
                tagStoreData.getTaggedModel().getAlbumMapper().retrieveYear(tagStoreData.getTagged()),
                TaggedFunctions.NAME));
      }
      return ImmutableList.of();
    }

    @Override
    public Iterable<StorageNode> getStorageNodes() {
      // Builds a new list on each call by appending the storage nodes of every conceptual track.
      // Duplicates are kept.
      Collection<StorageNode> sns = Lists.newArrayList();
      for (TaggedTrack taggedTrack : tagStoreData.getTagged().getAllConceptualTracks()) {
        sns.addAll(taggedTrack.getStorageNodes());
      }
      return sns;
    }

    @Override
    public Iterable<? extends Artist> loadArtists() {
      // A null deduced artist gives an empty list; otherwise the result is a single facade over
      // the deduced artist.
      final TaggedArtist deduceArtist = tagStoreData.getTagged().deduceArtist();
      return deduceArtist != null ? ImmutableList.<Artist>of(new ArtistTagStoreFacade(tagStoreData.getTaggedModel(), deduceArtist)) : ImmutableList.<Artist>of();
    }

    @Override
    public Iterable<? extends Track> loadTracks() {
      // Every conceptual track is wrapped in a facade that shares the same tagged model, and a new
      // list is built per call.
      Collection<Track> tracks = Lists.newArrayList();
      for (TaggedTrack taggedTrack : tagStoreData.getTagged().getAllConceptualTracks()) {
        tracks.add(new TrackTagStoreFacade(tagStoreData.getTaggedModel(), taggedTrack));
      }
      return tracks;
    }

    @Override
    public AlbumLoader tracksChanged(final Iterable<? extends Track> tracks) {
      // Ignores the given tracks and returns this loader, so tracks keep coming from the tag
      // store.
      return this;
    }
  }

  /**
   * A stateless singleton with a private constructor. Every method returns an empty list, and
   * tracksChanged returns the same instance.
   */
  public static final class NullAlbumLoader implements AlbumLoader {

    public static final NullAlbumLoader INSTANCE = new NullAlbumLoader();

    private NullAlbumLoader() {
    }

    @Override
    public Iterable<String> load(final Tag tag) {
      return ImmutableList.of();
    }

    @Override
    public Iterable<? extends StorageNode> getStorageNodes() {
      return ImmutableList.of();
    }

    @Override
    public Iterable<? extends Artist> loadArtists() {
      return ImmutableList.of();
    }

    @Override
    public Iterable<? extends Track> loadTracks() {
      return ImmutableList.of();
    }

    @Override
    public AlbumLoader tracksChanged(final Iterable<? extends Track> tracks) {
      return this;
    }
  }
}
