package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.util.FilenameUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When a file's target path is taken, the file gets a clash marker before its extension, e.g.
 * "01 Intro (1).mp3".
 */
final class ClashingFilenameResolution {

	private static final Pattern CLASH_MARKER = Pattern.compile(" \\(\\d+\\)(?=(\\.[^./\\\\]*)?$)");

	private ClashingFilenameResolution() {
	}

	/**
	 * True when the actual path is the expected one with a clash marker added.
	 */
	static boolean isEqualsMinusClashMarker(final File lib, final String expected, final String actual) {
		final Matcher matcher = CLASH_MARKER.matcher(actual);
		if (!matcher.find()) {
			return false;
		}
		final String withoutMarker = actual.substring(0, matcher.start()) + actual.substring(matcher.end());
		return FilenameUtils.equalsOnSystem(lib, expected, withoutMarker);
	}

	/**
	 * The first marked path that is neither pending nor on disk.
	 */
	static File newTargetFile(final File lib, final String expected, final Collection<File> pending) {
		for (int marker = 1;; marker++) {
			final File candidate = new File(lib, withMarker(expected, marker));
			if (!pending.contains(candidate) && !candidate.exists()) {
				return candidate;
			}
		}
	}

	static File newTargetFile(final String expected, final File lib) {
		return newTargetFile(lib, expected, Collections.<File>emptyList());
	}

	private static String withMarker(final String path, final int marker) {
		final int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		final int dot = path.lastIndexOf('.');
		final int insertAt = dot > separator ? dot : path.length();
		return path.substring(0, insertAt) + " (" + marker + ")" + path.substring(insertAt);
	}
}
