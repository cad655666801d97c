/*
 * Converts genre values between ID3 numeric genre codes and genre text. Reads take the raw text
 * and pass it through parseGenre, which resolves a bracketed code such as "(17)" or a bare code
 * such as "17" through jaudiotagger's GenreTypes table. If no code resolves, the text comes back
 * unchanged. Writes first read the stored value and keep its format: a bracketed code, a bare code
 * or plain text.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.reference.GenreTypes;

public class GenreTagFieldMapper extends DefaultTextualTagFieldMapper {

	public static final GenreTagFieldMapper INSTANCE = new GenreTagFieldMapper();
	/**
	 * find() matches anywhere in the text, so "(17)Rock" yields group "17". The group may be
	 * empty: "()" yields "", which Integer.valueOf rejects.
	 */
	private static final Pattern ID3_GENRE_PATTERN = Pattern.compile("\\(([0-9]*)\\)");

	protected GenreTagFieldMapper() {
	}

	@Override
	public Tag getTag() {
		return CommonTags.GENRE;
	}

	@Override
	public String getValue(TagTextField textField) {
		// The raw text is read through a generic mapper built for the GENRE tag, then decoded.
		String rawGenre = new GenericTextualTagFieldMapper(getTag()).getValue(textField);
		return parseGenre(rawGenre);
	}

	private String parseGenre(String rawGenre) {
		if(rawGenre == null) {
			return null;
		}

		Matcher matcher = ID3_GENRE_PATTERN.matcher(rawGenre);
		// Only the first bracketed group is tried. If its number is unknown or not an int, control
		// falls through to the bare-number check, which fails for "(999)" because of the brackets.
		if (matcher.find()) {

			// genre field contains an ID3 code in brackets, e.g. "(17)"
			String id3Genre;
			try {
				id3Genre = GenreTypes.getInstanceOf().getValueForId(Integer.valueOf(matcher.group(1)));
			} catch (NumberFormatException notAnIntCode) {
				id3Genre = null;
			}
			if(null != id3Genre) {
				rawGenre = id3Genre;
				return rawGenre;
			}
		}

		// A bare digit string such as "17" is looked up as a code. Integer.valueOf here is not
		// guarded, so a digit string beyond int range throws NumberFormatException out of the
		// read.
		if (!rawGenre.isEmpty() && StringUtils.isNumeric(rawGenre)) {

			// genre field contains a bare ID3 code
			String mapping = GenreTypes.getInstanceOf().getValueForId(Integer.valueOf(rawGenre));
			if (mapping != null) {
				rawGenre = mapping;
				return rawGenre;
			}
		}

		// not an ID3 code, return as is
		return rawGenre;
	}

	@Override
	public String getValue(org.jaudiotagger.tag.Tag tag){
		// The checked UnsupportedPropertyRetrievalException from the inherited read becomes an
		// unchecked IllegalStateException, so this override declares no checked exception.
		try {
			return parseGenre(super.getValue(tag));
		} catch (UnsupportedPropertyRetrievalException shouldnthappen) {
			throw new IllegalStateException("Genre was reported as unsupported but isn't");
		}
	}

	@Override
	public void set(org.jaudiotagger.tag.Tag tag, String value) throws FieldDataInvalidException, StorageNodeStoreException {
		try {
			// The stored value decides the output format. Stored "(17)" with a known new genre
			// name writes "(id)". Stored "17" that maps to a genre writes "id". Any other case
			// writes the text as given.
			String rawGenre = super.getValue(tag);
			if(rawGenre != null){

				// keep the existing ID3 code format where the new value has an ID3 code
				Matcher matcher = ID3_GENRE_PATTERN.matcher(rawGenre);
				// Null when the new text is not a genre name known to GenreTypes. In that case
				// neither code format can be used.
				Integer id3GenreForText = GenreTypes.getInstanceOf().getIdForValue(value);

				if(matcher.find() && id3GenreForText != null){
					// replace value as bracketed ID3 code
					super.set(tag,"(" + id3GenreForText + ")");
					return;
				}

				// Short-circuiting reaches parseInt only for numeric stored text. An empty stored
				// value fails isNumeric and is stored as text.
				if(!StringUtils.isNumeric(rawGenre) || id3GenreForText == null || GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(rawGenre)) == null){
					// store the text as is
					super.set(tag,value);
					return;
				}

				// replace value as numeric
				super.set(tag, "" + id3GenreForText);
				return;
			}
			// When nothing is stored yet, there is no format to keep, so the text is written as
			// given.
			super.set(tag,value);
		} catch (UnsupportedPropertyRetrievalException shouldnthappen) {
			throw new IllegalStateException("Genre was reported as unsupported but isn't");
		}
	}
}
