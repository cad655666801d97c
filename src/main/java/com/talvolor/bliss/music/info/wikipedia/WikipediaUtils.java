/*
 * Title-cases a music name. Every word is capitalised first, the listed short words are then
 * lowered back, and the first letter is capitalised again at the end.
 */
package com.talvolor.bliss.music.info.wikipedia;

import com.talvolor.google.collections.StringFunctions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

class WikipediaUtils {
	public static String capitaliseMusicNames(String name) {
		final String allWordsCapitalized = WordUtils.capitalize(name);
		// Entry i here pairs with entry i of capitalised, so the loop replaces each capitalised
		// form with its matching lower-case word.
		final String[] toUncapitalize = {
				 "for",
				 "and",
				 "nor",
				 "but",
				 "or",
				 "yet",
				 "so",
				 "a",
				 "an",
				 "as",
				 "at",
				 "atop",
				 "but",
				 "by",
				 "for",
				 "from",
				 "in",
				 "of",
				 "off",
				 "on",
				 "out",
				 "till",
				 "to",
				 "up",
				 "upon",
				 "with",
				 "the"
		};
		final String[] capitalised = Iterables.toArray(Iterables.transform(ImmutableList.copyOf(toUncapitalize), StringFunctions.CAPITALISE), String.class);
		String result = allWordsCapitalized;
		if (result != null) {
			for (int i = 0; i < capitalised.length; i++) {
				// The lookarounds require whitespace or a string edge on both sides, so only whole
				// words are lowered and a word such as "Often" is left alone.
				result = result.replaceAll("(?<=^|\\s)" + Pattern.quote(capitalised[i]) + "(?=\\s|$)", toUncapitalize[i]);
			}
		}
		// Restores the capital first letter if the loop lowered a leading word.
		return StringUtils.capitalize(result);
	}
}
