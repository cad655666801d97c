/*
 * Fuzzy-matching helpers for album, artist and track names read from music tags. Names are first
 * normalised by stripping separators, disc or volume labels, years, artist names and bracketed
 * decorations. The results are then compared with `verySmallDifference`, a Levenshtein test whose
 * tolerance depends on string length. `TitleStringPredicate` and its two subclasses wrap these
 * comparisons as Guava predicates that match a fixed title against candidate strings. The
 * remaining methods count tagged items by name, filter them by tag, parse track numbers and detect
 * remix-style variants of a track.
 */
package com.talvolor.bliss.music.tagged;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.music.conceptual.model.CommonArtists;
import com.talvolor.bliss.music.tagged.mapper.musicimpl.ImmutableArtist;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.lang.MathUtils;
import com.talvolor.util.Option;
import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MusicTagUtils {
	private static final Logger LOG = Logger.getLogger(MusicTagUtils.class);
	
	/**
	 * Shared `TaggedArtist` carrying the Various Artists name.
	 */
	public static final TaggedArtist VARIOUS = new ImmutableArtist(CommonArtists.VARIOUS_ARTISTS.getName());
	
	public static boolean albumNameMatchesEnough(Album album, String compare){
		if(albumNameMatchesEnough(album.getName(), compare)){
			return true;
		}else{
			// Each fallback removes the album's artist name from the candidate, in plain,
			// underscore-joined and hyphen-joined forms. `compare` is reassigned whenever a
			// removal changed it, so later removals work on the already-stripped text. For
			// example, with album "Nevermind", "Nirvana - Nevermind" loses "Nirvana", and the
			// separator is then normalised away.
			String newCompare = StringUtils.remove(compare, Artists.artistIterableName(album.getArtists()));
			if(!compare.equals(newCompare) && albumNameMatchesEnough(album.getName(),  (compare = newCompare))){
				return true;
			}else{
				newCompare = StringUtils.remove(compare, Artists.artistIterableName(album.getArtists()).replaceAll(" ", "_"));
				if(!compare.equals(newCompare) && albumNameMatchesEnough(album.getName(),  (compare = newCompare))){
					return true;
				}else{
					 newCompare = StringUtils.remove(compare, Artists.artistIterableName(album.getArtists()).replaceAll(" ", "-"));
					 if(!compare.equals(newCompare) && albumNameMatchesEnough(album.getName(),  (newCompare))){
						 return true;
					 }
				}
			}
		}
		return false;
	}
	
	public static boolean albumNameMatchesEnough(String albumName, String compare){
		if(albumName.equals(compare)){
			return true;
		}else{
			// Normalisation only drops '~' and turns '_' and '-' into spaces. Other punctuation
			// stays.
			albumName = trimAndRemoveAllNonAlphanumericChars(albumName);
			compare = trimAndRemoveAllNonAlphanumericChars(compare);
			if(verySmallDifference(albumName, compare) || 
			   albumName.equalsIgnoreCase(compare.replace('_', ' ')) ||
			   albumName.equalsIgnoreCase(compare.replace('-', ' '))){
				return true;
			}
				
			// Disc labels need a leading space, '_', '(' or '[' to be stripped, so "Greatest Hits
			// (Disc 2/2)" becomes "Greatest Hits".
			String albumNameWithoutDiskNumbers = trimAndRemoveAllNonAlphanumericChars(stripDiskNumberArtifacts(albumName));
			String compareWithoutDiskNumbers = trimAndRemoveAllNonAlphanumericChars(stripDiskNumberArtifacts(compare));
			if(verySmallDifference(albumNameWithoutDiskNumbers, compareWithoutDiskNumbers)){
				return true;
			}
			
			//last chance
			albumName = stripYearArtifacts(albumName);
			compare = stripYearArtifacts(compare);
			if(verySmallDifference(albumName, compare)){
				return true;
			}
		}
		return false;
	}

	public static String stripYearArtifacts(String name) {
		// Any 19xx or 20xx digit run is removed wherever it appears, together with an adjacent
		// hyphen on either side, so "Live 1999" becomes "Live".
		return name.replaceAll(yearArtifactRegex(), "").trim();
	}

	private static String yearArtifactRegex() {
		return "-?(19|20)[0-9]{2}-?";
	}
	
	public static String stripDiskNumberArtifacts(String name){
		if(LOG.isDebugEnabled()){
			LOG.debug("Stripping disk number artifacts from " + name);
		}
		
		return name.trim().replaceAll(diskNumberArtifactRegex(), "").trim();
	}
	
	public static String diskNumberArtifactRegex() {
		String cdRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("CD");
		String diskRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("Disk");
		String discRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("Disc");
		String volRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("Vol");
		String volumeRegex = optionallyBracketedAndSpacedDiskNumArtifactRegex("Volume");
		
		// Each alternative carries its own (?i) flag, so every label matches case-insensitively.
		String discNumArtifactRegex = cdRegex + "|" + discRegex + "|" + diskRegex + "|" + volRegex + "|" + volumeRegex;
		return discNumArtifactRegex;
	}
	
	private static String optionallyBracketedAndSpacedDiskNumArtifactRegex(String diskLabelType){
		// The number after the label may be digits, an English word up to Seven or a Roman numeral
		// up to IX, optionally followed by "/total".
		return "(?i)(( )?(-|by)?(( )|_|\\(|\\[))+(" + diskLabelType + "[_\\. ]*(([0-9]+|One|Two|Three|Four|Five|Six|Seven|(IX|IV|V|I{1,3}))(/([0-9]+|One|Two|Three|Four|Five|Six|Seven|(IX|IV|V|I{1,3})))?)\\)?\\]?)";
	}
	
	public static String stripArtistNameFromAlbumName(String originalAlbumName, TaggedArtist deduceArtist){
		return stripArtistNameFromAlbumName(originalAlbumName, deduceArtist.getName());
	}
	
	public static String stripArtistNameFromAlbumName(String originalAlbumName, Artist artist){
		return stripArtistNameFromAlbumName(originalAlbumName, artist.getName());
	}
	
	private static String stripArtistNameFromAlbumName(String originalAlbumName, String name){
		// The name is quoted in the pattern, so regex characters in it match literally. An
		// invalid pattern leaves the album name unchanged. The (?i) comes after the separator
		// group, so only the name is matched case-insensitively.
		String regex = "(( )?(-|by)( )?)?(?i)"+Pattern.quote(name);
		try {
			return originalAlbumName.replaceAll(regex, "").trim();
		} catch (PatternSyntaxException e) {
			LOG.info("Failed to create regex: " + regex,e);
			return originalAlbumName;
		}
	}
	
	public static String[] deriveSimplifiedAlbumNames(String albumName){
		// The match succeeds only when the name has exactly one ':' or '-'. "Artist - Title"
		// yields the full text, then "Title", then "Artist", each trimmed. With no separator, or
		// with more than one, the name is returned alone.
		Pattern pattern = Pattern.compile("([\\w\\W&&[^:-]]*)[:-]([\\w\\W&&[^:-]]*)");
		Matcher matcher = pattern.matcher(albumName);
		if(matcher.matches()){
			return new String[]{matcher.group(0),
					trimAndRemoveAllNonAlphanumericChars(matcher.group(2)),
	                trimAndRemoveAllNonAlphanumericChars(matcher.group(1))};
		}else{
			return new String[]{albumName};
		}
	}

	private static String trimAndRemoveAllNonAlphanumericChars(
			String group) {
		return group.trim().replaceAll("~", "").replaceAll("_", " ").replaceAll("-", " ").trim();
	}
	
	public static String stripAmbiguousWordsFromName(String stringToStrip){
		// Names shorter than 10 characters are returned unchanged.
		if(stringToStrip.length() < 10){
			return stringToStrip;
		}else{
			// Whole-word "and", '&' and '+' are removed but the surrounding spaces are kept, so
			// "Simon and Garfunkel" becomes "Simon  Garfunkel".
			return stringToStrip.replaceAll("(?i)\\band\\b|&|\\+", "");			
		}
	}
	
	public static String stripDecoratorFromString(String stringToStrip){
		if(stringToStrip.length() < 10){
			return stringToStrip;
		}else{
			// The greedy match removes everything from the first '[' to the last ']'.
			return stringToStrip.replaceAll("(?i)\\[.*\\]", "");			
		}
	}
	
	public static String stripDecoratorsFromTrackName(String trackNameToStrip){
		// Brackets of either kind are paired greedily, so "Song (Live) [Remastered]" becomes "Song
		// " with its trailing space.
		return trackNameToStrip.replaceAll("(?i)[\\[\\(].*[\\]\\)]", "");
	}
	
	
	public static class AlbumNamePredicate extends TitleStringPredicate{
		private final String artistName;
		
		public AlbumNamePredicate(String albumName, String artistName) {
			super(albumName);
			this.artistName = artistName;
		}

		@Override
		protected boolean furtherComparisons(String possibleTitleWithoutThe) {
			// `titleString` is the album name. The candidate is tried as a whole first, then again
			// with the artist name removed.
			if(titleStringSmallDifference(possibleTitleWithoutThe)){
				return true;
			}else{
				String albumNameWithoutArtistName = StringUtils.remove(possibleTitleWithoutThe, artistName);
				// At least 7 characters must remain after the artist name is removed before fuzzy
				// matching is tried.
				if(
						albumNameWithoutArtistName.length() >= 7 && 
						albumNameStringsSmallDifference(titleString, albumNameWithoutArtistName)
				){
					return true;
				}else if(
						albumNameWithoutArtistName.length() > 10
				){
					String alphanumericOnlyActual = removeNonAlphanumeric(titleString.toLowerCase());
					String alphanumericOnlyCompare = removeNonAlphanumeric(albumNameWithoutArtistName.toLowerCase());
					if(alphanumericOnlyActual.length() > 10 && alphanumericOnlyCompare.length() > 10){
						String longestCommonStartsWith = com.talvolor.util.StringUtils.longestCommonStartsWith(ImmutableList.of(alphanumericOnlyActual, alphanumericOnlyCompare));
						// For long names, the text returned by `longestCommonStartsWith` must be
						// at least half the `MathUtils.mean` of the two alphanumeric lengths. If
						// it is not, the plain fuzzy test decides.
						if(longestCommonStartsWith.length() >= MathUtils.mean(new int[]{alphanumericOnlyActual.length(), alphanumericOnlyCompare.length()})/2.0){
							return true;
						}
					}
					return albumNameStringsSmallDifference(alphanumericOnlyActual, alphanumericOnlyCompare);
				}else{
					return false;
				}
			}
		}
		
		private String removeNonAlphanumeric(String string){
			return string.replaceAll("[^A-Za-z0-9]", "");
		}
	}
	
	public static class ArtistNamePredicate extends TitleStringPredicate{

		public ArtistNamePredicate(String string) {
			super(string);
		}

		@Override
		protected boolean furtherComparisons(String possibleTitleWithoutThe) {
			// Parenthesised digit markers such as "(2)" are removed from the candidate before
			// splitting, and both split directions are tried.
			if(splitAndCompare(stripTrailingBrackets(possibleTitleWithoutThe), titleString)){
				return true;
			}else{
				if(splitAndCompare(titleString, stripTrailingBrackets(possibleTitleWithoutThe))){
					return true;
				}else{
					return false;
				}
			}
		}

		@Override
		public boolean compareSplitName(String namePart, String toCompare) {
			if(super.compareSplitName(namePart, toCompare)){
				return true;
			}else{
				// This differs from the inherited check only in stripping "The" from the candidate
				// part first.
				String toCompareWithoutThe = stripPartsLikeThe(toCompare);
				if(
						namePart.length() >= 7 && 
						albumNameStringsSmallDifference(namePart, toCompareWithoutThe)
				){
					return true;
				}else if( !(namePart.length() >= 7) &&
						StringUtils.remove(namePart, " ").equalsIgnoreCase(StringUtils.remove(toCompareWithoutThe, " "))
				){
					return true;
				}else{
					return false;
				}				
			}
		}
	}
	
	public static abstract class TitleStringPredicate implements Predicate<String>{
	
		public final String titleString;
	
		public TitleStringPredicate(String string) {
			this.titleString = string;
		}
		
		public boolean splitAndCompare(String toSplit, String toCompare){
			if(splitAndCompare(toSplit, toCompare, ":") ||
			   splitAndCompare(toSplit, toCompare, "-") ||
			   splitAndCompare(toSplit, toCompare, "/")
			){
				return true;
			}else{
				return false;
			}
		}
		
		protected boolean splitAndCompare(String toSplit, String toCompare, String splitString){
			// When the separator is absent, `split` returns the whole string as one part, so a
			// whole-string comparison always happens. Names with more than 3 parts are rejected
			// outright.
			String splitName[] = toSplit.split(splitString);
			if(splitName.length <= 3){
				for (String namePart : splitName) {
					// The fixed string is passed as `namePart`, so its length decides between
					// fuzzy and exact comparison.
					if(compareSplitName(toCompare, stripPartsLikeThe(namePart))){
						return true;
					}
				}
				return false;
			}else{
				return false;
			}
		}
		
		public boolean compareSplitName(String namePart, String toCompare){
			if(
					namePart.length() >= 7 && 
					albumNameStringsSmallDifference(namePart, toCompare)
			){
				return true;
			}else if( !(namePart.length() >= 7) &&
					StringUtils.remove(namePart, " ").equalsIgnoreCase(StringUtils.remove(toCompare, " "))
			){
				return true;
			}else{
				return false;
			}
		}
		
		public boolean titleStringSmallDifference(String deducedAlbumName){
			return albumNameStringsSmallDifference(deducedAlbumName, titleString);
		}
	
		public static boolean albumNameStringsSmallDifference(
				String deducedAlbumName, String compareTo) {
			if(
					deducedAlbumName.equalsIgnoreCase(compareTo) ||
					verySmallDifference(deducedAlbumName, compareTo)
			){
				return true;
			}else if(
					com.talvolor.util.StringUtils.containsDigits(compareTo) && 
					verySmallDifference(deducedAlbumName, com.talvolor.util.StringUtils.replaceDigitsWithAlphabetic(compareTo))
			){
				return true;
			}else{
				return false;
			}
		}
		
		public static String stripPartsLikeThe(String title){
			// Removal is case-sensitive: "Beatles, The" and "The Beatles" both become "Beatles".
			return StringUtils.removeStart(StringUtils.removeEnd(title.trim(), ", The"), "The ").trim();
		}
		
		public static String stripTrailingBrackets(String title){
			// An empty pair "()" is removed as well, and so is a marker in the middle of the name.
			return title.replaceAll("\\(([0-9]*)\\)", "");
		}
	
		protected StringBuffer append(String part, StringBuffer bufArtist) {
			return bufArtist.append(part.trim());
		}
		
		private boolean bufferEqualsStringIgnoreCase(StringBuffer buffer, String string){
			String stripPartsLikeThe = stripPartsLikeThe(buffer.toString());
			if(stripPartsLikeThe.equalsIgnoreCase(string) ||
			   verySmallDifference(stripPartsLikeThe, string)
			){
				return true;
			}else{
				return false;
			}
		}
		
	
		@Override
		public boolean apply(String possibleTitle) {
			// Matching runs in this order: split comparisons with the candidate as the split side,
			// then with `titleString` as the split side, then the subclass hook.
			String possibleTitleWithoutThe = stripPartsLikeThe(possibleTitle);
			if(splitAndCompare(possibleTitleWithoutThe, titleString)){
				return true;
			}else{
				if(splitAndCompare(titleString, possibleTitleWithoutThe)){
					return true;
				}else{
					return furtherComparisons(possibleTitleWithoutThe);
				}
			}
		}
	
	
		protected abstract boolean furtherComparisons(String possibleTitleWithoutThe);
	}

	public static boolean verySmallDifference(String string1, String string2) {
		if(string1.equals(string2)){
			return true;
		}
		int string1Length = string1.length();
		int string2Length = string2.length();
		
		// Strings of 3 characters or fewer match only when they are identical.
		boolean longEnough = string1Length > 3 && string2Length > 3;
		int avgLength = (string1Length + string2Length) / 2;
		
		double divisor = getStringDifferenceDivisor(avgLength);
		
		// The divisor is 3 for average lengths 1 to 14 and 2 from 15 up. For example, two
		// 10-character names may differ by 3 edits (10/3 = 3.33).
		double difAllowedDbl = avgLength / divisor;
		int levenshteinDistance = StringUtils.getLevenshteinDistance(string1, string2);
		if(!longEnough && levenshteinDistance == 0){
			return true;
		}else if(longEnough && levenshteinDistance  <= difAllowedDbl){
			return true;
		}else{
			return false;
		}
	}

	private static double getStringDifferenceDivisor(int avgLength) {
		double divisor = (-0.07 * avgLength) + 4;
		
		
		//minimum difference divisor is 2, maximum is 4
		divisor = Math.min(4, Math.max(2, (int) divisor));
		return divisor;
	}

	public static double differenceRatio(String string1, String string2) {
		int string1Length = string1.length();
		int string2Length = string2.length();
		int avgLength = (string1Length + string2Length) / 2;
		int distance = StringUtils.getLevenshteinDistance(string1, string2);
		
		double distanceRatio = distance / (double)avgLength;
		
		// For example, "abcd" and "abce" have distance 1 and average length 4, giving 0.25 / 3 ≈
		// 0.083.
		return distanceRatio / getStringDifferenceDivisor(avgLength);
	}
	
	public static Map<String, Integer> countTaggedByName(Iterable<? extends Tagged> tagged){
		// The result maps each name to the number of items carrying it.
		return countNames(Iterables.transform(tagged, new Function<Tagged, String>() {
			@Override
			public String apply(Tagged item) {
				return item.getName();
			}
		}));
	}
	
	public static <T extends Tagged> Iterable<T> filterTaggedByTag(Iterable<T> tagged, final Tag tag){
		// The result is a lazy view, so the tag test runs on each iteration.
		return Iterables.filter(tagged, new Predicate<Tagged>() {
			@Override
			public boolean apply(Tagged input) {
				return input.getTag().equals(tag);
			}
		});
	}
	
	private static Map<String, Integer> countNames(Iterable<String> names) {
		Map<String, Integer> count = Maps.newHashMap();
		for (String name : names) {
			Integer value = count.get(name);
			if(value == null){
				value = new Integer(0);
			}
			value = new Integer(value+1);
			count.put(name, value);
		}
		return count;
	}

	public static Option<Integer> parseTrackNumber(String trackNumber){
		if(trackNumber == null)
        {
            return Option.none();
        }
        else if (StringUtils.isAlpha(trackNumber))
        {
            return Option.none();
        }
        else if (StringUtils.isBlank(trackNumber))
        {
        	return Option.none();
        }
        else if (StringUtils.isNumeric(trackNumber))
        {
        	// Purely numeric input parses directly, so "07" gives 7. A digit string too large for
        	// an int makes `Integer.parseInt` throw NumberFormatException.
        	return Option.some(Integer.parseInt(trackNumber));
        }
        else
        {
            Pattern extractDigitsPattern = Pattern.compile("(\\d+)");
            Matcher matcher = extractDigitsPattern.matcher(trackNumber);
            // Mixed input yields the smallest positive digit run, so "3/12" gives 3.
            int smallestFound = Integer.MAX_VALUE;
            while (matcher.find()){
                String group = matcher.group(0);
                int parseInt = Integer.parseInt(group);
				if(parseInt < smallestFound && parseInt > 0){
            		smallestFound = parseInt;
                }
            }
			return Option.some(smallestFound);
        }
		
	}
	
	public static Iterable<String> splitPossiblePartOfSet(String value){
		// Splits on '/', '-' or '\', so "1/2" gives "1" and "2". Empty pieces are kept.
		return Splitter.on(CharMatcher.anyOf("/-\\")).split(value);
	}
	
	/**
	 * Matches greedily from the first '(' to the last ')' when the span contains mix, remix or
	 * version. Only those words are matched case-insensitively.
	 */
	private static final Pattern COMMON_DERIVATIVE_MARKERS = Pattern.compile("\\(.*(?i)(mix|remix|version).*\\)");

	public static boolean isDerivativeTrack(String string1, String string2){
		if(string1.equals(string2)){
			return true;
		}else{
			// Derivative markers are cut out and the remaining pieces are joined with spaces.
			// "Song (Radio Mix)" becomes "Song ", which then passes `verySmallDifference` against
			// "Song" with 1 edit.
			string1 = Joiner.on(" ").join(Splitter.on(COMMON_DERIVATIVE_MARKERS).omitEmptyStrings().split(string1));
			string2 = Joiner.on(" ").join(Splitter.on(COMMON_DERIVATIVE_MARKERS).omitEmptyStrings().split(string2));
			return verySmallDifference(string1, string2);
		}
	}
}
