/*
 * Opens the ID3v2 tag held inside a WAV file tag. The loaded tag must be a WavTag, and its ID3 tag
 * is taken out. Depending on whether that ID3 tag is version 2.2, 2.3 or 2.4, it is wrapped in the
 * matching ID3 adapter, and that adapter is placed inside an EmbeddedWavJaudioTaggerTag. Any other
 * case throws the exception built by unsupportedTagTtpe. That includes a WavTag whose ID3 tag is
 * null, because null fails every instanceof test.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.talvolor.google.base.Suppliers2;
import com.google.common.base.Supplier;

import java.io.File;

import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.wav.WavTag;

class WavFileJaudioTaggerTag extends FileLevelJaudioTaggerTag {

    public WavFileJaudioTaggerTag(Supplier<Tag> tagSupplier, File file) {
        super(tagSupplier, file);
    }

    @Override
    protected JaudioTaggerTag getChildTag(Tag loadTag) {

        if (loadTag instanceof WavTag) {
            AbstractID3v2Tag wavTag = getChildJatTag(loadTag);
            if (wavTag instanceof ID3v22Tag) {
                // The inner adapter gets a supplier seeded with the ID3 tag already extracted
                // here. The outer wrapper keeps the file-level tagSupplier.
                return new EmbeddedWavJaudioTaggerTag(tagSupplier, file, new Id3v22JaudioTaggerTag(Suppliers2.memoizeSoftlyOnlyInitial(tagSupplier, wavTag), file));
            } else if (wavTag instanceof ID3v23Tag) {
                return new EmbeddedWavJaudioTaggerTag(tagSupplier, file, new Id3v23JaudioTaggerTag(Suppliers2.memoizeSoftlyOnlyInitial(tagSupplier, wavTag), file));
            } else if (wavTag instanceof ID3v24Tag) {
                return new EmbeddedWavJaudioTaggerTag(tagSupplier, file, new Id3v24JaudioTaggerTag(Suppliers2.memoizeSoftlyOnlyInitial(tagSupplier, wavTag), file));
            } else {
                throw unsupportedTagTtpe(loadTag);
            }
        }

        // Any loaded tag that is not a WavTag ends here.
        throw unsupportedTagTtpe(loadTag);
    }

    @Override
    protected AbstractID3v2Tag getChildJatTag(Tag loadTag) {
        // The cast requires a WavTag, which getChildTag checks before calling.
        return ((WavTag) loadTag).getID3Tag();
    }
}
