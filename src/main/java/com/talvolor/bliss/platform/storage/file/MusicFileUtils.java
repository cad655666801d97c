package com.talvolor.bliss.platform.storage.file;

import com.talvolor.bliss.platform.storage.MusicFileFormat;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Recognises music files by their extension.
 */
public class MusicFileUtils {

    /**
     * Music formats whose tags can't be read, so that their files can be reported as unsupported.
     */
    private static final List<String> UNSUPPORTED_MUSIC_EXTENSIONS = ImmutableList.of("ape", "mpc", "wv", "aac", "opus", "dff");

    /**
     * Names with the extension of a MusicFileFormat. Only the name is tested, so that a file that
     * was deleted still passes.
     */
    public static final IOFileFilter SUPPORTED_FILE_FILTER = new SuffixFileFilter(dottedExtensions(supportedExtensions()),
            IOCase.INSENSITIVE);

    /**
     * Names with the extension of any music format, supported or not.
     */
    public static final IOFileFilter FILE_FILTER = FileFilterUtils.or(SUPPORTED_FILE_FILTER,
            new SuffixFileFilter(dottedExtensions(UNSUPPORTED_MUSIC_EXTENSIONS), IOCase.INSENSITIVE));

    private static List<String> supportedExtensions() {
        List<String> extensions = Lists.newArrayList();
        for (MusicFileFormat format : MusicFileFormat.values()) {
            extensions.addAll(format.getExtensions());
        }
        return extensions;
    }

    private static List<String> dottedExtensions(List<String> extensions) {
        List<String> dotted = Lists.newArrayList();
        for (String extension : extensions) {
            dotted.add("." + extension);
        }
        return dotted;
    }

    /**
     * @throws UnsupportedOperationException when the file's extension is of no MusicFileFormat
     */
    public static MusicFileFormat getFileFormatForFile(File file) {
        String extension = FilenameUtils.getExtension(file.getName());
        for (MusicFileFormat format : MusicFileFormat.values()) {
            if (format.hasExtension(extension)) {
                return format;
            }
        }
        throw new UnsupportedOperationException("Music file " + file.getAbsolutePath() + " is not supported");
    }
}
