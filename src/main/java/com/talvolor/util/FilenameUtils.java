package com.talvolor.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;

/**
 * Assorted file utilities 
 *
 */
public class FilenameUtils {

	private static final Logger LOG = Logger.getLogger(FilenameUtils.class);

	private static boolean CHECKED_CASE_SENSITIVE = false;

	private static boolean IS_FILESYSTEM_CASE_SENSITIVE = false;

	/**
	 * Probe results keyed by File as given, so different spellings of one folder probe separately;
	 * failed probes are not stored.
	 */
	private static final Map<File,Boolean> folderSensitivityMap = Maps.newHashMap();

	public static final String[] FILESYSTEM_DISALLOWED_CHARS = new String[] {"/", "\\", "?", ":", "*", ">", "<", "|", "\""};

	/**
	 * 
	 * Given a relative(?) or absolute path, resolves it to the most significant part of the path
	 * and returns that portion. e.g. absolute returns the root element ("/" or "C:\") or "." if 
	 * no prefix part can be found 
	 * 
	 * @param file
	 * @return
	 */
	public static File getPathParent(File file) {
		// getPrefix gives "/" or "C:\" when absolute, empty when relative, null when invalid; the
		// last two yield ".".
		String prefix = org.apache.commons.io.FilenameUtils.getPrefix(file.getPath());
		return prefix != null && prefix.length() > 0 ? new File(prefix).getAbsoluteFile() : new File(".");
	}
	
	/**
	 * Returns a relative version of the given path, in relation to its path parent
	 * (see {@link #getPathParent(File)}).
	 * @param file the absolute file
	 * @return
	 */
	public static File relativise(File file) {
		File parent = getPathParent(file);
		if (parent == null) {
			return file;
		}
		return relativise(parent, file);
	}

	/**
	 * Returns a relative version of the given file, relative to the given parent
	 * @param parent the parent file to be relativised to
	 * @param file the file to relativise
	 * @return
	 */
	public static File relativise(File parent, File file) {
		URI parentUri = parent.toURI();
		URI fileUri = file.toURI();
		// With parent /a/ and file /a/b/c.txt this gives b/c.txt; a parent that is not a prefix
		// yields the file's absolute path.
		return new File(parentUri.relativize(fileUri).getPath());
	}
	
	
	/**
	 * Probes a folder to determine whether the filesystem is case sensitive
	 * @param folder
	 * @return true if it is case sensitive
	 */
	public static boolean isFilesystemCaseSensitive(File folder) {
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("Argument should be a folder but was "+folder.getAbsolutePath() + (!folder.exists() ? ". It doesn't exist." : ""));
		}
		Boolean sensitivity = folderSensitivityMap.get(folder);
		if (null == sensitivity) {
			File temp = null;
			try {
				// Touches a random lowercase five-letter name, such as "abcde", and looks for
				// "ABCDE"; if absent the folder is case sensitive. Needs write access.
				String filenameLowerCase = RandomStringUtils.randomAlphabetic(5).toLowerCase();
				temp = new File(folder, filenameLowerCase);
				FileUtils.touch(temp);
				sensitivity = !new File(folder,filenameLowerCase.toUpperCase()).exists();
				folderSensitivityMap.put(folder, sensitivity);
				LOG.info(folder+" is "+(sensitivity ? "case sensitive" : " not case sensitive"));
			} catch (IOException e) {
				LOG.error("Couldn't create a temp file to assess case sensitivity. Will assume case sensitive and try again later.", e);
				// The fallback is not stored, so the next call probes again.
				sensitivity = true;
			} finally {
				if (null != temp && temp.exists()) {
					FileUtils.deleteQuietly(temp);
				}
			}
		}
		return sensitivity;
	}

	/**
	 * A plain prefix test on absolute, normalised paths: /a/bc counts as a child of /a/b, and a
	 * path is a child of itself.
	 */
	public static boolean isChildOf(File parent, File stopAt) throws IOException {
		return org.apache.commons.io.FilenameUtils.normalizeNoEndSeparator(parent.getAbsolutePath()).startsWith(org.apache.commons.io.FilenameUtils.normalizeNoEndSeparator(stopAt.getAbsolutePath()));
	}

	public static boolean equalsOnSystem(File rootFolderFilesystem, String path, String path2) {
		return getIOCase(rootFolderFilesystem).checkEquals(path, path2);
	}

	private static IOCase getIOCase(File folder) {
		boolean caseSensitive = isFilesystemCaseSensitive(folder);
		return caseSensitive ? IOCase.SENSITIVE : IOCase.INSENSITIVE;
	}

	public static String replaceFilesystemSensitiveCharacters(String fullPath, String replacement) {
		return CharMatcher.anyOf(Joiner.on("").join(FILESYSTEM_DISALLOWED_CHARS)).replaceFrom(fullPath, replacement);
	}
	
	

}
