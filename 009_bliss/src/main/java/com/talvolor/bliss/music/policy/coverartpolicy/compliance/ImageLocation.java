/*
 * Models where cover art lives: either embedded in a StorageNode's artwork list, or as image files
 * beside a target path that share its name as a prefix. Static factories on the interface build
 * eager variants, whose image set is fixed when built, and lazy variants, whose image set is
 * recomputed from the node or the disk. AbstractImageLocation holds the URI and image set and
 * bases equality on the URI alone. Two behaviour interfaces supply the install, set and remove
 * logic through default methods, one for embedded targets and one for file targets. Each concrete
 * class pairs a base class with one behaviour and supplies the node or path and a logger; most
 * outcomes are recorded in the CoverArtStorageStrategyResults passed in rather than thrown.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.compliance;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPreWork;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtStorageStrategyResults;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.bus.UnsupportedPropertyUpdateException;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtLocations;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtUtils;
import com.talvolor.bliss.policy.coverart.lookup.common.ImageInfos;
import com.talvolor.bliss.policy.coverart.lookup.common.ImmutableFrontCoverArtwork;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.ImageFormatRecogniser;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.collection.List;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.log4j.Logger;

/**
 * This represents an image store. Images may be embedded in a file or stored
 * adjacent to the audio file.
 *
 * A {@link CoverArtLocation} is a pointer to actual bits. It can be a url
 * describing a remote resource, or a file.
 *
 * The {@link StorageNode} is bliss' view of something that can store meta data.
 * Embedded locations install art through it.
 *
 * {@link ImageLocation}s can be embedded or just a file. If they are a file,
 * the bits are installed into separate files sharing a prefix, for example
 * Saturday Night Fever.Front.jpg.
 */
public interface ImageLocation {

    /**
     * Convenience so that we can pass in coverart as a set of
     * {@link CoverArtLocation}s.
     *
     * @param sn
     *            the storage node holding the embedded art
     * @param locationForSavedCoverArt
     *            the art already saved in the node
     */
    public static ImageLocation embedded(StorageNode sn, CoverArtLocation... locationForSavedCoverArt) {
        // Each CoverArtLocation becomes an ImageInfo without dimensions before reaching the
        // ImageInfo varargs overload; passing no locations gives an embedded location whose image
        // set is empty.
        return embedded(sn,
                List.of(locationForSavedCoverArt).map(ImageInfos::withoutDimensions).toJavaArray(ImageInfo[]::new));
    }

    public static ImageLocation embedded(StorageNode sn, ImageInfo... imageInfo) {
        // Copying into an ImmutableSet drops ImageInfos that are equal to one another;
        // AbstractImageLocation then copies the set once more.
        ImmutableSet<ImageInfo> imageInfos = ImmutableSet.copyOf(imageInfo);
        return embedded(sn, imageInfos);
    }

    public static ImageLocation embeddedNoArt(StorageNode sn) {
        // getImages returns an empty set here, but installArt, setArt and removeArt still act on
        // the node as usual.
        return embedded(sn, ImmutableSet.of());
    }

    /**
     * Convenience for simple instances supplied up front. For images that cost
     * a lot to look up, use {@link #lazyEmbedded(StorageNode)}.
     */
    public static ImageLocation embedded(StorageNode sn, Set<ImageInfo> imageInfos) {
        // The image set is fixed at construction, and the location URI is the node's identifier.
        return new EmbeddedImageLocation(sn, imageInfos);
    }

    /**
     * The given set is what getImages returns, whatever files actually exist on disk; the path's
     * URI becomes the location used for equality.
     */
    public static ImageLocation imageFile(Path file, Set<ImageInfo> collect) {
        return new ImageFileImageLocation(file, collect);
    }

    public static ImageLocation lazyEmbedded(StorageNode sn) {
        // The intersection cast keeps the lambda serializable, and API.unchecked rethrows checked
        // exceptions unchecked; the lambda runs again on every getImages call because
        // AbstractLazyImageLocation does not cache it.
        return new LazyEmbeddedImageLocation(sn, API.unchecked((CheckedFunction0<Set<ImageInfo>> & Serializable) () -> {
            // A null artwork list from the node gives an empty set; otherwise each Artwork is
            // converted through ImageInfos.fromArtwork and collected, so equal ImageInfos collapse
            // into one.
            Set<ImageInfo> ii = Optional.ofNullable(sn.getArtwork())
                    .map(a -> a.stream())
                    .map(s -> s.map(a -> ImageInfos.fromArtwork(a)))
                    .map(s -> s.collect(Collectors.toSet()))
                    .orElse(ImmutableSet.of());
            return ii;
        }));
    }

    public static ImageLocation lazyImageFile(Path file) {
        return new LazyImageFileLocation(file);
    }

    public boolean isEmbedded();

    public URI getLocation();

    public Set<ImageInfo> getImages();

    /**
     * An ImageLocation when installed has a last modified date. The date may
     * not reflect a reasonable installation time of art, or the original
     * provenance data. It is merely provided as a hint.
     */
    public Instant getLastModified() throws IOException;

    /**
     * Installs art, or stores the image in an appropriate backing store.
     *
     * @param strategyResults
     *            for communicating the state of things, and handling error
     *            conditions of installation.
     */
    public void installArt(CoverArtLocation source, CoverArtStorageStrategyResults strategyResults) throws IOException;

    /**
     * Adds or sets coverart to a target, depending on its type. If it's a file,
     * the image is installed as a file. If it's a tag, it will be made the
     * only image inside the tag, overwriting all existing art.
     */
    public void setArt(CoverArtLocation source, CoverArtStorageStrategyResults strategyResults) throws IOException;

    /**
     * Embedded variants remove the whole cover-art property from the node, while file variants
     * throw UnsupportedOperationException.
     */
    public void removeArt() throws IOException;

    /**
     * Base state for all four concrete locations: a URI plus an image set, both exposed as public
     * final fields, and Serializable so locations can be carried along with their suppliers.
     */
    static abstract class AbstractImageLocation implements ImageLocation, Serializable {
        public final URI location;
        public final Set<ImageInfo> images;

        public AbstractImageLocation(URI uri, Set<ImageInfo> ii) {
            this.location = uri;
            // The immutable copy means later changes to the caller's set do not show through
            // getImages; Guava's copyOf throws NullPointerException for a null set or a null
            // element.
            this.images = ImmutableSet.copyOf(ii);
        }

        @Override
        public Set<ImageInfo> getImages() {
            return this.images;
        }

        @Override
        public URI getLocation() {
            return this.location;
        }

        public int hashCode() {
            // Only the location is hashed, matching equals, so two locations with the same URI but
            // different image sets hash and compare the same.
            return Objects.hash(this.location);
        }

        @Override
        public boolean equals(Object obj) {
            // Class.cast throws for any object that is not an AbstractImageLocation, and Try turns
            // that into false; a null argument casts successfully but then fails inside map, which
            // also ends as false. An embedded and a file location with the same URI compare equal.
            return Try.of((CheckedFunction0<ImageLocation.AbstractImageLocation> & Serializable) () -> ImageLocation.AbstractImageLocation.class
                    .cast(obj)).map(other -> Objects.equals(this.location, other.location)).getOrElse(false);
        }

        public String toString() {
            // This version prints the eager image set; the lazy base overrides it so that printing
            // never runs the supplier.
            return MoreObjects.toStringHelper(this).add("of", this.location.toString()).add("with", this.images)
                    .toString();
        }
    }

    /**
     * Shared logic for art stored inside a node; implementors supply only the StorageNode and a
     * logger.
     */
    static interface AbstractEmbeddedImageLocationBehaviour extends ImageLocation {

        public abstract StorageNode getStorageNode();

        public abstract Logger getLog();

        @Override
        public default void installArt(CoverArtLocation source, CoverArtStorageStrategyResults results)
                throws IOException {
            // The format is read from the source itself; an IOException from that or from building
            // the Artwork reaches the caller, while store failures are recorded in results.
            storeArt(source, this.getStorageNode(), results, source.imageFormat());
        }

        public default void storeArt(CoverArtLocation url, StorageNode sn, CoverArtStorageStrategyResults results,
                ImageFormat imgFormat) throws IOException {
            try {
                // The new Artwork is built before the node's list is read, so a source that cannot
                // be read fails before the node is touched.
                Artwork artworkToStore = createArtwork(url, imgFormat);
                // A node that reports a null artwork list is treated as having none.
                java.util.List<Artwork> artworkList = Optional.ofNullable(sn.getArtwork()).orElse(ImmutableList.of());
                storeArt(artworkList, artworkToStore, sn, results);
                // Success is recorded only after setArtwork has returned without throwing.
                results.successfullyComplied(sn.getIdentifer());
            } catch (UnsupportedPropertyUpdateException e) {
                this.getLog().info(
                        "Failed to embed art because the tag for " + sn.getIdentifer() + " does not support it", e);
                // The update failure is recorded as an Id3v1TagDoesntSupportCoverArt failure
                // rather than rethrown.
                ifId3v1ThenProvideChangeableCompliancy(results, e, sn);
            } catch (StorageNodeStoreException e) {
                String errMsg = StorageNodeStoreException.class.getSimpleName() + " while trying to embed "
                        + url.toString() + " in " + sn.getIdentifer();
                this.getLog().error(errMsg, e);
                // The failure is tied to a File built from the node's identifier.
                failedToWriteToNode(results, sn, e);
            } catch (UnsupportedPropertyRetrievalException e) {
                // the backing mechanism for retrieving art doesn't work either,
                // eg id3v1 doesn't support art
                handleUnsupportedArtwork(url, sn, results, e);
            }
        }

        /**
         * If you get here, you want us to install art into a tag that doesn't
         * support art
         */
        public default void handleUnsupportedArtwork(CoverArtLocation url, StorageNode sn,
                CoverArtStorageStrategyResults results, UnsupportedPropertyRetrievalException e) {
            // Shared by storeArt and setArt for the case where the node cannot even list its
            // existing artwork; the failure is logged and recorded, not thrown.
            String errMsg = "Failed to read artwork list in " + sn.getIdentifer() + " before installing " + url;
            this.getLog().error(errMsg, e);
            failedToWriteToNode(results, sn, e);
        }

        public default void storeArt(java.util.List<Artwork> existingArtworkList, Artwork artworkToStore, StorageNode sn,
                CoverArtStorageStrategyResults results) throws StorageNodeStoreException, IOException {
            // The merged list replaces the node's whole artwork list in one setArtwork call, with
            // the new artwork first.
            java.util.List<Artwork> newArt = addArtworkToHeadAndRemoveSamePictureTypes(existingArtworkList, artworkToStore);
            sn.setArtwork(newArt);
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug("Stored " + newArt + " inside " + sn);
            }
        }

        /*
         * Inspects the image bits to find out whether the artwork holds a
         * recognisable image format.
         */
        public default com.google.common.base.Optional<ImageFormat> recogniseFormat(Artwork artwork) {
            // try-with-resources closes the stream, and a null stream, meaning no bits at all,
            // gives an absent format without any close call.
            try (InputStream is = artwork.openInputStream()) {
                if (is == null) {
                    return com.google.common.base.Optional.absent();
                }
                ImageFormat imageFormat = ImageFormatRecogniser.recognise(is);
                // UNKNOWN becomes absent, so callers see only formats that were actually
                // recognised.
                switch (imageFormat) {
                case UNKNOWN:
                    return com.google.common.base.Optional.absent();
                default:
                    return com.google.common.base.Optional.of(imageFormat);
                }
            } catch (IOException e) {
                this.getLog().info("Couldn't recognise format for " + CoverArtLocations.fromArtwork(artwork), e);
                // an absent format makes the caller drop the artwork
                return com.google.common.base.Optional.absent();
            }
        }

        /**
         * Example: existing [A type 3, B type 4 readable, C type 4 starting with four zero bytes]
         * with new artwork of type 3 drops A for its shared type and C for its zero bytes, giving
         * [new, B]. Each artwork's stream is opened twice, once here and once in recogniseFormat,
         * so openInputStream has to give a fresh stream on each call.
         */
        public default java.util.List<Artwork> addArtworkToHeadAndRemoveSamePictureTypes(java.util.List<Artwork> existingArtworkList,
                Artwork artworkToStore) {
            // existing artwork is kept only if it has a different picture type
            // and holds a readable, non-empty image
            java.util.List<Artwork> mutableCopy = Lists.newArrayList(existingArtworkList);
            // The caller's list is copied first, since it may be immutable, and an explicit
            // iterator lets entries be removed during the loop.
            for (Iterator<Artwork> iterator = mutableCopy.iterator(); iterator.hasNext();) {
                final Artwork existingArtwork = iterator.next();
                final int existingArtworkPictureType = existingArtwork.getPictureType();
                if (artworkToStore.getPictureType() != existingArtworkPictureType) {
                    if (recogniseFormat(existingArtwork).isPresent()) {
                        try (InputStream is = existingArtwork.openInputStream()) {
                            // check that the image has at least a few
                            // non-zero bytes
                            byte[] testBuffer = new byte[4];
                            final int expected = 4;
                            int readCount = 0;
                            if (is != null) {
                                // ByteStreams.read returns fewer than four only when the stream
                                // ends early; a null stream leaves the count at 0, so that artwork
                                // is dropped.
                                readCount = ByteStreams.read(is, testBuffer, 0, expected);
                            }
                            // Images shorter than four bytes are dropped.
                            if (readCount < expected) {
                                iterator.remove();
                            } else if (Arrays.equals(new byte[] { 0, 0, 0, 0 }, testBuffer)) {
                                // Four leading zero bytes are taken as an empty image and dropped.
                                iterator.remove();
                            }
                        } catch (IOException e) {
                            // When the check itself cannot read the image, the artwork is kept and
                            // only a warning is logged.
                            this.getLog().warn("Failed to read size of image at " + existingArtwork.getSource(), e);
                        }
                    } else {
                        // Artwork whose format cannot be recognised, or whose bits cannot be read
                        // for recognition, is dropped.
                        iterator.remove();
                    }
                } else {
                    // the same picture type is replaced by the new artwork
                    iterator.remove();
                }
            }
            // The new artwork always goes to index 0, even when nothing was kept.
            mutableCopy.add(0, artworkToStore);
            return mutableCopy;
        }

        public static Artwork createArtwork(CoverArtLocation cal, ImageFormat imgFormat) throws IOException {
            return ImmutableFrontCoverArtwork.fromCoverArtLocation(cal, imgFormat);
        }

        public static void failedToWriteToNode(CoverArtStorageStrategyResults results, StorageNode storageNode,
                Throwable t) {
            // new File(URI) accepts only absolute hierarchical file: URIs and otherwise throws
            // IllegalArgumentException, so the node identifier has to be of that form here.
            results.failedToComply(
                    new CoverArtStorageStrategyResults.CouldntWriteToFileCoverArtDownloadFailure(new File(storageNode.getIdentifer()), t));
        }

        public static void ifId3v1ThenProvideChangeableCompliancy(CoverArtStorageStrategyResults results,
                UnsupportedPropertyUpdateException e, StorageNode storageNode) {
            // Only the fixed Id3v1TagDoesntSupportCoverArt failure is recorded; the exception and
            // the node are not included in it.
            results.failedToComply(new CoverArtStorageStrategyResults.Id3v1TagDoesntSupportCoverArt());
        }

        @Override
        public default void removeArt() throws IOException {
            try {
                // The whole cover-art property goes, not just one picture type; store failures are
                // rethrown as IOException so callers handle a single exception type.
                getStorageNode().removeProperty(CommonTags.COVER_ART);
            } catch (StorageNodeStoreException e) {
                throw new IOException("Couldn't write to tag", e);
            }
        }

        @Override
        public default void setArt(CoverArtLocation source, CoverArtStorageStrategyResults results)
                throws IOException {
            try {
                // If the node cannot list its artwork, control jumps to handleUnsupportedArtwork
                // and nothing is written.
                java.util.List<Artwork> existingArtworkList = Optional.ofNullable(this.getStorageNode().getArtwork())
                        .orElse(ImmutableList.of());
                Artwork artworkToStore = createArtwork(source, source.imageFormat());
                java.util.List<Artwork> updatedArtwork = addArtworkToHeadAndRemoveSamePictureTypes(existingArtworkList,
                        artworkToStore);
                // The check runs on the merged list, so a front cover kept from the existing art
                // counts as well as the new one.
                boolean hasFrontCovers = Iterables.any(updatedArtwork, CoverArtUtils.IsFrontCoverPredicate.INSTANCE);
                try {
                    /*
                     * Keep a single artwork in the tag, preferring a front
                     * cover.
                     */
                    if (hasFrontCovers) {
                        // Iterables.find returns the first front cover. Example: merged [new back
                        // cover, old front cover] leaves only the old front cover in the tag, not
                        // the new artwork.
                        getStorageNode().setArtwork(
                                Collections.singletonList(Iterables.find(updatedArtwork, CoverArtUtils.IsFrontCoverPredicate.INSTANCE)));
                    } else if (existingArtworkList.isEmpty() == false) {
                        // fall back to the first artwork
                        getStorageNode().setArtwork(Collections.singletonList(updatedArtwork.iterator().next()));
                    } else {
                        // With no existing art and no front cover in the merged list, the new
                        // artwork is not written; only this warning is logged.
                        this.getLog()
                                .warn("Wanted to enforce one artwork in "
                                        + this.getStorageNode().getLibraryRelativePath().getPath()
                                        + " but there were none");
                    }
                } catch (StorageNodeStoreException e) {
                    // The message falls back to the exception's class name when it carries no
                    // message.
                    throw new IOException("Failed to store " + source + " inside tag " + getStorageNode()
                            + " (because " + Optional.ofNullable(e.getMessage())
                                    .orElseGet(() -> e.getClass().getSimpleName())
                            + ")", e);
                }
            } catch (UnsupportedPropertyRetrievalException e) {
                handleUnsupportedArtwork(source, getStorageNode(), results, e);
            }
        }

        @Override
        public default boolean isEmbedded() {
            return true;
        }

        @Override
        public default Instant getLastModified() throws IOException {
            // Embedded art takes the node's own modification time.
            return getStorageNode().getLastModified();
        }
    }

    /**
     * Eager embedded variant: the image set is fixed at construction, and equality follows the
     * node's identifier.
     */
    static class EmbeddedImageLocation extends AbstractImageLocation
            implements AbstractEmbeddedImageLocationBehaviour {
        private final static Logger LOG = Logger.getLogger(EmbeddedImageLocation.class);
        private final StorageNode sn;

        public EmbeddedImageLocation(StorageNode sn, Set<ImageInfo> ii) {
            super(sn.getIdentifer(), ii);
            this.sn = sn;
        }

        public StorageNode getStorageNode() {
            return this.sn;
        }

        @Override
        public Logger getLog() {
            return LOG;
        }
    }

    /**
     * File-based behaviour: getPath may name a file without an extension, and the extension
     * actually written is chosen from the source's image format.
     */
    static interface AbstractImageFileLocationBehaviour extends ImageLocation {

        public Logger getLog();

        /**
         * The filename to target for operations.
         */
        public Path getPath();

        /**
         * Works out how to save the image from its format, then does it.
         */
        @Override
        public default void installArt(CoverArtLocation source, CoverArtStorageStrategyResults strategyResults) {
            // The work to run is chosen first and then run; every outcome, failures included, goes
            // to strategyResults and nothing is thrown.
            BiConsumer<CoverArtLocation, CoverArtStorageStrategyResults> work = calculateWorkToSaveImage(
                    getPath().toFile(), source);
            work.accept(source, strategyResults);
        }

        /**
         * Work that writes nothing and always records a non-exceptional failure carrying the given
         * reason.
         */
        public static class CantWriteToFileWriteWork
                implements BiConsumer<CoverArtLocation, CoverArtStorageStrategyResults> {
            private final String reason;

            public CantWriteToFileWriteWork(String reason) {
                this.reason = reason;
            }

            @Override
            public void accept(CoverArtLocation url, CoverArtStorageStrategyResults results) {
                results.failedToComply(new CoverArtStorageStrategyResults.NotExceptionalCoverArtDownloadFailure(this.reason));
            }
        }

        public static class CantWriteBecauseSourceIsNotAnImage extends CantWriteToFileWriteWork {
            public CantWriteBecauseSourceIsNotAnImage(CoverArtLocation location) {
                super("The source image did not appear to be a supported image format (jpg, gif, bmp, png): "
                        + location.getIdentifier());
            }
        }

        public static class CantWriteBecauseCouldntReadSourceImage extends CantWriteToFileWriteWork {
            public CantWriteBecauseCouldntReadSourceImage(CoverArtLocation location) {
                super("The source image could not be read: " + location.getIdentifier());
            }
        }

        /**
         * Example: target /music/Cover and a JPG source with Cover.jpeg already beside it gives
         * work writing /music/Cover.jpeg; any format other than the four listed gives the
         * not-an-image work.
         */
        public default BiConsumer<CoverArtLocation, CoverArtStorageStrategyResults> calculateWorkToSaveImage(
                File ambiguousTargetCoverImageFile, CoverArtLocation location) {
            try {
                ImageFormat format = location.imageFormat();
                switch (format) {
                case BMP:
                    return createWriteToFileWork(ambiguousTargetCoverImageFile, "bmp");
                case JPG:
                    return createWriteToFileWork(ambiguousTargetCoverImageFile,
                            workOutJpgSuffix(ambiguousTargetCoverImageFile));
                case PNG:
                    return createWriteToFileWork(ambiguousTargetCoverImageFile, "png");
                case GIF:
                    return createWriteToFileWork(ambiguousTargetCoverImageFile, "gif");
                default:
                    return new CantWriteBecauseSourceIsNotAnImage(location);
                }
            } catch (IOException e) {
                // A source whose format cannot be read is reported through the returned work, not
                // thrown.
                return new CantWriteBecauseCouldntReadSourceImage(location);
            }
        }

        public static WriteToFileWork createWriteToFileWork(File ambiguousTargetCoverImageFile, String suffix) {
            // The suffix is appended only when the file name does not already end with it; see
            // addExtension.
            return new WriteToFileWork(addExtension(ambiguousTargetCoverImageFile, suffix));
        }

        public class WriteToFileWork implements BiConsumer<CoverArtLocation, CoverArtStorageStrategyResults> {
            private final static Logger LOG = Logger.getLogger(WriteToFileWork.class);
            private final File fileToWriteTo;
            private final CoverArtPreWork preWork;

            public WriteToFileWork(File fileToWriteTo) {
                // Without an explicit preWork, the no-op instance runs before writing.
                this(fileToWriteTo, CoverArtPreWork.NoopWork.INSTANCE);
            }

            public WriteToFileWork(File fileToWriteTo, CoverArtPreWork preWork) {
                this.fileToWriteTo = fileToWriteTo;
                this.preWork = preWork;
            }

            @Override
            public void accept(CoverArtLocation url, CoverArtStorageStrategyResults results) {
                // A source whose URI equals the target's counts as already installed, so nothing
                // is copied or deleted.
                if (url.getIdentifier().equals(fileToWriteTo.toURI())) { // already
                                                                         // in
                                                                         // place
                    results.successfullyComplied(fileToWriteTo.toURI());
                } else {
                    InputStream input = null;
                    try {
                        // The source is opened before preWork runs, so an unreadable source fails
                        // before any preparation of the target.
                        input = url.getInput();
                        preWork.preWriteToCoverArtLocation(CoverArtLocations.createQuietly(fileToWriteTo));
                        downloadToFile(input, fileToWriteTo);
                        // Sibling images are deleted only after the copy succeeds, so a failed
                        // copy leaves the existing art in place.
                        removeExtantFiles(fileToWriteTo);
                        results.successfullyComplied(fileToWriteTo.toURI());

                        LOG.debug(
                                "Successfully installed art from " + url.getIdentifier() + " to "
                                        + fileToWriteTo.getAbsolutePath());
                    } catch (IOException e) {
                        LOG.warn("Couldn't write " + url.toString() + " to " + fileToWriteTo.getAbsolutePath(), e);
                        results.failedToComply(new CoverArtStorageStrategyResults.CouldntWriteToFileCoverArtDownloadFailure(
                                fileToWriteTo, e));
                    } finally {
                        if (input != null) {
                            // Covers failures in getInput or preWork, where downloadToFile never
                            // ran to close the stream.
                            IOUtils.closeQuietly(input);
                        }
                    }
                }
            }

            /**
             * Deletes the other image files sharing the file's prefix but
             * with a different image extension.
             */
            private void removeExtantFiles(File exclusiveFile) {
                // Example: writing Cover.jpg deletes Cover.png and Cover.JPEG from the same
                // directory; any name starting with "Cover." and ending in another listed suffix
                // matches, so Cover.Back.png goes too. Subdirectories are not searched, and the
                // prefix match is case-sensitive while the suffix match is not.
                final String prefix = FilenameUtils.removeExtension(exclusiveFile.getName());
                final String extension = FilenameUtils.getExtension(exclusiveFile.getName());
                Collection<File> filesToDelete = FileUtils.listFiles(exclusiveFile.getParentFile(),
                        FileFilterUtils.andFileFilter(FileFilterUtils.prefixFileFilter(prefix + "."),
                                new SuffixFileFilter(getLowerCaseExclusiveSuffixes(extension), IOCase.INSENSITIVE)),
                        FalseFileFilter.INSTANCE);
                CollectionUtils.forAllDo(filesToDelete, new Closure() {
                    @Override
                    public void execute(Object obj) {
                        File toDel = (File) obj;
                        try {
                            Files.deleteIfExists(toDel.toPath());
                        } catch (IOException e) {
                            LOG.warn("Couldn't delete " + toDel.getAbsolutePath()
                                    + " - it may be erroneously reported as cover art later", e);
                        }
                    }
                });
            }

            /**
             * Example: "jpg" or "JPG" gives {jpeg, bmp, gif, png, tiff}; only the exact extension
             * is excluded, so writing .jpg still deletes a .jpeg sibling.
             */
            private String[] getLowerCaseExclusiveSuffixes(String extension) {
                return Iterables
                        .toArray(
                                Sets.filter(Sets.newHashSet("jpg", "jpeg", "bmp", "gif", "png", "tiff"), new Predicate<String>() {
                                    @Override
                                    public boolean apply(String suffix) {
                                        return !suffix.equalsIgnoreCase(extension);
                                    }
                                }), String.class);
            }

            private void downloadToFile(InputStream stream, File actualImageFilename) throws IOException {
                try {
                    actualImageFilename.mkdirs();
                    // REPLACE_EXISTING overwrites an earlier file at the target, and the finally
                    // block closes the source even when the copy fails.
                    Files.copy(stream, actualImageFilename.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    stream.close();
                }
            }
        }

        /**
         * Example: Cover with jpg gives Cover.jpg, and Cover.jpg stays as it is; the endsWith
         * check is case-sensitive, so Cover.JPG with jpg gives Cover.JPG.jpg. A null extension
         * returns the file unchanged.
         */
        public static File addExtension(File targetCoverImageFile, String extension) {
            return (null == extension) ? targetCoverImageFile
                    : targetCoverImageFile.getName().endsWith("." + extension) ? targetCoverImageFile
                            : new File(targetCoverImageFile.getAbsolutePath() + '.' + extension);
        }

        /**
         * An existing jpg or jpeg spelling, case included, is reused from the first candidate,
         * otherwise "jpg"; when several candidates exist, which comes first depends on the
         * directory listing order.
         */
        public static String workOutJpgSuffix(File ambiguousTargetCoverImageFile) {
            String suffix = null;
            Collection<File> candidateImageFiles = candidateImageFiles(ambiguousTargetCoverImageFile);
            if (!candidateImageFiles.isEmpty()) {
                File firstCandidateImageFile = candidateImageFiles.iterator().next();
                String ext = FilenameUtils.getExtension(firstCandidateImageFile.getAbsolutePath());
                suffix = (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) ? ext : "jpg";
            } else {
                suffix = "jpg";
            }
            return suffix;
        }

        /**
         * Example: Album.Front has the extension "Front", so it alone is returned whether or not
         * it exists; Cover with Cover.jpg and cover.PNG beside it returns both, since the prefix
         * "Cover." is matched case-insensitively. A parent that is not a directory gives an empty
         * collection.
         */
        public static Collection<File> candidateImageFiles(File file) {
            // a file with an extension
            if (!"".equals(FilenameUtils.getExtension(file.getName()))) {
                // in this case just work with it
                return ImmutableList.of(file);
            } else {
                File parentDir = file.getParentFile();
                Collection<File> filesWithSamePrefix = (parentDir.isDirectory() == false) ? Collections.emptySet()
                        : FileUtils.listFiles(parentDir,
                                new PrefixFileFilter(file.getName() + FilenameUtils.EXTENSION_SEPARATOR_STR,
                                        IOCase.INSENSITIVE),
                                FalseFileFilter.INSTANCE);
                return filesWithSamePrefix;
            }
        }

        public default void removeArt() throws IOException {
            throw new UnsupportedOperationException("not implemented");
        }

        public default void setArt(CoverArtLocation source, CoverArtStorageStrategyResults strategyResults)
                throws IOException {
            // For files, setArt does the same as installArt; no single-image rule is enforced,
            // though installing does delete siblings with other image extensions.
            installArt(source, strategyResults);
        }

        public default boolean isEmbedded() {
            return false;
        }

        public default Instant getLastModified() throws IOException {
            // Returns the newest modification time among the candidates. An IOException is thrown
            // when there are none. A candidate that does not exist reports 0, which gives the epoch.
            Collection<File> candidateFiles = candidateImageFiles(getPath().toFile());
            if (candidateFiles.isEmpty()) {
                throw new IOException("No image files found for " + getPath());
            }
            return Iterables.getLast(candidateFiles.stream()
                    .map(f -> f.lastModified())
                    .map(Instant::ofEpochMilli)
                    .sorted()
                    .collect(Collectors.toList()));
        }
    }

    /**
     * Eager file variant: images are fixed at construction, and the target path is recovered from
     * the stored URI.
     */
    static class ImageFileImageLocation extends ImageLocation.AbstractImageLocation
            implements AbstractImageFileLocationBehaviour {
        private final static Logger LOG = Logger.getLogger(ImageFileImageLocation.class);

        public ImageFileImageLocation(Path path, Set<ImageInfo> ii) {
            super(path.toUri(), ii);
        }

        @Override
        public Logger getLog() {
            return LOG;
        }

        @Override
        public Path getPath() {
            // Paths.get(URI) needs a filesystem provider for the URI's scheme; locations built
            // from a Path carry the file scheme.
            return Paths.get(getLocation());
        }
    }

    /**
     * An empty set is passed to the parent so the images field stays empty; getImages is
     * overridden to use the supplier, while equality and hashing still use only the URI.
     */
    static abstract class AbstractLazyImageLocation extends AbstractImageLocation {
        public final Supplier<Set<ImageInfo>> imageSupplier;

        public AbstractLazyImageLocation(URI uri, Supplier<Set<ImageInfo>> iiSupplier) {
            super(uri, ImmutableSet.of());
            this.imageSupplier = iiSupplier;
        }

        @Override
        public Set<ImageInfo> getImages() {
            // Recomputed on every call, so each call may read the node or the disk again.
            return imageSupplier.get();
        }

        public String toString() {
            // Prints a placeholder so that logging never runs the supplier.
            return MoreObjects.toStringHelper(this).add("of", this.location.toString()).add("with", "<lazy>")
                    .toString();
        }
    }

    public static class LazyEmbeddedImageLocation extends AbstractLazyImageLocation
            implements AbstractEmbeddedImageLocationBehaviour {

        private final static Logger LOG = Logger.getLogger(LazyEmbeddedImageLocation.class);
        private StorageNode sn;

        public LazyEmbeddedImageLocation(StorageNode sn, Supplier<Set<ImageInfo>> iiSupplier) {
            // The node's identifier becomes the location URI, as for the eager embedded variant.
            super(sn.getIdentifer(), iiSupplier);
            this.sn = sn;
        }

        @Override
        public StorageNode getStorageNode() {
            return this.sn;
        }

        @Override
        public Logger getLog() {
            return LOG;
        }
    }

    public static class LazyImageFileLocation extends AbstractLazyImageLocation
            implements AbstractImageFileLocationBehaviour {

        private final static Logger LOG = Logger.getLogger(LazyImageFileLocation.class);

        /**
         * Images are read lazily from the existing files matching the path.
         */
        public LazyImageFileLocation(final Path file) {
            // The supplier recomputes images from the candidate files on every call; IOExceptions
            // from reading an image are rethrown unchecked through API.unchecked.
            super(file.toUri(), API.unchecked((CheckedFunction0<Set<ImageInfo>> & Serializable) () -> {
                Collection<File> candidateFiles = AbstractImageFileLocationBehaviour.candidateImageFiles(file.toFile());
                ImmutableSet.Builder<ImageInfo> iiSetBuilder = ImmutableSet.builder();
                for (File unambiguousFile : candidateFiles) {
                    CoverArtLocation fileCal = CoverArtLocations.createQuietly(unambiguousFile);
                    // Candidates may not exist on disk, for example a path whose name has an
                    // extension is returned as its own only candidate, so missing files are
                    // skipped.
                    if (fileCal.exists()) {
                        Artwork artwork = ImmutableFrontCoverArtwork.fromCoverArtLocation(fileCal);
                        iiSetBuilder.add(ImageInfos.fromArtwork(artwork));
                    }
                }
                return iiSetBuilder.build();
            }));
        }

        @Override
        public Logger getLog() {
            return LOG;
        }

        @Override
        public Path getPath() {
            // The target path is rebuilt from the stored URI on each call.
            return Paths.get(getLocation());
        }

    }

}
