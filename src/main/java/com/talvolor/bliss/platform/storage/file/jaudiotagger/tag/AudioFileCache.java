/*
 * Keeps one JaudioTaggerAudioFile wrapper per File in a single static Guava LoadingCache, bounded
 * by a total weight that grows with the JVM's maximum heap. On a miss, the loader wraps the file
 * in a supplier from Suppliers2.memoizeSoftly and picks a wrapper class by the file's format.
 * Callers read through getCache(). Code that writes to files drops stale entries with
 * invalidateAll or invalidateFiles.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.file.MusicFileUtils;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerStorageNode;
import com.talvolor.google.base.Suppliers2;
import com.google.common.base.Supplier;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.io.File;

import org.apache.log4j.Logger;
import org.jaudiotagger.audio.AudioFile;

public class AudioFileCache {
    private static final Logger LOG = Logger.getLogger(AudioFileCache.class);
    // Scales the cache weight with the maximum heap, relative to 128 MB
    private static final double CACHE_SCALING_FACTOR = (Runtime.getRuntime().maxMemory() / 1000000L / 128d);
    /**
     * Integer division truncates the heap to whole megabytes before scaling. For example, a
     * maxMemory of 256,000,000 bytes gives 256 / 128 = 2.0, so the cap is 2,000,000 weight units.
     */
    private static final long CACHE_SIZE = (long) ((CACHE_SCALING_FACTOR * 1000d * 1000d));
    /**
     * Each entry's weight comes from ByTagSizeTagWeigher, and entries are evicted once the summed
     * weight passes CACHE_SIZE. The listener only logs the key and the removal cause, such as SIZE
     * or EXPLICIT.
     */
    private static final LoadingCache<File, JaudioTaggerAudioFile> cache = CacheBuilder.newBuilder()
            .maximumWeight(CACHE_SIZE)
            .weigher(new ByTagSizeTagWeigher())
            .removalListener(new RemovalListener<File, JaudioTaggerAudioFile>() {
                @Override
                public void onRemoval(RemovalNotification<File, JaudioTaggerAudioFile> notification) {
                    if (LOG.isDebugEnabled()) LOG.debug("Removed file from cache: " + notification.getKey().toString() + " because " + notification.getCause().name());
                }
            })
            .build(new AudioFileCacheLoader());

    public static LoadingCache<File, JaudioTaggerAudioFile> getCache() {
        return cache;
    }

    /**
     * Builds the wrapper without reading the file itself. The same supplier is handed to whichever
     * format-specific class is chosen.
     */
    static class AudioFileCacheLoader extends CacheLoader<File, JaudioTaggerAudioFile> {
    	@Override
    	public JaudioTaggerAudioFile load(File file) throws Exception {
            if (LOG.isDebugEnabled()) LOG.debug("Loading lazy supplier: " + file.getAbsolutePath());
    		Supplier<AudioFile> loader = Suppliers2.memoizeSoftly(new JaudioTaggerStorageNode.AudioFileSupplier(file));
    		switch (MusicFileUtils.getFileFormatForFile(file)) {
                case MP3: return new Mp3FileJaudioTaggerAudioFile(loader);
                case FLAC: return new FlacFileJaudioTaggerAudioFile(loader);
                case OGG: return new OggFileJaudioTaggerAudioFile(loader);
                case MP4: return new Mp4FileJaudioTaggerAudioFile(loader);
                // Both RA and RM map to the same Real wrapper.
                case RA: return new RealFileJaudioTaggerAudioFile(loader);
                case RM: return new RealFileJaudioTaggerAudioFile(loader);
                case WMA: return new WmaFileJaudioTaggerAudioFile(loader);
                case WAV: return new WavFileJaudioTaggerAudioFile(loader);
                case AIFF: return new AiffFileJaudioTaggerAudioFile(loader);
                case DSF: return new DsfFileJaudioTaggerAudioFile(loader);
                // LoadingCache.get wraps this unchecked exception in an
                // UncheckedExecutionException, and no entry is stored for the file.
                default: throw new UnsupportedOperationException("Music file " + file.getAbsolutePath() + " is not supported");
            }
    	}
	}
	
	public static void invalidateAll() {
    	getCache().invalidateAll();
    }
	
	/**
	 * Keys not in the cache are ignored. Each removed entry reaches the listener with cause
	 * EXPLICIT.
	 */
	public static void invalidateFiles(Iterable<File> files) {
		getCache().invalidateAll(files);
	}
}
