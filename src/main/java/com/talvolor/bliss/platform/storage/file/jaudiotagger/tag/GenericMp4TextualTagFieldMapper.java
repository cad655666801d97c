/*
 * Reads and writes one common tag in an MP4 tag by resolving the common tag's name to an
 * Mp4FieldKey. A name of the form "----:issuer:descriptor" is matched against each key's issuer
 * and identifier; any other name must equal a key's field name. Getting or setting throws
 * IllegalArgumentException when no key resolves.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;

public class GenericMp4TextualTagFieldMapper extends GenericTextualTagFieldMapper {

	/**
	 * Group 1 is the issuer (letters, digits, hyphen, dot), group 2 the descriptor; for example
	 * "----:a.b-c:MOOD" gives issuer "a.b-c" and descriptor "MOOD".
	 */
	private static final Pattern REVERSE_DNS_ATOM = Pattern.compile("----:([a-zA-Z0-9\\-\\.]+):(.[^:]+)");

	public GenericMp4TextualTagFieldMapper(Tag tag) {
		super(tag);
	}

	@Override
	protected String doGetValue(org.jaudiotagger.tag.Tag fileTag) {
		Option<Mp4FieldKey> mp4FieldKey = getMp4FieldKey();
		if(!mp4FieldKey.populated())
			throw new IllegalArgumentException("Cannot get value for field " + getTag().name() + " because an "
				+ Mp4FieldKey.class.getSimpleName() + " could not be found");
		Mp4Tag mp4Tag = (Mp4Tag) fileTag;
		String fieldName = mp4FieldKey.get().getFieldName();
		int numFields = mp4Tag.getFields(fieldName).size();
		String val = null;
		// Takes the first item that is non-empty; with items "" and "Rock", index 0 gives "" so
		// the loop goes on and index 1 gives "Rock".
		for(int i = 0; i < numFields && (val == null || val.isEmpty()); i++)
			val = mp4Tag.getItem(fieldName, i);
		// Reached only when there were no items; if every item was empty, val stays "" and is
		// returned as is.
		if (val == null)
		{
			String first = mp4Tag != null ? mp4Tag.getFirst(mp4FieldKey.get()) : null;
			// An empty first value is turned into null.
			val = first != null ? first.length() > 0 ? first : null : null;
		}
		return val;
	}

	@Override
	public void setGeneric(org.jaudiotagger.tag.Tag fileTag, String value) throws FieldDataInvalidException {
		Option<Mp4FieldKey> mp4FieldKeyOption = getMp4FieldKey();
		if(!mp4FieldKeyOption.populated())
			throw new IllegalArgumentException("Cannot set field for " + getTag().name() + " because an "
			+ Mp4FieldKey.class.getSimpleName() + " could not be found");
		final Mp4FieldKey mp4FieldKey = mp4FieldKeyOption.get();
		// The field is built from the resolved key by the Mp4Tag and then set on the tag.
		fileTag.setField(((Mp4Tag) fileTag).createField(mp4FieldKey, value));
	}

	public Option<Mp4FieldKey> getMp4FieldKey() {
		final String tagName = getTag().name();
		final Matcher matcher = REVERSE_DNS_ATOM.matcher(tagName);
		// This pattern always has two groups, so matches() alone decides between the reverse-DNS
		// and plain lookups.
		if(matcher.matches() && matcher.groupCount() == 2) {
			final String issuer = matcher.group(1);
			final String descriptor = matcher.group(2);
			return findReverseDnsKey(issuer, descriptor);
		} else {
			return findPlainFieldKey(tagName);
		}
	}

	/**
	 * Scans every Mp4FieldKey comparing field names with EqualsBuilder, which also treats two
	 * nulls as equal; with several hits the first in enum order wins.
	 */
	private Option<Mp4FieldKey> findPlainFieldKey(final String fieldName) {
		final Iterable<Mp4FieldKey> filtered = Iterables.filter(ImmutableList.copyOf(Mp4FieldKey.values()), new Predicate<Mp4FieldKey>() {
			@Override
			public boolean apply(Mp4FieldKey input) {
				return new EqualsBuilder()
					.append(fieldName, input.getFieldName())
					.isEquals();
			}
		});
		final int matches = Iterables.size(filtered);
		switch (matches) {
			case 0:
				return Option.none();
			default:
				// one or more matches: take the first
				return Option.some(filtered.iterator().next());
		}
	}

	/**
	 * A key matches only when both its issuer and its identifier equal the parsed parts; the first
	 * match in enum order wins.
	 */
	private Option<Mp4FieldKey> findReverseDnsKey(final String issuer, final String descriptor) {
		final Iterable<Mp4FieldKey> filtered = Iterables.filter(ImmutableList.copyOf(Mp4FieldKey.values()), new Predicate<Mp4FieldKey>() {
			@Override
			public boolean apply(Mp4FieldKey input) {
				return new EqualsBuilder()
					.append(issuer, input.getIssuer())
					.append(descriptor, input.getIdentifier())
					.isEquals();
			}
		});
		final int matches = Iterables.size(filtered);
		switch (matches) {
			case 0:
				return Option.none();
			default:
				// one or more matches: take the first
				return Option.some(filtered.iterator().next());
		}
	}

}
