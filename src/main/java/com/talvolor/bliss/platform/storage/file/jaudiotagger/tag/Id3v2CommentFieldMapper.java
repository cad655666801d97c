/*
 * Reads the comment from ID3v2 COMM frames. Only frames whose description is null or empty count.
 * The first of these in tag order is decoded with the shared ID3v2 helper, and writes are
 * inherited.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.framebody.FrameBodyCOMM;

public class Id3v2CommentFieldMapper extends DefaultTextualTagFieldMapper {

	public static final Id3v2CommentFieldMapper INSTANCE = new Id3v2CommentFieldMapper();

	@Override
	public Tag getTag() {
		return CommonTags.COMMENT;
	}

	@Override
	public String getValue(org.jaudiotagger.tag.Tag tag) throws UnsupportedPropertyRetrievalException {
		// only COMM frames without a description count as the comment
		List<TagField> fields = tag.getFields(FieldKey.COMMENT);
		ArrayList<AbstractID3v2Frame> simpleComments = Lists.newArrayList();
		for (TagField tagField : fields) {
			AbstractID3v2Frame frame = (AbstractID3v2Frame) tagField;
			FrameBodyCOMM commentFrameBody = (FrameBodyCOMM)frame.getBody();
			String desc = commentFrameBody.getDescription();
			if (desc != null && desc.length() != 0) {
				continue;
			}
			simpleComments.add(frame);
		}

		// If every comment frame has a description, the result is null, even though comments
		// exist.
		if (simpleComments.isEmpty()) {
			return null;
		}

		// The first description-free frame wins, and any later ones are ignored.
		return getValue((TagTextField) simpleComments.iterator().next());
	}

	@Override
	public String getValue(TagTextField textField) {
		AbstractID3v2Frame frame = (AbstractID3v2Frame)textField;
		// The frame content is decoded with the same static helper the vanilla ID3v2 mappers
		// provide.
		return VanillaId3v2TagFieldMapper.getFirstNonBlankValueIfNullSeparator(frame.getContent());
	}
}
