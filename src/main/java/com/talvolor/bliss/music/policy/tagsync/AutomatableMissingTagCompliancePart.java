/*
 * A missing-tag compliance part built with exactly one expected value, whose responses come back
 * wrapped as automatable. Serialisation writes a proxy holding the album, tag, single expected
 * value and actual value, and reading rebuilds this subclass rather than the base part.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.response.AutomatableWrappedResponse;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;

public class AutomatableMissingTagCompliancePart extends MissingTagCompliancePart {

	public AutomatableMissingTagCompliancePart(Album album, Tag tag, String expected, String actual) {
		super(album, tag, ImmutableList.of(expected), actual);
	}

	private Object writeReplace() throws ObjectStreamException {
		// The constructor stores exactly one expected value, so taking the first one loses
		// nothing.
		return new AutomatableMissingTagCompliancePartSerialisationProxy(getAlbum(), tag, getExpected().iterator().next(), getActual());
	}

	private static final class AutomatableMissingTagCompliancePartSerialisationProxy extends MissingTagCompliancePartSerialisationProxy {
		public AutomatableMissingTagCompliancePartSerialisationProxy(Album album, Tag tag, String expected, String actual) {
			super(album, tag, ImmutableList.of(expected), actual);
		}

		private Object readResolve() throws ObjectStreamException {
			return new AutomatableMissingTagCompliancePart(album, tag, expected.iterator().next(), actual);
		}
	}

	/**
	 * Wraps the first response the superclass creates in an AutomatableWrappedResponse, so the
	 * result always has one element; iterator().next() throws if the superclass yields no
	 * response.
	 */
	@Override protected Iterable<Response> createResponse() {
		return ImmutableList.of((Response) new AutomatableWrappedResponse(super.createResponse().iterator().next()));
	}
}
