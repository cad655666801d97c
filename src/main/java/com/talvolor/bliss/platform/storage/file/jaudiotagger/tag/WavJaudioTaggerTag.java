/*
 * Tag for WAV files that adds nothing to JaudioTaggerTag except reporting its runtime simple class
 * name as the container type.
 */
package com.talvolor.bliss.platform.storage.file.jaudiotagger.tag;

import com.google.common.base.Supplier;

import java.io.File;

import org.jaudiotagger.tag.Tag;

class WavJaudioTaggerTag extends JaudioTaggerTag {
    public WavJaudioTaggerTag(Supplier<Tag> loader, File musicFileObject) {
        super(loader, musicFileObject);
    }

    @Override
    public String getContainerType() {
        return this.getClass().getSimpleName();
    }

}
