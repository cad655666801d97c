/*
 * Specialises the generic parser to medium infos: createInfo makes an ImmutableMediumInfo holding
 * the given URL and score.
 */
package com.talvolor.bliss.music.info.common;

import com.talvolor.bliss.music.info.MediumInfo;

import java.net.URL;

/**
 * Parses inputs of type I into MediumInfos.
 */
public abstract class GenericMediumInfoParser<I> extends GenericInfoParser<I, MediumInfo> {

    @Override
    protected ImmutableInfo<MediumInfo> createInfo(final URL url, final double scoreOfInputForInfo) {
        return new ImmutableMediumInfo(url, scoreOfInputForInfo);
    }
}
