package com.talvolor.bliss.music.policy;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.List;

public final class Responses {
	private Responses() {
	}

	/**
	 * One holder for each descriptor, holding that descriptor's responses. Descriptors keep the
	 * order in which they first appear.
	 */
	public static Iterable<ResponseHolder> groupResponsesByDescriptorAndConvertToHolders(List<? extends Response> responses) {
		ImmutableList.Builder<ResponseHolder> holders = ImmutableList.builder();
		for (Collection<? extends Response> sameDescriptor : Multimaps.index(responses, ResponseFunctions.DESCRIPTOR).asMap().values()) {
			holders.add(ResponseHolders.aggregated(ImmutableList.copyOf(Iterables.transform(sameDescriptor, ResponseHolderFunctions.RESPONSE_HOLDER))));
		}
		return holders.build();
	}
}
