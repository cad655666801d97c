/*
 * Formats a number in plain decimal and ignores the album, so 7 gives "7".
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;

/**
 * Writes the number with no leading zeros.
 */
public class RawLeadingZeroStrategy implements LeadingZeroStrategy {

	/**
	 * Has no fields, so one shared instance serves every caller.
	 */
	public static final RawLeadingZeroStrategy INSTANCE = new RawLeadingZeroStrategy();

	@Override
	public String format(final int number, final Album album) {
		return Integer.toString(number);
	}
}
