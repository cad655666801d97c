package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.TagField;

/**
 * Mapper for a tag that some taggers write under other field names too, e.g. YEAR as a Vorbis
 * "DATE" or "YEAR" comment. Reads fall back to the synonyms when the primary field is empty;
 * writes and removals keep the synonyms in step with the primary field.
 */
class NormaliseSynonymFields extends DefaultTextualTagFieldMapper {

	/**
	 * Makes a field of the given raw name in the file's tag.
	 */
	interface TagFieldCreator {
		TagField create(org.jaudiotagger.tag.Tag fileTag, String key, String value);
	}

	private final TagFieldCreator creator;
	private final Tag tag;
	private final List<String> synonyms;

	private NormaliseSynonymFields(TagFieldCreator creator, Tag tag, List<String> synonyms) {
		this.creator = creator;
		this.tag = tag;
		this.synonyms = synonyms;
	}

	static Builder forPrimaryTag(TagFieldCreator creator, Tag tag) {
		return new Builder(creator, tag);
	}

	static class Builder {
		private final TagFieldCreator creator;
		private final Tag tag;

		private Builder(TagFieldCreator creator, Tag tag) {
			this.creator = creator;
			this.tag = tag;
		}

		NormaliseSynonymFields withSynonyms(String... synonyms) {
			return new NormaliseSynonymFields(creator, tag, ImmutableList.copyOf(synonyms));
		}
	}

	@Override
	public Tag getTag() {
		return tag;
	}

	@Override
	public String getValue(org.jaudiotagger.tag.Tag fileTag) throws UnsupportedPropertyRetrievalException {
		String value = super.getValue(fileTag);
		if (value != null || fileTag == null) {
			return value;
		}
		for (String synonym : synonyms) {
			String synonymValue = fileTag.getFirst(synonym);
			if (synonymValue != null && !synonymValue.isEmpty()) {
				return synonymValue;
			}
		}
		return null;
	}

	@Override
	public void set(org.jaudiotagger.tag.Tag fileTag, String value) throws FieldDataInvalidException, StorageNodeStoreException {
		super.set(fileTag, value);
		for (String synonym : synonyms) {
			if (fileTag.hasField(synonym)) {
				fileTag.setField(creator.create(fileTag, synonym, value));
			}
		}
	}

	@Override
	public void remove(org.jaudiotagger.tag.Tag fileTag) {
		super.remove(fileTag);
		for (String synonym : synonyms) {
			fileTag.deleteField(synonym);
		}
	}
}
