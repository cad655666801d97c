/*
 * Static helpers for checking and reading cover-art images. They test artwork against constraints,
 * refuse images larger than a limit derived from heap size, read image dimensions through an
 * ImageIO reader with a fallback to full decoding, probe whether artwork can be read at all, and
 * pick front-cover artwork. The Artwork-based entry points wrap the artwork's location in a
 * ListOfStreamsSupplier and pass it to the Supplier-based overloads. They then close every stream
 * that supplier handed out in a finally block. IOExceptions raised inside suppliers travel as
 * RuntimeIOException and are unwrapped back into IOException. Callers pass an error function and a
 * success function, so an unreadable image yields a value of type T instead of an exception.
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
import com.talvolor.util.Option;
import com.talvolor.util.Options;
import com.talvolor.util.Tuple;
import com.google.common.base.Function;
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

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class CoverArtUtils
{
  /**
   * Returns true only when every constraint complies, and true for an empty argument list.
   * Iterables.all stops at the first constraint that does not comply. A read failure inside a
   * constraint is logged and counted as not compliant, so it does not stop the check.
   */
  public static boolean imageConformsToConstraints(final Artwork existingArt,
      CoverArtConstraints... currentConstraints) throws IOException
  {
    // ImmutableList.copyOf rejects null elements, so a null constraint in the varargs throws
    // NullPointerException.
    return Iterables.all(ImmutableList.copyOf(currentConstraints),
        new Predicate<CoverArtConstraints>()
        {
          @Override
          public boolean apply(CoverArtConstraints input)
          {
            try
            {
              return input.complies(existingArt);
            }
            catch (IOException e)
            {
              LOG.warn("Failed to read " + existingArt
                  + " will return not compliant", e);
              return false;
            }
          }
        });
  }

  /**
   * Gives a non-null result only when the current thread has been interrupted, so callers can test
   * for non-null to stop early. isInterrupted does not clear the flag, so later checks still see
   * the interrupt.
   */
  static Compliance nonNullComplianceIfInterrupted(Album album)
  {
    if (Thread.currentThread().isInterrupted())
    {
      LOG.info("Thread " + Thread.currentThread().getName()
          + " interrupted, returning unknown compliancy ");
      return ComplianceFactory.unknown(album, ComplianceProgress.COMPLETED);
    }
    return null;
  }

  /**
   * Evaluated once at class load: the max heap in bytes is integer-divided by 1,000,000,
   * multiplied by 0.0156 and rounded. For example, a 1,024,000,000-byte heap gives 1024 * 0.0156 =
   * 15.97, which rounds to 16. overMaximumImageSize then compares this against MiB (1024 * 1024
   * bytes).
   */
  public static final int MAX_IMAGE_SIZE_MB = (int) Math
      .round(Runtime.getRuntime().maxMemory() / 1000_000 * 0.0156);

  /**
   * Must stay declared after MAX_IMAGE_SIZE_MB, because static fields initialize in textual order
   * and this string would otherwise embed 0.
   */
  private static final String MAX_IMAGE_SIZE_MESSAGE = "Image is larger than "
      + MAX_IMAGE_SIZE_MB + "MB so will not open";

  private static final Logger LOG = Logger.getLogger(CoverArtUtils.class);

  /**
   * Wraps each stream from the delegate in a BufferedInputStream and records it, so the caller can
   * close every stream it received with one closeStreams call. Closing a BufferedInputStream that
   * a callee already closed has no effect.
   */
  static class ListOfStreamsSupplier implements Supplier<InputStream>
  {
    final List<InputStream> openedStreams = Lists.newArrayList();
    private final Supplier<InputStream> isSupplier;

    ListOfStreamsSupplier(Supplier<InputStream> isSupplier)
    {
      this.isSupplier = isSupplier;
    }

    @Override
    public InputStream get()
    {
      // Buffering makes markSupported() true. openImageDimension relies on this to mark the stream
      // before reading the header and to reset it before falling back to full decoding.
      BufferedInputStream bufferedInputStream = new BufferedInputStream(
          isSupplier.get());
      openedStreams.add(bufferedInputStream);
      return bufferedInputStream;
    }

    public void closeStreams() throws IOException
    {
      for (InputStream is : openedStreams)
      {
        is.close();
      }
    }
  }

  /**
   * Checks the size first, so an oversized image reaches errorFunction with MAX_IMAGE_SIZE_MESSAGE
   * without any stream being opened. A CoverArtException from the size lookup becomes an
   * IOException. The function receives the decoded image together with the stream it was read
   * from.
   */
  public static <T> T openImage(final Artwork existingArt,
      final Function<Throwable, T> errorFunction,
      final Function<Tuple<BufferedImage, InputStream>, T> function)
      throws IOException
  {
    try
    {
      if (overMaximumImageSize(existingArt))
      {
        return errorFunction.apply(new Exception(MAX_IMAGE_SIZE_MESSAGE));
      }
    }
    catch (CoverArtException e1)
    {
      throw new IOException("Couldn't open " + existingArt.getSource()
          + " to check its size", e1);
    }
    ListOfStreamsSupplier los = new ListOfStreamsSupplier(
        new Supplier<InputStream>()
        {
          @Override
          public InputStream get()
          {
            try
            {
              return existingArt.getCoverArtLocation().getInput();
            }
            catch (IOException e)
            {
              // Supplier.get cannot throw checked exceptions, so the IOException is wrapped here
              // and unwrapped by the catch around the call below.
              throw new RuntimeIOException(e);
            }
          }
        });

    try
    {
      return openImage(los, errorFunction, function);
    }
    catch (RuntimeIOException e)
    {
      // Rethrows the IOException that opening the location produced, so callers see the declared
      // checked exception.
      throw e.getCause();
    }
    finally
    {
      // Runs on success, on error-function results and on exceptions alike, so every stream the
      // supplier opened is released.
      los.closeStreams();
    }
  }

  /**
   * @param function tuple of read image and the inputstream used to read the image
   *          from
   */
  private static <T> T openImage(final Supplier<InputStream> isSupplier,
      final Function<Throwable, T> errorFunction,
      final Function<Tuple<BufferedImage, InputStream>, T> function)
      throws IOException
  {
    // Takes exactly one stream from the supplier and decodes it with ImageIO. Any Throwable other
    // than CMMException goes to errorFunction. The stream is closed in the finally block after
    // function returns, so function must not keep the stream past its own call.
    BufferedImage img = null;
    InputStream is = isSupplier.get();
    try
    {
      try
      {
        img = readImageWithJava2d(is);
      }
      catch (CMMException e)
      {
        LOG.warn("Failed to read with Java2D api, using JAI instead", e);
        // A non-markable stream ends here with the CMMException. With a markable stream, img stays
        // null and the call continues to the "Couldn't read image" branch below.
        if (!is.markSupported())
        {
          LOG.warn("Couldn't reset InputStream to read with JAI.");
          return errorFunction.apply(e);
        }
      }
      catch (Throwable t)
      {
        return errorFunction.apply(t);
      }
      // img is null both when ImageIO finds no reader for the data and after a CMMException on a
      // markable stream.
      if (img != null)
      {
        return function.apply(new Tuple<BufferedImage, InputStream>(img, is));
      }
      else
      {
        return errorFunction.apply(new Exception("Couldn't read image"));
      }
    }
    finally
    {
      if (is != null)
      {
        is.close();
      }
    }
  }

  /**
   * The limit is in MiB. For example, with MAX_IMAGE_SIZE_MB = 16 the threshold is 16,777,216
   * bytes, and a file of exactly that size is not over it. Null is passed as the HTTP
   * configuration, which DefaultArtwork.getSizeBytes ignores.
   */
  public static boolean overMaximumImageSize(final Artwork existingArt)
      throws CoverArtException
  {
    if (existingArt.getSizeBytes(null) > (1024 * 1024) * MAX_IMAGE_SIZE_MB)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns none for a null stream or when no ImageIO reader recognises the data. Otherwise it
   * reports the width and height of image index 0 through the reader and then disposes the reader.
   * Closing the ImageInputStream in the finally block does not close the underlying InputStream,
   * which lets openImageDimension reset and reuse that stream afterwards.
   */
  public static Option<CoverArtDimension> dimensionsOf(final InputStream is)
      throws IOException
  {
    if (is == null)
    {
      return Option.none();
    }
    final ImageInputStream in = ImageIO.createImageInputStream(is);

    try
    {
      return read(in).map(new Option.Function<ImageReader, CoverArtDimension>()
      {
        @Override
        public CoverArtDimension run(ImageReader reader)
        {
          try
          {
            return new CoverArtDimension(reader.getWidth(0),
                reader.getHeight(0));
          }
          catch (IOException e)
          {
            // The Option.Function callback cannot throw checked exceptions, so the IOException is
            // tunnelled out and unwrapped in the catch below.
            throw new RuntimeIOException(e);
          }
          finally
          {
            reader.dispose();
          }
        }
      });
    }
    catch (CMMException e)
    {
      // rare occurence of failure to read which makes java break
      throw new IOException("Couldn't open image with native CMM", e);
    }
    catch (RuntimeIOException e)
    {
      throw e.getCause();
    }
    finally
    {
      if (in != null)
      {
        in.close();
      }
    }
  }

  /**
   * Uses only the first reader that ImageIO offers for the stream and binds it to the stream. The
   * caller owns the returned reader and must dispose it.
   */
  private static Option<ImageReader> read(final ImageInputStream in)
      throws IOException
  {
    Iterator readers = ImageIO.getImageReaders(in);
    if (readers.hasNext())
    {
      ImageReader reader = (ImageReader) readers.next();
      reader.setInput(in);
      return Option.some(reader);
    }
    return Option.none();
  }

  /**
   * Applies the same size gate as the public openImage before reading dimensions, so an oversized
   * image goes straight to couldntReadFunction.
   */
  public static <T> T openImageDimensionCheckSize(final Artwork existingArt,
      final Function<Throwable, T> couldntReadFunction,
      final Function<CoverArtDimension, T> function) throws IOException
  {
    try
    {
      if (overMaximumImageSize(existingArt))
      {
        return couldntReadFunction.apply(new Exception(
            MAX_IMAGE_SIZE_MESSAGE));
      }
    }
    catch (CoverArtException e1)
    {
      throw new IOException("Couldn't open " + existingArt.getSource()
          + " to check its size", e1);
    }
    return openImageDimension(existingArt, couldntReadFunction, function);
  }

  /**
   * Performs no size check, including on the full-decoding fallback; openImageDimensionCheckSize
   * adds that check. Streams are opened lazily from the artwork's location and are all closed
   * before returning.
   */
  public static <T> T openImageDimension(final Artwork existingArt,
      final Function<Throwable, T> couldntReadFunction,
      final Function<CoverArtDimension, T> function) throws IOException
  {
    ListOfStreamsSupplier los = new ListOfStreamsSupplier(
        new Supplier<InputStream>()
        {
          @Override
          public InputStream get()
          {
            try
            {
              return existingArt.getCoverArtLocation().getInput();
            }
            catch (IOException e)
            {
              throw new RuntimeIOException(e);
            }
          }
        });
    try
    {
      return openImageDimension(los, couldntReadFunction, function);
    }
    catch (RuntimeIOException e)
    {
      throw e.getCause();
    }
    finally
    {
      los.closeStreams();
    }
  }

  /**
   * Suppliers.ofInstance returns the same stream on every call. If resetting it fails, the
   * re-request gets the identical instance and the reset IOException is rethrown. This method
   * closes the stream only when it falls back to full decoding.
   */
  public static <T> T openImageDimension(final InputStream is,
      final Function<Throwable, T> couldntReadFunction,
      final Function<CoverArtDimension, T> function) throws IOException
  {
    return openImageDimension(Suppliers.ofInstance(is), couldntReadFunction,
        function);
  }

  /**
   * @param isProvider provides streams to read the image. If the first stream
   *          cannot be reset after reading its dimensions failed, a new
   *          {@link InputStream} will be fetched
   */
  public static <T> T openImageDimension(final Supplier<InputStream> isProvider,
      final Function<Throwable, T> couldntReadFunction,
      final Function<CoverArtDimension, T> function) throws IOException
  {
    // Reads dimensions from the header first. If that yields none or throws an IOException on a
    // markable stream, it resets and decodes the whole image instead. If reset fails, it asks the
    // provider for another stream. In the fallback, the current stream is passed as the initial
    // value with isProvider behind it.
    InputStream is = isProvider.get();
    if (is == null)
    {
      throw new NullPointerException("is cannot be null");
    }
    if (is.markSupported())
    {
      // Integer.MAX_VALUE keeps the whole content available to reset. On a BufferedInputStream
      // this can buffer the entire image in memory.
      is.mark(Integer.MAX_VALUE);
    }
    try
    {
      Option<CoverArtDimension> dimensionOption = CoverArtUtils
          .dimensionsOf(is);
      if (dimensionOption.populated())
      {
        return function.apply(dimensionOption.get());
      }
    }
    catch (IOException e)
    {
      LOG.warn(
          "Exception while reading image for dimensions, will try opening entire image",
          e);
      // Without mark support a reset could not rewind past the bytes the header read consumed, so
      // the failure is reported instead of retried.
      if (!is.markSupported())
      {
        LOG.warn("!markSupported on " + is.getClass().getSimpleName()
            + " will give up trying to read");
        return couldntReadFunction.apply(e);
      }
    }

    // reset so open image can read from beginning
    try
    {
      // Also reached when dimensionsOf returned none. For a stream without mark support, reset
      // then throws an IOException and the provider is asked for a fresh stream.
      is.reset();
    }
    catch (IOException e)
    {
      LOG.info("Failed to reset mark on " + is
          + ". Will request a new IS which will be used if not the same as previous.",
          e);
      InputStream newIs = isProvider.get();
      if (is == newIs)
        throw e;
      is = newIs;
    }
    return openImage(Suppliers2.initialValue(is, isProvider),
        couldntReadFunction, new Function<Tuple<BufferedImage, InputStream>, T>()
        {

          @Override
          public T apply(Tuple<BufferedImage, InputStream> input)
          {
            // In the fallback, the dimensions come from the fully decoded image rather than from
            // the header.
            return function.apply(new CoverArtDimension(input.a.getWidth(),
                input.a.getHeight()));
          }
        });
  }

  /**
   * ImageIO.read returns null when no registered reader can decode the data, rather than throwing.
   */
  public static BufferedImage readImageWithJava2d(InputStream inputStream)
      throws IOException
  {
    return ImageIO.read(inputStream);
  }

  /**
   * Returns none for a null or empty list. Otherwise it returns the first artwork with picture
   * type 3, or the first element if none has that type. The list is scanned twice, once by any and
   * once by find.
   */
  public static Option<Artwork> frontCoverOrFirstArtwork(
      StorageNode storageNode) throws UnsupportedPropertyRetrievalException,
      IOException
  {

    List<Artwork> artwork = storageNode.getArtwork();
    if (artwork == null)
    {
      return Option.none();
    }
    else if (Iterables.any(artwork, IsFrontCoverPredicate.INSTANCE))
    {
      return Option.some(Iterables.find(artwork,
          IsFrontCoverPredicate.INSTANCE));
    }
    else if (!artwork.isEmpty())
    {
      return Option.some(artwork.iterator().next());
    }
    return Option.none();
  }

  /**
   * Picks out instances of CoverArtSizeConstraints with an instanceof filter. The filter is a lazy
   * view, so isEmpty, size and iterator each scan the array again. When several match, only the
   * first in array order is used.
   */
  public static CoverArtSizeConstraints getSizeConstraints(
      CoverArtConstraints[] constraints)
  {
    Iterable<CoverArtSizeConstraints> filter = Iterables.filter(
        ImmutableList.copyOf(constraints), CoverArtSizeConstraints.class);

    if (Iterables.isEmpty(filter))
    {
      return NoConstraintsCoverArtSizeConstraints.INSTANCE;
    }
    else if (Iterables.size(filter) > 1)
    {
      LOG.warn("Found more than one size constraints, just returning first");
    }
    return filter.iterator().next();
  }

  /**
   * Returns the first MinimumScoreConstraints in array order, or none if there is none.
   */
  public static Option<MinimumScoreConstraints> getMinimumScoreConstraints(
      CoverArtConstraints[] constraints)
  {
    return Options.headOrNone(Iterables.filter(
        ImmutableList.copyOf(constraints), MinimumScoreConstraints.class));
  }

  /**
   * Embedded art is described as "Embedded". Otherwise the result is the last segment of the
   * identifier's path; for example, /music/Album/folder.jpg gives "folder.jpg". An opaque URI has
   * a null path, which yields null.
   */
  public static String getSourceDescription(Artwork existingArt)
  {
    CoverArtLocation coverArtLocation = existingArt.getCoverArtLocation();
    if (coverArtLocation.isEmbedded())
    {
      return "Embedded";
    }
    String filePath = coverArtLocation.getIdentifier().getPath();
    return FilenameUtils.getName(filePath);
  }

  /**
   * An IOException while wrapping the location as artwork is logged and reported as unreadable.
   */
  public static boolean canBeRead(CoverArtLocation cal)
  {
    try
    {
      return canBeRead(ImmutableFrontCoverArtwork.fromCoverArtLocation(cal));
    }
    catch (IOException e)
    {
      LOG.error("Failed to check if artwork can be read from "
          + cal.getIdentifier(), e);
      return false;
    }
  }

  /**
   * Returns true as soon as an ImageIO reader recognises the header; that reader is disposed
   * without decoding. Otherwise it tries a full Java2D decode on the same stream. A null stream
   * gives false, and any Throwable is logged and gives false.
   */
  public static boolean canBeRead(Artwork artwork)
  {
    try
    {
      InputStream artworkIs = artwork.getCoverArtLocation().getInput();
      if (artworkIs == null)
      {
        return false;
      }
      try
      {
        ImageInputStream in = ImageIO.createImageInputStream(artworkIs);
        try
        {
          Option<ImageReader> fromReaders = read(in);
          if (fromReaders.populated())
          {
            fromReaders.get().dispose();
            return true;
          }
        }
        finally
        {
          if (in != null)
          {
            in.close();
          }
        }
        // use java2d to read
        if (readImageWithJava2d(artworkIs) != null)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      finally
      {
        // The artwork stream is closed whichever branch returns.
        artworkIs.close();
      }
    }
    catch (Throwable e)
    {
      LOG.warn(
          "Couldn't read " + artwork.getCoverArtLocation().getIdentifier(), e);
      return false;
    }
  }

  /**
   * Matches artwork solely by its picture type number; the description and source are not
   * consulted.
   */
  public static class IsFrontCoverPredicate implements Predicate<Artwork>
  {
    public static Predicate<Artwork> INSTANCE = new IsFrontCoverPredicate();

    @Override
    public boolean apply(Artwork input)
    {
      // picture type 3 is the front cover
      if (input.getPictureType() == 3)
      {
        return true;
      }
      return false;
    }
  }
}
