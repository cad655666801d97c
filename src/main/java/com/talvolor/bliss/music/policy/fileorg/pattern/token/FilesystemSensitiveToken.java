/*
 * Base class for tokens whose output becomes part of a file path. Subclasses produce a raw string
 * in evaluateUnrestricted. The final evaluate removes every occurrence of each string in
 * FilenameUtils.FILESYSTEM_DISALLOWED_CHARS. Unless disallowsBlanks is overridden to return false,
 * it then throws UnsetPropertyException when nothing is left. Parameterising is refused by
 * default, and getTargetStringForMultiValue gives subclasses a comma-joined rendering of
 * multi-valued properties.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.util.FilenameUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class FilesystemSensitiveToken implements Token {

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	FilesystemSensitiveToken() {
	}

	@Override
	public final String evaluate(final Album album, final Track track) throws IOException, InvalidPropertyException {
		final String evaluateUnrestricted = evaluateUnrestricted(album, track);
		String stripDisallowedChars = stripDisallowedChars(evaluateUnrestricted);
		// A value made entirely of disallowed characters ends up empty and is rejected here.
		if (disallowsBlanks() && stripDisallowedChars.length()==0) {
			throw new UnsetPropertyException("After stripping disallowed file characters from '" + evaluateUnrestricted + "' by " + 
					this.getClass().getSimpleName() + " in " + track.getStorageNodes() + ", had no characters left!", track);
		}
		return stripDisallowedChars;
	}

	protected boolean disallowsBlanks() {
		return true;
	}

	private String stripDisallowedChars(String evaluateUnrestricted) {
		for (final String disallowed : FilenameUtils.FILESYSTEM_DISALLOWED_CHARS) {
			evaluateUnrestricted = StringUtils.remove(evaluateUnrestricted, disallowed);
		}
		return evaluateUnrestricted;
	}

	protected abstract String evaluateUnrestricted(Album album, Track track) throws IOException, InvalidPropertyException;
	
	@Override
	public Token parameterise(final List<? extends Token> parameters) {
		throw new UnsupportedOperationException("Cannot parameterise " + this.getClass().getSimpleName() );
	}
	
	protected static <T> String getTargetStringForMultiValue(final Track track, final String propertyDescription, 
			final Collection<? extends T> values, final Function<T, String> stringFunction)
			throws UnsetPropertyException {
		// A null or empty collection is handed to TrackNameToken.throwUnsetProperty. Otherwise
		// each value is mapped by stringFunction and joined with ',', so two values "Rock" and
		// "Pop" give "Rock,Pop".
		if (null==values || values.isEmpty()) {
			TrackNameToken.throwUnsetProperty(propertyDescription, track);
		}
		final Iterable<String> transformedString = Iterables.transform(values, stringFunction);
		return Joiner.on(",").join(transformedString);
	}
}
