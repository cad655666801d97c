/*
 * Chooses the ID3 wrapper for a tag loaded from a DSF file by the tag's runtime class.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.google.base.Suppliers2;
import com.google.common.base.Supplier;

import java.io.File;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

class DsfFileJaudioTaggerTag extends FileLevelJaudioTaggerTag {

	public DsfFileJaudioTaggerTag(Supplier<Tag> tagSupplier, File file) {
		super(tagSupplier, file);
	}

	@Override
	protected JaudioTaggerTag getChildTag(Tag loadTag) {
		// Checked in order ID3v1, v2.2, v2.3, v2.4; each wrapper gets
		// Suppliers2.memoizeSoftlyOnlyInitial over tagSupplier and the already loaded tag, plus
		// the same file.
		if(loadTag instanceof AbstractID3v1Tag) {
			return new Id3v1JaudioTaggerTag(Suppliers2.memoizeSoftlyOnlyInitial(this.tagSupplier, loadTag), this.file);
		}
		if(loadTag instanceof ID3v22Tag) {
			return new Id3v22JaudioTaggerTag(Suppliers2.memoizeSoftlyOnlyInitial(this.tagSupplier, loadTag), this.file);
		}
		if(loadTag instanceof ID3v23Tag) {
			return new Id3v23JaudioTaggerTag(Suppliers2.memoizeSoftlyOnlyInitial(this.tagSupplier, loadTag), this.file);
		}
		if(loadTag instanceof ID3v24Tag) {
			return new Id3v24JaudioTaggerTag(Suppliers2.memoizeSoftlyOnlyInitial(this.tagSupplier, loadTag), this.file);
		}
		// Any other tag class ends here with the exception built by unsupportedTagTtpe.
		throw unsupportedTagTtpe(loadTag);
	}

}
