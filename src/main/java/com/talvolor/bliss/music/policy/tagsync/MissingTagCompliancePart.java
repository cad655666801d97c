/*
 * A noncompliant part for a tag that has no value on an album, carrying the values the tag source
 * suggested. getResponses turns each suggested value into one SetTagResponse. On serialization the
 * part is replaced by a proxy holding the album, tag, suggestions and actual value. When read
 * back, the proxy rebuilds the part through the public constructor.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.WordUtils;

public class MissingTagCompliancePart extends
		DefaultIndividualTagComplianceAssessmentPart implements Serializable {

	/**
	 * Shared with the no-information and present-tag parts, so all three report under the same
	 * identification.
	 */
	public static final ComplianceAssessmentIdentification CAP_ID = ComplianceAssessmentIdentification
			.valueOf(
					MissingTagCompliancePart.class.getSimpleName())
			.withSummary("Missing tags");

	private final Album album;
	private final Iterable<String> expected;
	private final String actual;

	public static final String NAME = "missingTag";

	public MissingTagCompliancePart(Album album, Tag tag,
			Iterable<String> expected, String actual) {
		// The detail capitalises each word of the tag's text; for a tag whose toString is "genre"
		// it reads "Genre is unset".
		super(tag, NAME, ComplianceState.NONCOMPLIANT, WordUtils
				.capitalize(tag.toString()) + " is unset", CAP_ID);
		this.album = album;
		this.expected = expected;
		this.actual = actual;

	}

	/**
	 * Serialization writes the proxy instead of this object, so only the four values passed to it
	 * are stored.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new MissingTagCompliancePartSerialisationProxy(album, tag,
				expected, actual);
	}

	protected static class MissingTagCompliancePartSerialisationProxy extends
			DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {

		protected final Album album;
		protected final Iterable<String> expected;
		protected final String actual;

		public MissingTagCompliancePartSerialisationProxy(Album album, Tag tag,
				Iterable<String> expected, String actual) {
			super(tag);
			this.album = album;
			this.expected = expected;
			this.actual = actual;
		}

		private Object readResolve() throws ObjectStreamException {
			return new MissingTagCompliancePart(album, tag, expected, actual);
		}

	}

	@Override
	public List<ResponseHolder> getResponses(ResponseBroker broker) {
		// Lists.transform is a lazy view, so ImmutableList.copyOf first makes the responses once;
		// OF_RESPONSE is then applied each time an element is read.
		return Lists.transform(ImmutableList.copyOf(createResponse()),
				ResponseHolders.OF_RESPONSE);
	}

	protected Iterable<Response> createResponse() {
		return Iterables.transform(expected, new Function<String, Response>() {

			@Override
			public Response apply(String input) {
				// Every suggestion for a tag gets the same identifier, NAME plus the tag name; for
				// a tag named GENRE this is "missingTag-GENRE".
				return new SetTagResponse(Option.some(NAME + "-"
						+ tag.name()), album, tag, input);
			}

		});
	}

	public Iterable<String> getExpected() {
		return expected;
	}

	protected String getActual() {
		return actual;
	}

	protected Album getAlbum() {
		return album;
	}
	
	@Override
	public ComplianceAssessmentIdentification getId() {
		return CAP_ID;
	}



}
