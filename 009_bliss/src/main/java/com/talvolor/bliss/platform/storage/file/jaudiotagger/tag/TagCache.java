/*
 * Keeps one process-wide, memory-bounded cache of parsed audio tags, keyed by music file. On a
 * miss, TagCacheLoader finds the file's format and builds the matching format-specific tag around
 * a tag supplier for that file. ByTagSizeTagWeigher gives each entry its weight, and the cap on
 * total weight grows with the JVM's maximum heap. Callers read through getCache and drop entries
 * with invalidateAll or invalidateFiles, and each removal is logged at debug level.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.talvolor.bliss.platform.storage.file.MusicFileUtils;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.File;

import org.apache.log4j.Logger;

public class TagCache {
    private static final Logger LOG = Logger.getLogger(TagCache.class);
    /**
     * The heap size is divided by 1000000 as a long, so the fraction is lost before the division
     * by 128.0; a 536870912-byte max heap gives 536 / 128.0 = 4.1875, and the cache below then
     * allows a total weight of 4187500.
     */
    private final static double CACHE_SCALING_FACTOR = Runtime.getRuntime().maxMemory() / 1000000 / 128.0;

    /**
     * Runs only on a cache miss; when the cache's get methods call it, Guava wraps any exception
     * it throws instead of storing an entry.
     */
    static class TagCacheLoader extends CacheLoader<File, JaudioTaggerTag> {
        @Override
        public JaudioTaggerTag load(File file) throws Exception {
            // The same supplier is passed to whichever tag class matches the file's format.
            JaudioTaggerStorageNode.TagSupplier loader = new JaudioTaggerStorageNode.TagSupplier(file);
            MusicFileFormat fileFormat = MusicFileUtils.getFileFormatForFile(file);
            // Each supported format maps to its own tag subclass, so the tag type depends only on
            // what MusicFileUtils reports for the file.
            switch (fileFormat) {
                case OGG:
                    return new OggFileJaudioTaggerTag(loader, file);
                case MP3:
                    return new Mp3FileJaudioTaggerTag(loader, file);
                case FLAC:
                    return new FlacFileJaudioTaggerTag(loader, file);
                case MP4:
                    return new Mp4FileJaudioTaggerTag(loader, file);
                case WMA:
                    return new WmaFileJaudioTaggerTag(loader, file);
                case WAV:
                    return new WavFileJaudioTaggerTag(loader, file);
                // Both RA and RM files share one tag class.
                case RA:
                    return new RealFileJaudioTaggerTag(loader, file);
                case RM:
                    return new RealFileJaudioTaggerTag(loader, file);
                // Any format without a case, such as an unrecognised file, fails the load, so
                // nothing is cached for that file.
                default:
                    throw new UnsupportedOperationException("Music file " + file.getAbsolutePath() + " is not supported");
            }
        }
    }

    /* Heap space cache of tags, weighted by tag size and scaled to the maximum heap size */
    private static final LoadingCache<File, JaudioTaggerTag> cache =
            CacheBuilder
                    .newBuilder()
                    .maximumWeight((long) (CACHE_SCALING_FACTOR * 1000 * 1000))
                    .weigher(
                            new ByTagSizeTagWeigher())
                    .removalListener(
                            new RemovalListener<File, JaudioTaggerTag>() {
                                @Override
                                public void onRemoval(RemovalNotification<File, JaudioTaggerTag> notification) {
                                    // Guava calls this for evictions under the weight cap and for
                                    // explicit invalidations alike, so the log does not tell them
                                    // apart.
                                    if (LOG.isDebugEnabled()) {
                                        LOG.debug("Removed tag from cache: " + notification.getKey().toString());
                                    }
                                }

                            })
                    .build(
                            new TagCacheLoader());

    /**
     * Exposes the cache itself, so callers can read, add or invalidate entries directly.
     */
    public static LoadingCache<File, JaudioTaggerTag> getCache() {
        return cache;
    }

    public static void invalidateAll() {
        getCache().invalidateAll();
    }

    /**
     * Keys are matched by File equality, which compares path names, so a relative and an absolute
     * path to the same file are different keys; keys not in the cache are ignored.
     */
    public static void invalidateFiles(Iterable<File> file) {
        getCache().invalidateAll(file);
    }
}
