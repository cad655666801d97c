package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;

/**
 * How a number token is written, e.g. 1 as "1" or as "01".
 */
public interface LeadingZeroStrategy {

	String format(int number, Album album) throws UnsetPropertyException;
}
