/*
 * Supplies the disc number that LeadingZeroToken formats, read from the DISC_NUMBER tag of the
 * track's storage nodes. Values are gathered into a set, so the same value repeated across nodes
 * counts once. No value gives an empty Option, one is parsed with the disc-number tag parser, and
 * two or more distinct values throw InvalidPropertyException naming them. Parameterising keeps the
 * class and swaps only the leading-zero strategy.
 */
package com.talvolor.bliss.music.policy.fileorg.pattern.token;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.DiscNumberArtifactParsers;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.model.StorageNodes;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;

public class DiscNumberToken extends LeadingZeroToken {
	
	public DiscNumberToken() {
		this(RawLeadingZeroStrategy.INSTANCE);
	}

	public DiscNumberToken(final LeadingZeroStrategy leadingZeroStrategy) {
		super(leadingZeroStrategy);
	}

	@Override
	protected String getTokenName() {
		return "Disc number";
	}
	@Override
	protected Option<Integer> getNumber(final Album album, final Track track) throws IOException, InvalidPropertyException {
		final Set<String> discNumbers = ImmutableSet.copyOf(StorageNodes.getTagsFromSns(CommonTags.DISC_NUMBER, track.getStorageNodes()));
		if (discNumbers.size()==0) {
			return Option.none();
		} else if (discNumbers.size()==1) {
			return DiscNumberArtifactParsers.tagParser().getDiskNumber(discNumbers.iterator().next());
		} else {
			throw new InvalidPropertyException("There is more than one disc number (" + discNumbers + ") tagged in " + track.getStorageNodes(), track);
		}		
	}
	
	@Override
	protected LeadingZeroStrategy createAutoLeadingZeroStrategy() {
		// Disc numbers have no album-wide automatic padding, so asking for it throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	protected Token parameterise(final LeadingZeroStrategy leadingZeroStrategy) {
		return new DiscNumberToken(leadingZeroStrategy);
	}
}
