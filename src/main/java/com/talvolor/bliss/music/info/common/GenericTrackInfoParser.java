/*
 * Specialises the generic info parser so that each info it creates is a track info, built from the
 * input's URL and its score.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.TrackInfo;

import java.net.URL;

/**
 * Parses inputs of type I into TrackInfos.
 */
public abstract class GenericTrackInfoParser<I> extends GenericInfoParser<I, TrackInfo> {

    @Override
    protected ImmutableInfo<TrackInfo> createInfo(final URL url, final double scoreOfInputForInfo) {
        return new ImmutableTrackInfo(url, scoreOfInputForInfo);
    }
}
