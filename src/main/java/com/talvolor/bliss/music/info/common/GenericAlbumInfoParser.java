/*
 * Specialises the generic parser to album infos: createInfo makes an ImmutableAlbumInfo from the
 * given URL and score.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.AlbumInfo;

import java.net.URL;

/**
 * Parses inputs of type I into AlbumInfos.
 */
public abstract class GenericAlbumInfoParser<I> extends GenericInfoParser<I, AlbumInfo> {

    @Override
    protected ImmutableInfo<AlbumInfo> createInfo(final URL url, final double scoreOfInputForInfo) {
        return new ImmutableAlbumInfo(url, scoreOfInputForInfo);
    }
}
