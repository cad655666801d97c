/*
 * Picks the index-update command for a tag: tags in the fixed entity set get a multi-directional
 * update, and every other tag gets a uni-directional one.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DefaultTaggedCommandFactory implements UpdateInMemoryTagstoreWithStorageNodeCommandFactory{
	
	/**
	 * Adding a tag here moves it to the multi-directional branch of update.
	 */
	final static Set<Tag> ENTITY_TAGS = ImmutableSet.of(CommonTags.ARTIST, CommonTags.ALBUM_NAME,
			CommonTags.ALBUM_ARTIST, CommonTags.TRACK_NAME, CommonTags.YEAR, CommonTags.GENRE);

	public TagIndexUpdateCommand update(Tag tag) {
		if (ENTITY_TAGS.contains(tag)) {
			return TagIndexUpdateCommands.multiDirectionalUpdate(tag);
		}else{
			return TagIndexUpdateCommands.uniDirectionalUpdate(tag);
		}
	}

}
