/*
 * Fuzzy matching of album, artist and track names taken from tags or file names. Names are first
 * normalised by stripping a leading or trailing "The", artist names, disk or volume labels,
 * four-digit years, bracketed decorators or mix markers. They are then compared with
 * verySmallDifference, whose allowed Levenshtein distance grows with the average length. The
 * nested predicates chain these steps: apply strips "The", compares the parts of each string split
 * on ':', '-' or '/' in both directions, and only then runs the subclass's furtherComparisons. The
 * static helpers share only a logger and constant tables; track-number parsing and a
 * compilation-flag check sit alongside.
 */
package com.talvolor.bliss.model;

import com.talvolor.lang.MathUtils;
import com.talvolor.util.Option;
import com.talvolor.util.Optionals;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/** Dumping ground, basically, for utility methods related to music tags.
 * 
 */
public class MusicTagUtils {

	/**
	 * Guava predicate that tests whether a candidate names the same thing as titleString;
	 * subclasses supply the fallback checks run after the shared split comparisons fail.
	 */
	public static abstract class TitleStringPredicate implements Predicate<String> {

		public final String titleString;

		public TitleStringPredicate(String string) {
			this.titleString = string;
		}

		public boolean splitAndCompare(String toSplit, String toCompare) {
			// Tries ':' then '-' then '/' and stops at the first separator that yields a match; a
			// string without that separator is compared whole, because split then returns one
			// element.
			return splitAndCompare(toSplit, toCompare, ":") || splitAndCompare(toSplit, toCompare, "-") || splitAndCompare(toSplit, toCompare, "/");
		}

		protected boolean splitAndCompare(String toSplit, String toCompare, String splitString) {
			String[] splitName = toSplit.split(splitString);
			// A string that breaks into more than three parts counts as no match for this
			// separator, so long lists are not matched piecewise.
			if (splitName.length <= 3) {
				for (String namePart : splitName) {
					// The unsplit string is passed first, so compareSplitName's length test
					// applies to it, while each part, with "The" stripped, is the second argument.
					if (compareSplitName(toCompare, stripPartsLikeThe(namePart)))
						return true;
				}
			}
			return false;
		}

		public boolean compareSplitName(String namePart, String toCompare) {
			// Strings of 7 or more characters may match fuzzily; shorter ones must be equal
			// ignoring case and spaces, so "AC DC" matches "acdc".
			if (namePart.length() >= 7 && albumNameStringsSmallDifference(namePart, toCompare))
				return true;
			else if (namePart.length() < 7 && StringUtils.remove(namePart, " ").equalsIgnoreCase(StringUtils.remove(toCompare, " ")))
				return true;
			return false;
		}
		
		public boolean titleStringSmallDifference(String deducedAlbumName) {
			// The candidate is the first argument, so only titleString gets the digit-replacement
			// retry.
			return albumNameStringsSmallDifference(deducedAlbumName, titleString);
		}

		public static boolean albumNameStringsSmallDifference(String deducedAlbumName, String compareTo) {
			// Case-insensitive equality is checked separately because verySmallDifference is case
			// sensitive.
			if (deducedAlbumName.equalsIgnoreCase(compareTo) || MusicTagUtils.verySmallDifference(deducedAlbumName, compareTo))
				return true;

			// Only the second string is retried with its digits passed through
			// replaceDigitsWithAlphabetic; the first is never rewritten.
			if (com.talvolor.util.StringUtils.containsDigits(compareTo) && 
					MusicTagUtils.verySmallDifference(deducedAlbumName, com.talvolor.util.StringUtils.replaceDigitsWithAlphabetic(compareTo)))
				return true;

			return false;
		}

		public static String stripPartsLikeThe(String title) {
			// Each removal is case sensitive and happens once: "Beatles, The" gives "Beatles" and
			// "The Who" gives "Who", but "the who" is unchanged.
			return StringUtils.removeStart(StringUtils.removeEnd(title.trim(), ", The"), "The ").trim();
		}

		public static String stripTrailingBrackets(String title) {
			// Removes every parenthesised run of digits, not only a trailing one, and also "()";
			// "Genesis (2)" becomes "Genesis " with the space kept.
			return title.replaceAll("\\([0-9]*\\)", "");
		}

		protected StringBuffer append(String part, StringBuffer bufArtist) {
			bufArtist.append(part.trim());
			return bufArtist;
		}

		private boolean bufferEqualsStringIgnoreCase(StringBuffer buffer, String string) {
			String stripPartsLikeThe = stripPartsLikeThe(buffer.toString());
			return stripPartsLikeThe.equalsIgnoreCase(string) || MusicTagUtils.verySmallDifference(stripPartsLikeThe, string);
		}

		@Override
		public boolean apply(String possibleTitle) {

			// Only the candidate loses its "The" here; titleString is used as given.
			String possibleTitleWithoutThe = stripPartsLikeThe(possibleTitle);

			// E.g. album "Animals" against "Pink Floyd - Animals": the ':' split finds nothing,
			// but the '-' split yields "Animals", which matches exactly.
			if (splitAndCompare(possibleTitleWithoutThe, titleString))
				return true;

			// The reverse direction lets a part of a split titleString match the whole candidate.
			if (splitAndCompare(titleString, possibleTitleWithoutThe))
				return true;
			
			return furtherComparisons(possibleTitleWithoutThe);

		}
		
		protected abstract boolean furtherComparisons(String possibleTitleWithoutThe);

	}

	public static class AlbumNamePredicate extends TitleStringPredicate {

		/**
		 * Removed from candidates by exact, case-sensitive substring removal.
		 */
		private final String artistName;

		public AlbumNamePredicate(String albumName, String artistName) {
			super(albumName);
			this.artistName = artistName;
		}

		@Override
		protected boolean furtherComparisons(String possibleTitleWithoutThe) {

			if (titleStringSmallDifference(possibleTitleWithoutThe))
				return true;

			// remove the artist name..
			String albumNameWithoutArtistName = StringUtils.remove(possibleTitleWithoutThe, artistName);

			// The leftover must keep at least 7 characters to be compared fuzzily.
			if (albumNameWithoutArtistName.length() >= 7 && albumNameStringsSmallDifference(titleString, albumNameWithoutArtistName))
				return true;

			// compare cleaned names
			if (albumNameWithoutArtistName.length() > 10) {
				// Lowercasing first means the class keeps only ASCII lowercase letters and digits;
				// accented and other letters are dropped.
				String alphanumericOnlyActual = removeNonAlphanumeric(titleString.toLowerCase());
				String alphanumericOnlyCompare = removeNonAlphanumeric(albumNameWithoutArtistName.toLowerCase());

				if (alphanumericOnlyActual.length() > 10 && alphanumericOnlyCompare.length() > 10) {
					// check common start
					String longestCommonStartsWith = com.talvolor.util.StringUtils.longestCommonStartsWith(ImmutableList.of(
							alphanumericOnlyActual, alphanumericOnlyCompare));

					// A shared prefix at least half the value MathUtils.mean gives for the two
					// cleaned lengths counts as a match, so a differing tail is tolerated.
					if (longestCommonStartsWith.length() >= MathUtils.mean(alphanumericOnlyActual.length(), alphanumericOnlyCompare.length()) / 2d)
						return true;
				}
				return albumNameStringsSmallDifference(alphanumericOnlyActual, alphanumericOnlyCompare);
			}

			return false;
		}

		private String removeNonAlphanumeric(String string) {
			return string.replaceAll("[^A-Za-z0-9]", "");
		}

	}

	/**
	 * Artist-name matcher that also ignores digit-only parentheses and retries with "The" stripped
	 * from the part.
	 */
	public static class ArtistNamePredicate extends TitleStringPredicate {

		public ArtistNamePredicate(String string) {
			super(string);
		}
		
		@Override
		protected boolean furtherComparisons(String possibleTitleWithoutThe) {
			
			// E.g. "Nirvana (2)" fails every earlier test against "Nirvana", but becomes "Nirvana
			// " here, which strips and splits to an exact match.
			if (splitAndCompare(stripTrailingBrackets(possibleTitleWithoutThe), titleString))
				return true;

			if (splitAndCompare(titleString, stripTrailingBrackets(possibleTitleWithoutThe)))
				return true;

			return false;
		}
		
		@Override
		public boolean compareSplitName(String namePart, String toCompare) {
			if (super.compareSplitName(namePart, toCompare))
				return true;

			// When called from splitAndCompare this argument is already stripped once, so the
			// result differs only if a second "The" remains.
			String toCompareWithoutThe = stripPartsLikeThe(toCompare);

			if (namePart.length() >= 7 && albumNameStringsSmallDifference(namePart, toCompareWithoutThe))
				return true;
			else if (namePart.length() < 7 && StringUtils.remove(namePart, " ").equalsIgnoreCase(StringUtils.remove(toCompareWithoutThe, " ")))
				return true;
			return false;
		}

	}


	/**
	 * Serves the debug trace of disk-label stripping and the info message when an artist-name
	 * pattern fails.
	 */
	private static final Logger LOG = Logger.getLogger(MusicTagUtils.class);

	/** a {@link #verySmallDifference(String, String)} which was the same, or that, when having the artist name stripped, the albums
	 * were a {@link #verySmallDifference(String, String)}.
	 */
	public static boolean albumNameMatchesEnough(Album album, String compare) {

		if (albumNameMatchesEnough(album.getName(), compare))
			return true;

		// remove artist name
		String newCompare = StringUtils.remove(compare, Artists.artistIterableName(album.getArtists()));
		
		// compare is replaced only when a removal changed it, so later variants work on what
		// earlier ones left: with joined name "Pink Floyd", "Pink_Floyd-Animals" loses
		// "Pink_Floyd" in the underscore step, and "-Animals" is then normalised to "Animals".
		if (!compare.equals(newCompare)) {
			compare = newCompare;
			if (albumNameMatchesEnough(album.getName(), newCompare))
				return true;
		}

		// remove artist name with underscores
		newCompare = StringUtils.remove(compare, Artists.artistIterableName(album.getArtists()).replaceAll(" ", "_"));
		
		if (!compare.equals(newCompare)) {
			compare = newCompare;
			if (albumNameMatchesEnough(album.getName(), newCompare))
				return true;
		}

		// remove artist name with dashes
		newCompare = StringUtils.remove(compare, Artists.artistIterableName(album.getArtists()).replaceAll(" ", "-"));
		
		if (!compare.equals(newCompare)) {
			compare = newCompare;
			if (albumNameMatchesEnough(album.getName(), newCompare))
				return true;
		}

		return false;
	}

	public static boolean albumNameMatchesEnough(String albumName, String compare) {
		// check for an exact match or a very small difference
		if (albumName.equals(compare))
			return true;
		
		// Only '~' is removed, while '_' and '-' become spaces; other punctuation stays.
		String trimmedAlbumName = trimAndRemoveAllNonAlphanumericChars(albumName);
		String trimmedFilename = trimAndRemoveAllNonAlphanumericChars(compare);

		// verySmallDifference is case sensitive, so the equalsIgnoreCase checks add exact matches
		// that ignore case.
		if (verySmallDifference(trimmedAlbumName, trimmedFilename)
				|| trimmedAlbumName.equalsIgnoreCase(trimmedFilename.replace('_', ' '))
				|| trimmedAlbumName.equalsIgnoreCase(trimmedFilename.replace('-', ' '))) {

			return true;
		}

		// strip disk number artifact names
		String trimAndRemoveAllNonAlphanumericCharsAlbum = trimAndRemoveAllNonAlphanumericChars(stripDiskNumberArtifacts(trimmedAlbumName));
		String trimAndRemoveAllNonAlphanumericCharsCompare = trimAndRemoveAllNonAlphanumericChars(stripDiskNumberArtifacts(trimmedFilename));

		if (verySmallDifference(trimAndRemoveAllNonAlphanumericCharsAlbum, trimAndRemoveAllNonAlphanumericCharsCompare)) {
			return true;
		}

		// Year stripping starts again from the normalised strings rather than the disk-stripped
		// ones, so a name with both a year and a disk label keeps one of them.
		String stripYearArtifactsAlbum = stripYearArtifacts(trimmedAlbumName);
		String stripYearArtifactsCompare = stripYearArtifacts(trimmedFilename);

		return verySmallDifference(stripYearArtifactsAlbum, stripYearArtifactsCompare);
	}

	
	public static String stripYearArtifacts(String name) {
		String trimmedName = name.trim();
		// A name that is only a year, such as "1984", is returned whole so it is not erased.
		if (trimmedName.length() == 4 && (trimmedName.startsWith("19") || trimmedName.startsWith("20")))
			return name;
		// Each year is removed along with an adjacent dash and space: "Nevermind - 1991" becomes
		// "Nevermind".
		return name.replaceAll(yearArtifactRegex(), "").trim();
	}

	private static String yearArtifactRegex() {
		return "-? ?(19|20)[0-9]{2} ?-?";
	}

	public static String stripDiskNumberArtifacts(String name) {
		if (LOG.isDebugEnabled())
			LOG.debug("Stripping disk number artifacts from " + name);
		// The label must follow a space, underscore or opening bracket, so a leading label is
		// kept: "CD1 Hits" is unchanged.
		return name.trim().replaceAll(diskNumberArtifactRegex(), "").trim();
	}

	public static String diskNumberArtifactRegex() {
		String cdRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("CD");
		String diskRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("Disk");
		String discRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("Disc");
		String volRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("Vol");
		String volumeRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("Volume");
		// "Volume 2" still matches in full: the Vol branch fails on the 'u', and the Volume branch
		// is tried next.
		String discNumArtifactRegex = cdRegex + "|" + discRegex + "|" + diskRegex + "|" + volRegex + "|" + volumeRegex;
		return discNumArtifactRegex;
	}

	private static String optionallyBracketedAndSpacedDiskNumArtifactRegex(String diskLabelType) {
		// TODO: can probably make this expression simpler
		return "(?i)(( )?(-|by)?(( )|_|\\(|\\[))+(" + diskLabelType + "[_\\. ]*"
				+ "(([0-9]+|One|Two|Three|Four|Five|Six|Seven|(IX|IV|V|I{1,3}))(/([0-9]+|One|Two|Three|Four|Five|Six|Seven|(IX|IV|V|I{1,3})))?)\\)?\\]?)";
	}

	public static String stripArtistNameFromAlbumName(String originalAlbumName, Artist artist) {
		return stripArtistNameFromAlbumName(originalAlbumName, artist.getName());
	}

	public static String stripArtistNameFromAlbumName(String originalAlbumName, String name) {
		// The name is quoted in the pattern, so its characters match literally.
		// The (?i) flag starts after the separator, so "by" must be lowercase while the name
		// matches in any case.
		String regex = "(( )?(-|by)( )?)?(?i)" + Pattern.quote(name);
		try {
			return originalAlbumName.replaceAll(regex, "").trim();
		} catch (PatternSyntaxException e) {
			LOG.info("Failed to create regex: " + regex, e);
			return originalAlbumName;
		}
	}

	public static String[] deriveSimplifiedAlbumNames(String albumName) {

		// Neither group may contain ':' or '-', so matches() succeeds only when the name has
		// exactly one separator.
		Pattern pattern = Pattern.compile("([\\w\\W&&[^:-]]*)[:-]([\\w\\W&&[^:-]]*)");
		Matcher matcher = pattern.matcher(albumName);

		if (matcher.matches()) {
			// Returns the whole name, then the part after the separator, then the part before:
			// "Live: At Leeds" gives "Live: At Leeds", "At Leeds" and "Live".
			return new String[] { matcher.group(0), trimAndRemoveAllNonAlphanumericChars(matcher.group(2)),
					trimAndRemoveAllNonAlphanumericChars(matcher.group(1)) };
		} else {
			return new String[] { albumName };
		}

	}

	private static String trimAndRemoveAllNonAlphanumericChars(String group) {
		return group
				.trim()
				.replaceAll("~", "")
				.replaceAll("_", " ")
				.replaceAll("-", " ")
				.trim();
	}

	public static String stripAmbiguousWordsFromName(String stringToStrip) {
		// ignore if name is too short
		if (stringToStrip.length() < 10) {
			return stringToStrip;
		} else {
			// Removes the word "and" in any case, plus "&" and "+", leaving the surrounding
			// spaces: "Simon & Garfunkel" becomes "Simon  Garfunkel".
			return stringToStrip.replaceAll("(?i)\\band\\b|&|\\+", "");
		}

	}

	public static String stripDecoratorFromString(String stringToStrip) {
		// ignore if name is too short
		if (stringToStrip.length() < 10) {
			return stringToStrip;
		} else {
			// The greedy match runs from the first '[' to the last ']', so "Name [a] b [c]"
			// becomes "Name ".
			return stringToStrip.replaceAll("(?i)\\[.*\\]", "");
		}
	}

	public static String stripDecoratorsFromTrackName(String trackNameToStrip) {
		// There is no length guard here, and bracket kinds need not pair; "Song (Live)
		// [Remastered]" becomes "Song ".
		return trackNameToStrip.replaceAll("(?i)[\\[\\(].*[\\]\\)]", "");
	}

	public static boolean verySmallDifference(String string1, String string2) {
		if (string1.equals(string2)) {
			return true;
		}
		int string1Length = string1.length();
		int string2Length = string2.length();
		Integer minLength = 3;
		// Strings of 3 characters or fewer match only when equal, since unequal strings have a
		// distance above 0.
		boolean longEnough = string1Length > minLength.intValue() && string2Length > minLength.intValue();
		int avgLength = (string1Length + string2Length) / 2;
		double divisor = getStringDifferenceDivisor(avgLength);

		// E.g. "Abbey Road" against "Abbey Raod": average 10, divisor 3, so 3.33 edits are allowed
		// and the distance of 2 passes.
		double difAllowedDbl = avgLength / divisor;

		int levenshteinDistance = StringUtils.getLevenshteinDistance(string1, string2);

		return (!longEnough && levenshteinDistance == 0) ||
				(longEnough && (levenshteinDistance <= difAllowedDbl));
	}

	private static double getStringDifferenceDivisor(int avgLength) {
		// y = -0.07x + 4
		double divisor = -0.07d * avgLength + 4;

		// truncate to an integer and clamp between 2 and 4
		divisor = Math.min(4, Math.max(2, (int) divisor));
		return divisor;
	}

	/**
	 * @param string1 the first string
	 * @param string2 the second string
	 * 
	 * @return a ratio of the edit distance to the average length, scaled by the difference divisor; 0 is an exact match
	 * and larger values mean more different strings.
	 */
	public static double differenceRatio(String string1, String string2) {
		int string1Length = string1.length();
		int string2Length = string2.length();

		// A one-character string against an empty one gives an average of 0, and the division then
		// yields an infinite ratio.
		if (string1Length == 0 && string2Length == 0)
			return 0;

		int avgLength = (string1Length + string2Length) / 2;
		int distance = StringUtils.getLevenshteinDistance(string1, string2);

		// E.g. "Help" against "Yelp": distance 1 over average 4 is 0.25, and dividing by 3 gives
		// about 0.083.
		double distanceRatio = ((double) distance) / ((double) avgLength);

		return distanceRatio / getStringDifferenceDivisor(avgLength);
	}

	public static Option<Integer> parseTrackNumber(String trackNumber) {
		if (trackNumber == null)
			return Option.none();

		// The empty string is not alpha; the blank test below catches it.
		if (StringUtils.isAlpha(trackNumber))
			return Option.none();

		if (StringUtils.isBlank(trackNumber))
			return Option.none();

		// A digit run too long for an int makes parseInt throw NumberFormatException.
		if (StringUtils.isNumeric(trackNumber))
			return Option.some(Integer.parseInt(trackNumber));

		// A "track/total" value uses its first part: "3/12" gives 3, while "-5" splits into an
		// empty first part and gives none.
		List<String> possibleSetParts = splitPossiblePartOfSet(trackNumber);
		Optional<Integer> smallestFound;
		if (possibleSetParts.size() > 1) {
			smallestFound = getSmallestNumber(possibleSetParts.get(0));
		} else {
			// Without a separator the smallest digit run wins: "Track 07 of 12" gives 7.
			smallestFound = getSmallestNumber(trackNumber);
		}

		return Optionals.toOption(smallestFound);
	}

	protected static Optional<Integer> getSmallestNumber(String trackNumber) {
		Pattern extractDigitsPattern = Pattern.compile("(\\d+)");
		Matcher matcher = extractDigitsPattern.matcher(trackNumber);
		Optional<Integer> smallestFound = Optional.empty();
		// Keeps the smallest of all digit runs, so "CD2 Track 5" gives 2; with no digits the
		// result is empty.
		while (matcher.find()) {
			String group = matcher.group(0);
			int parseInt = Integer.parseInt(group);
			smallestFound = Optional.of(smallestFound
					.map(currentSmallest -> parseInt < currentSmallest ? parseInt : currentSmallest.intValue())
					.orElse(parseInt));
		}
		return smallestFound;
	}

	public static List<String> splitPossiblePartOfSet(String value) {
		// Empty parts are kept, so "1/" gives "1" and "".
		return Splitter.on(CharMatcher.anyOf("/-\\")).splitToList(value);
	}

	/**
	 * The (?i) comes after ".*", so only mix, remix and version ignore case.
	 */
	private static final Pattern COMMON_DERIVATIVE_MARKERS = Pattern.compile("\\(.*(?i)(mix|remix|version).*\\)");

	public static boolean isDerivativeTrack(String string1, String string2) {
		if (string1.equals(string2)) {
			return true;
		} else {
			// The marker is cut out and the pieces are rejoined with a space. "Blue Monday
			// (Remix)" becomes "Blue Monday" plus two spaces, which is within the 4 edits allowed
			// against "Blue Monday".
			String string1StrippedDerivatives = Joiner.on(" ").join(Splitter.on(COMMON_DERIVATIVE_MARKERS).split(string1));
			String string2StrippedDerivatives = Joiner.on(" ").join(Splitter.on(COMMON_DERIVATIVE_MARKERS).split(string2));
			// Two derivatives such as "Song (Club Mix)" and "Song (Radio Mix)" reduce to the same
			// string and match.
			return verySmallDifference(string1StrippedDerivatives, string2StrippedDerivatives);
		}
	}

	private static Set<String> IS_COMPILATION_VALUES = ImmutableSet.of("true", "on", "1");

	public static boolean isCompilation(String compilationProspect) {
		// The comparison ignores case, so "TRUE" and "On" count; null or any other value gives
		// false.
		return IS_COMPILATION_VALUES.stream().anyMatch(value -> value.equalsIgnoreCase(compilationProspect));
	}
}
