/*
 * Represents a noncompliant track-number tag on one storage node, together with the padded value
 * the tag should hold, and offers a single set-tag response that writes that value. getResponses
 * builds its response through createResponse, which subclasses override to wrap the response.
 * Serialisation goes through a protected proxy that saves the expected value and the description
 * and keeps the node among its parent proxy's affected nodes. Because the proxy is protected,
 * subclasses can reuse it to rebuild themselves.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.google.base.Optionals;
import com.talvolor.util.Option;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class IncorrectTrackNumberFormatPart extends
		DefaultIndividualTagComplianceAssessmentPart implements Serializable {

	private static final Logger LOG = Logger.getLogger(IncorrectTrackNumberFormatPart.class);
	/**
	 * The track-number text the fix should write, e.g. "07". The proxy and createResponse both
	 * read it back.
	 */
	protected final String expected;
	public static final String NAME = "Track number";
	public static final String RESPONSE_DESCRIPTOR_INCORRECT_TRACK_NUMBER_FORMAT = "Incorrect track number formats";

	public IncorrectTrackNumberFormatPart(StorageNode node, String expected) {
		this(node, expected, "Incorrect track number format");
	}
	protected IncorrectTrackNumberFormatPart(StorageNode node, String expected, final String desc) {
		super(CommonTags.TRACK_NUMBER,
				"Track number", ComplianceState.NONCOMPLIANT,
                desc, Optional.of(ImmutableList.of(node)));
		this.expected = expected;
	}
    private Object writeReplace() throws ObjectStreamException {
        return new IncorrectTrackNumberFormatPartSerialisationProxy(this);
    }

    protected static class IncorrectTrackNumberFormatPartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {

        protected final String expected;
        protected final String desc;

        public IncorrectTrackNumberFormatPartSerialisationProxy(IncorrectTrackNumberFormatPart part) {
            super(part);
            this.expected = part.expected;
            this.desc = part.getDetail();
        }

        private Object readResolve() throws ObjectStreamException{
            return new IncorrectTrackNumberFormatPart(firstSn(), expected, desc);
        }

        /**
         * Takes the first affected node. Parts built by the constructor above always hold exactly
         * one.
         */
        protected StorageNode firstSn() {
            return affectedNodes.get().iterator().next();
        }
    }

    @Override
    public List<ResponseHolder> getResponses(ResponseBroker broker) {
        return ImmutableList.of(ResponseHolders.ofResponse(createResponse()));
    }

    protected Response createResponse(){
        // The response targets every affected node, flattened out of the optional, and sets the
        // track-number tag to the expected value.
        return new SetTagResponse(Option.some("Incorrect track number formats"), ImmutableList.copyOf(Optionals.flatten(getAffectedStorageNodes())), CommonTags.TRACK_NUMBER, expected, Optional.<String>absent());
    }

    protected static boolean paddingIsSupported(StorageNode node) {
        try {
            // Only an OK answer counts as support. Any other value returned for the tag, and any
            // IOException, yields false.
            switch (node.supports(CommonTags.TRACK_NUMBER)) {
                case OK:
                    return true;
                default:
                    return false;
            }
        } catch (IOException e) {
            LOG.warn("Failed to work out whether padded track numbers are supported, so will not supply a fix", e);
            return false;
        }
    }

}
