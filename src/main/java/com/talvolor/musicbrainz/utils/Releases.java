/*
 * Derives a release's artist name from the first name credit of its artist credit.
 */
package com.talvolor.musicbrainz.utils;

import com.talvolor.musicbrainz.Release;
import com.talvolor.util.Option;
import com.google.common.collect.Iterables;

public class Releases {

	public static Option<String> getArtistName(Release release) {
		if (release.getArtistCredit() == null) {
			return Option.none();
		} else {
			// Iterables.transform is lazy, so only the first name credit's name is actually read.
			Iterable<Option<String>> possibleNames = Iterables.transform(
					ArtistCreditFunctions.NAME_CREDITS.apply(release
							.getArtistCredit()), NameCreditFunctions.OPTIONAL_NAME);

			// Example: credits [A, B] give A's optional name, and an empty list gives none. If A's
			// name is empty the result is none even when B has a name.
			return (Iterables.isEmpty(possibleNames)) ? Option.<String> none()
					: possibleNames.iterator().next();				
		}
	}
}
