/*
 * Opens cover-art images to learn their pixel dimensions or format, or whether they decode at all,
 * and picks artwork and constraints out of collections. Results go to a caller-given function and
 * failures to an error function. The artwork entry points first refuse files larger than a limit
 * derived from the maximum heap, then open streams through ListOfStreamsSupplier, which buffers
 * each stream and closes them all when the call ends. Dimension reading tries an ImageIO reader's
 * reported size first, and rewinds or reopens the stream to decode the whole image only when that
 * fails. IOExceptions raised inside suppliers travel as RuntimeIOException and are unwrapped back
 * to the cause at the entry point.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.CoverArtException;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtConstraints;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.talvolor.google.base.Suppliers2;
import com.talvolor.lang.RuntimeIOException;
import com.talvolor.util.ImageFormat;
import com.talvolor.util.ImageFormatRecogniser;
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.talvolor.util.Tuple;
import com.google.common.base.Enums;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class CoverArtUtils {

    // About 1.56% of the maximum heap, in MB
    public static final int MAX_IMAGE_SIZE_MB = (int)
            Math.round(Runtime.getRuntime().maxMemory() / 1000000 * 0.0156);
    private static final String MAX_IMAGE_SIZE_MESSAGE =
            "Image is larger than " + MAX_IMAGE_SIZE_MB + "MB so will not open";

    /**
     * Matches artwork whose picture type is exactly 3. INSTANCE is the shared copy that
     * frontCoverOrFirstArtwork uses.
     */
    public static class IsFrontCoverPredicate implements Predicate<Artwork> {
        public static Predicate<Artwork> INSTANCE = new IsFrontCoverPredicate();

        @Override
        public boolean apply(Artwork input) {
            return ( input.getPictureType() == 3 );
        }
    }

    private static final Logger LOG = Logger.getLogger(CoverArtUtils.class);

    /**
     * When the current thread's interrupt flag is set, returns an unknown compliance marked
     * COMPLETED; otherwise returns null. A caller can therefore return early on any non-null
     * result. isInterrupted leaves the flag set.
     */
    static Compliance nonNullComplianceIfInterrupted(Album album) {
        if (Thread.currentThread().isInterrupted()) {
            LOG.info(
                    "Thread " + Thread.currentThread().getName() + " interrupted, returning unknown compliancy "
            );
            return ComplianceFactory.unknown(album, ComplianceProgress.COMPLETED);
        }
        return null;
    }

    /**
     * Refuses artwork over the size limit through errorFunction before opening anything, then
     * decodes through the private overload. IOExceptions from opening the location are tunnelled
     * through the supplier as RuntimeIOException and rethrown here as the original cause. Every
     * stream the supplier opened is closed afterwards.
     */
    public static <T> T openImage(
            final Artwork existingArt,
            Function<Throwable, T> errorFunction,
            Function<Tuple<BufferedImage, InputStream>, T> function) throws IOException {
        try {
            if (overMaximumImageSize(existingArt)) {
                return errorFunction.apply(new Exception(MAX_IMAGE_SIZE_MESSAGE));
            }
        } catch (CoverArtException e1) {
            throw new IOException("Couldn't open " + existingArt.getSource() + " to check its size", e1);
        }
        ListOfStreamsSupplier los = new ListOfStreamsSupplier(
                new Supplier<InputStream>() {
                    @Override
                    public InputStream get() {
                        try {
                            return existingArt.getCoverArtLocation().getInput();
                        } catch (IOException e) {
                            throw new RuntimeIOException(e);
                        }
                    }
                });
        try {
            return openImage(los, errorFunction, function);
        } catch (RuntimeIOException e) {
            throw e.getCause();
        } finally {
            los.closeStreams();
        }
    }

    /**
     * Takes one stream from the supplier and decodes it with ImageIO. On success the image and the
     * stream go to function; any throwable, or a null image when no reader fits, goes to
     * errorFunction. The stream is closed when this returns, so function must finish with it
     * inside apply.
     */
    private static <T> T openImage(Supplier<InputStream> isSupplier,
                                   Function<Throwable, T> errorFunction,
                                   Function<Tuple<BufferedImage, InputStream>, T> function) throws IOException {
        BufferedImage img = null;
        InputStream is = isSupplier.get();
        try {
            try {
                img = readImageWithJava2d(is);
            } catch (CMMException e) {
                LOG.warn("Failed to read with Java2D api, using JAI instead", e);
                if (!is.markSupported()) {
                    LOG.warn("Couldn't reset InputStream to read with JAI.");
                    return errorFunction.apply(e);
                }
            } catch (Throwable t) {
                return errorFunction.apply(t);
            }
            if (null != img) {
                return function.apply(new Tuple<BufferedImage, InputStream>(img, is));
            } else {
                return errorFunction.apply(new Exception("Couldn't read image"));
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static boolean overMaximumImageSize(Artwork existingArt) throws CoverArtException {
        // Compares the byte size with MAX_IMAGE_SIZE_MB mebibytes. MAX_IMAGE_SIZE_MB is the max
        // heap in whole megabytes times 0.0156, rounded: a heap of 2,000,000,000 bytes gives 2000
        // * 0.0156 = 31.2, so 31, and images over 32,505,856 bytes are refused. The null argument
        // reaches getSizeBytes as its HTTP configuration.
        return (existingArt.getSizeBytes(null)) > (1024 * 1024 * MAX_IMAGE_SIZE_MB);
    }

    /**
     * A null stream gives none. Otherwise the stream is wrapped for ImageIO, the first reader that
     * recognises it is taken and asked for the width and height of image 0, and the reader is
     * disposed afterwards. None means no reader recognised the data.
     */
    public static Option<CoverArtDimension> dimensionsOf(
            InputStream is) throws IOException {
        if (is == null) {
            return Option.none();
        }
        ImageInputStream in = ImageIO.createImageInputStream(is);

        try {
            return read(in).map(
                    new Option.Function<ImageReader, CoverArtDimension>() {
                        @Override
                        public CoverArtDimension run(ImageReader reader) {
                            try {
                                return new CoverArtDimension(
                                        reader.getWidth(0),
                                        reader.getHeight(0));
                            } catch (IOException e) {
                                // Option.Function.run cannot throw IOException, so it is tunnelled
                                // out and unwrapped by the catch below.
                                throw new RuntimeIOException(e);
                            } finally {
                                reader.dispose();
                            }
                        }
                    });
        } catch (CMMException e) {
            // A colour-management failure becomes an IOException, which lets openImageDimension
            // take its full-decode fallback.
            throw new IOException("Couldn't open image with native CMM", e);
        } catch (RuntimeIOException e) {
            throw e.getCause();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * A null stream gives absent, and an UNKNOWN result from the recogniser also maps to absent.
     * The given stream is closed before returning, so the caller cannot reuse it.
     */
    public static Optional<ImageFormat> formatFor(InputStream is) throws IOException {
        if (is == null) {
            return Optional.absent();
        }
        try {
            ImageFormat format = ImageFormatRecogniser.recognise(is);

            switch (format) {
                case UNKNOWN:
                    return Optional.absent();
                default:
                    return Optional.of(format);
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Returns the first ImageIO reader for the stream with its input already set, or none. The
     * caller owns the reader and must dispose it.
     */
    private static Option<ImageReader> read(ImageInputStream in) throws IOException {
        Iterator readers = ImageIO.getImageReaders(in);

        if (readers.hasNext()) {
            ImageReader reader = (ImageReader) readers.next();

            reader.setInput(in);
            return Option.some(reader);

        } else {
            return Option.none();
        }
    }

    /**
     * Applies the same size guard as openImage, then reads the artwork's dimensions.
     */
    public static <T> T openImageDimensionCheckSize(
            Artwork existingArt,
            Function<Throwable, T> couldntReadFunction,
            Function<CoverArtDimension, T> function) throws IOException {
        try {
            if (overMaximumImageSize(existingArt)) {
                return couldntReadFunction.apply(new Exception(MAX_IMAGE_SIZE_MESSAGE));
            }
        } catch (CoverArtException e1) {
            throw new IOException("Couldn't open " + existingArt.getSource() + " to check its size", e1);
        }
        return openImageDimension(existingArt, couldntReadFunction, function);
    }

    /**
     * Opens a new underlying stream on each get and wraps it in a BufferedInputStream, so mark and
     * reset work. Each stream is recorded, so closeStreams can close every stream handed out
     * during one call.
     */
    static class ListOfStreamsSupplier implements com.google.common.base.Supplier<InputStream> {
        final List<InputStream> openedStreams = Lists.newArrayList();

        private final Supplier<InputStream> isSupplier;

        ListOfStreamsSupplier(Supplier<InputStream> isSupplier) {
            this.isSupplier = isSupplier;
        }

        @Override
        public InputStream get() {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(isSupplier.get());
            openedStreams.add(bufferedInputStream);
            return bufferedInputStream;
        }

        public void closeStreams() throws IOException {
            for (InputStream is : openedStreams) {
                is.close();
            }
        }
    }

    /**
     * Reads the artwork's dimensions without the size guard. Supplier IOExceptions arrive as
     * RuntimeIOException and are unwrapped, and all opened streams are closed when done.
     */
    public static <T> T openImageDimension(
            Artwork existingArt,
            Function<Throwable, T> couldntReadFunction,
            Function<CoverArtDimension, T> function) throws IOException {
        ListOfStreamsSupplier los = createListOfStreamsSupplier(existingArt);
        try {
            return openImageDimension(los, couldntReadFunction, function);
        } catch (RuntimeIOException e) {
            throw e.getCause();
        } finally {
            los.closeStreams();
        }
    }

    private static ListOfStreamsSupplier createListOfStreamsSupplier(Artwork existingArt) {
        ListOfStreamsSupplier los = new ListOfStreamsSupplier(
                new Supplier<InputStream>() {
                    @Override
                    public InputStream get() {
                        try {
                            return existingArt.getCoverArtLocation().getInput();
                        } catch (IOException e) {
                            throw new RuntimeIOException(e);
                        }
                    }
                });
        return los;
    }

    /**
     * Wraps one stream in a supplier that always returns that same stream. If reset fails, the
     * provider therefore yields the identical object and the reset IOException is rethrown.
     */
    public static <T> T openImageDimension(
            InputStream is,
            Function<Throwable, T> couldntReadFunction,
            Function<CoverArtDimension, T> function) throws IOException {
        return openImageDimension(
                Suppliers.ofInstance(is), couldntReadFunction,
                function);
    }

    /**
     * Tries the reader-reported dimensions first. When no reader fits, or reading fails on a
     * markable stream, it rewinds or reopens the stream and decodes the whole image instead.
     */
    public static <T> T openImageDimension(
            Supplier<InputStream> isProvider,
            Function<Throwable, T> couldntReadFunction,
            Function<CoverArtDimension, T> function) throws IOException {
        InputStream is = isProvider.get();
        if (is == null) {
            throw new NullPointerException("is cannot be null");
        }
        if (is.markSupported()) {
            // Marks with no read limit, so reset below stays valid however far the dimension probe
            // has read.
            is.mark(Integer.MAX_VALUE);
        }
        try {
            Option<CoverArtDimension> dimensionOption = dimensionsOf(is);
            if (dimensionOption.populated()) {
                return function.apply(dimensionOption.get());
            }
        } catch (IOException e) {
            LOG.warn(
                    "Exception while reading image for dimensions, "
                            + "will try opening entire image",
                    e
            );
            // Without mark support the stream cannot be rewound, so a failed read ends here with
            // couldntReadFunction.
            if (!is.markSupported()) {
                LOG.warn(
                        "!markSupported on " + is.getClass().getSimpleName() + " will give up trying to read"
                );
                return couldntReadFunction.apply(e);
            }
        }
        // Rewinds to the mark set above. Should reset fail, a fresh stream is requested from the
        // provider.
        try {
            is.reset();
        } catch (IOException e) {
            LOG.info(
                    "Failed to reset mark on " + is + ". Will request a new IS which will be used if not the same as "
                            + "previous.",
                    e
            );
            // With ListOfStreamsSupplier this is a new buffered stream, also tracked for closing.
            // With a single-instance supplier it is the same object, so the reset failure is
            // rethrown.
            InputStream newIs = isProvider.get();
            if (is == newIs) {
                throw e;
            }
            is = newIs;
        }
        // Decodes the full image and reports its pixel width and height. The private openImage
        // closes the stream it takes.
        return openImage(Suppliers2.initialValue(is, isProvider), couldntReadFunction,
                new Function<Tuple<BufferedImage, InputStream>, T>() {
                    @Override
                    public T apply(Tuple<BufferedImage, InputStream> input) {
                        return function.apply(
                                new CoverArtDimension(
                                        input.a.getWidth(),
                                        input.a.getHeight()
                                ));
                    }
                });
    }

    /**
     * Upper-cases with Locale.ENGLISH so the lookup does not depend on the default locale. For
     * example, "png" becomes "PNG" and is present only if ImageFormat has a constant of exactly
     * that name. A null name throws NullPointerException.
     */
    public static Optional<ImageFormat> imageFormatForName(String formatName) {
        return Enums.getIfPresent(
                ImageFormat.class,
                formatName.toUpperCase(Locale.ENGLISH)
        );
    }

    /**
     * Detects the artwork's format from one fresh stream and closes all opened streams afterwards.
     * Supplier IOExceptions are unwrapped to their cause.
     */
    public static <T> T openImageFormat(
            Artwork existingArt,
            Function<Throwable, T> couldntReadFunction,
            Function<Optional<ImageFormat>, T> function) throws IOException {
        ListOfStreamsSupplier los = createListOfStreamsSupplier(existingArt);
        try {
            return openImageFormat(los, couldntReadFunction, function);
        } catch (RuntimeIOException e) {
            throw e.getCause();
        } finally {
            los.closeStreams();
        }
    }

    /**
     * IOExceptions from recognition go to couldntReadFunction instead of propagating. formatFor
     * closes the stream it reads.
     */
    public static <T> T openImageFormat(
            Supplier<InputStream> isProvider,
            Function<Throwable, T> couldntReadFunction,
            Function<Optional<ImageFormat>, T> function) throws IOException {
        InputStream is = isProvider.get();
        if (is == null) {
            throw new NullPointerException("is cannot be null");
        }
        try {
            Optional<ImageFormat> formatOption = formatFor(is);
            return function.apply(formatOption);
        } catch (IOException e) {
            return couldntReadFunction.apply(e);
        }
    }

    public static BufferedImage readImageWithJava2d(InputStream inputStream) throws IOException {
        return ImageIO.read(inputStream);
    }

    /**
     * A null or empty list gives none. Otherwise returns the first artwork with picture type 3,
     * falling back to the first artwork in the list.
     */
    public static Option<Artwork> frontCoverOrFirstArtwork(StorageNode storageNode) throws
            UnsupportedPropertyRetrievalException, IOException {
        List<Artwork> artwork = storageNode.getArtwork();
        if (artwork == null) {
            return Option.none();
        }
        if (Iterables.any(artwork, IsFrontCoverPredicate.INSTANCE)) {
            return Option.some(Iterables.find(artwork, IsFrontCoverPredicate.INSTANCE));
        } else if (!artwork.isEmpty()) {
            return Option.some(artwork.iterator().next());
        } else {
            return Option.none();
        }
    }

    /**
     * Filters the array for size constraints by type. None found gives the shared no-constraints
     * instance; several found logs a warning and the first in array order wins.
     * ImmutableList.copyOf rejects a null array element with NullPointerException.
     */
    public static CoverArtSizeConstraints getSizeConstraints(CoverArtConstraints[] constraints) {
        Iterable<CoverArtSizeConstraints> filter = Iterables.filter(
                ImmutableList.copyOf(constraints), CoverArtSizeConstraints.class);
        if (Iterables.isEmpty(filter)) {
            return NoConstraintsCoverArtSizeConstraints.INSTANCE;
        } else {
            if (Iterables.size(filter) > 1) {
                LOG.warn("Found more than one size constraints, just returning first");
            }
            return filter.iterator().next();
        }
    }

    /**
     * Returns the first MinimumScoreConstraints in array order, or none.
     */
    public static Option<MinimumScoreConstraints> getMinimumScoreConstraints(CoverArtConstraints[] constraints) {
        return Options.headOrNone(
                Iterables.filter(
                        ImmutableList.copyOf(constraints), MinimumScoreConstraints.class));
    }

    /**
     * Embedded locations give the word Embedded. Others give the last path segment of the
     * identifier URI, so file:/music/a/cover.jpg gives cover.jpg.
     */
    public static String getSourceDescription(Artwork existingArt) {
        CoverArtLocation coverArtLocation = existingArt.getCoverArtLocation();
        if (coverArtLocation.isEmbedded()) {
            return "Embedded";
        } else {
            return FilenameUtils.getName(coverArtLocation.getIdentifier().getPath());
        }
    }

    /**
     * Builds artwork from the location and checks it. An IOException while building is logged and
     * counts as unreadable.
     */
    public static boolean canBeRead(CoverArtLocation cal) {
        try {
            return canBeRead(ImmutableFrontCoverArtwork.fromCoverArtLocation(
                    cal)
            );
        } catch (IOException e) {
            LOG.error("Failed to check if artwork can be read from " + cal.getIdentifier(), e);
            return false;
        }
    }

    /**
     * True when ImageIO has a reader for the data. When none does, it decodes the same stream as a
     * last try. Any throwable, or a null stream, gives false, and the stream is closed quietly in
     * every case.
     */
    public static boolean canBeRead(Artwork artwork) {
        InputStream artworkIs = null;
        try {
            artworkIs = artwork.getCoverArtLocation().getInput();
            if (null == artworkIs) {
                return false;
            }
            ImageInputStream in = ImageIO.createImageInputStream(
                    artworkIs);

            try {
                Option<ImageReader> fromReaders = read(in);
                if (fromReaders.populated()) {
                    fromReaders.get().dispose();
                    return true;
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            // Runs on the same stream after the ImageInputStream probe, without rewinding it.
            return (readImageWithJava2d(artworkIs) != null);
        } catch (Throwable e) {
            // if unable to read image
            LOG.warn("Couldn't read " + artwork.getCoverArtLocation().getIdentifier(), e);
            return false;
        } finally {
            IOUtils.closeQuietly(artworkIs);
        }
    }
}
