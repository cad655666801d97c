package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;

import org.apache.commons.lang3.StringUtils;

/**
 * Left pads the number with zeros to a minimum length.
 */
public abstract class PaddingLeadingZeroStrategy implements LeadingZeroStrategy {

	/**
	 * Pads to a fixed length, e.g. 2 for "&lt;tracknumber:nn&gt;".
	 */
	public static PaddingLeadingZeroStrategy ofLength(final int length) {
		return new PaddingLeadingZeroStrategy() {
			@Override
			protected int findMinimumLength(final Album album) {
				return length;
			}
		};
	}

	@Override
	public String format(final int number, final Album album) throws UnsetPropertyException {
		return StringUtils.leftPad(Integer.toString(number), findMinimumLength(album), '0');
	}

	protected abstract int findMinimumLength(Album album) throws UnsetPropertyException;
}
