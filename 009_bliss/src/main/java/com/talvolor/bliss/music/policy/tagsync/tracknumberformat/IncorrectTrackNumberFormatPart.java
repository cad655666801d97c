/*
 * A noncompliant assessment of one storage node's track number tag. It holds the value the tag is
 * expected to have. As its only remedy it offers a SetTagResponse that writes that value.
 * Serialisation writes a proxy with the node, the expected value and the description, and the
 * proxy rebuilds the part through the protected constructor. paddingIsSupported is a helper that
 * reports whether a node's track number tag accepts such a value.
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
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.TagSupport;
import com.talvolor.util.Option;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

public class IncorrectTrackNumberFormatPart     extends DefaultIndividualTagComplianceAssessmentPart
                                                implements Serializable {
    private static final Logger LOG = Logger.getLogger(IncorrectTrackNumberFormatPart.class);

    /**
     * This is the exact string that the offered response writes to the track number tag.
     */
    protected final String expected;
    protected final StorageNode storageNode;
    public static final String NAME = "Track number";
    
    public static final String RESPONSE_DESCRIPTOR_INCORRECT_TRACK_NUMBER_FORMAT = "Incorrect track number formats";


    public IncorrectTrackNumberFormatPart(StorageNode node, String expected) {
        this(node, expected, "Incorrect track number format");
    }
    
    /**
     * Subclasses use this constructor to supply their own description while keeping the same tag,
     * name and NONCOMPLIANT state.
     */
    protected IncorrectTrackNumberFormatPart(StorageNode node, String expected, String desc) {
        super(CommonTags.TRACK_NUMBER, 
              NAME, 
              ComplianceState.NONCOMPLIANT, 
              desc);
        this.storageNode = node;
        this.expected = expected;
    }
    
    private Object writeReplace() throws ObjectStreamException {
        // getDetail() is written as the description, so a part that deserialises through this
        // proxy keeps the text it had.
        return new IncorrectTrackNumberFormatPartSerialisationProxy(tag, storageNode, expected, getDetail());
    }
    
    @Override
    public List<ResponseHolder> getResponses(ResponseBroker broker) {
        // There is always exactly one response, and the broker is not consulted.
        return ImmutableList.of(ResponseHolders.ofResponse(createResponse()));
    }

    protected Response createResponse() {
        // The descriptor string labels the response, which targets only this part's storage node.
        return new SetTagResponse(Option.some(RESPONSE_DESCRIPTOR_INCORRECT_TRACK_NUMBER_FORMAT), 
                                  ImmutableSet.of(storageNode), 
                                  CommonTags.TRACK_NUMBER, 
                                  expected);
    }
    

    /**
     * Returns true only when the node reports OK for the track number tag. Every other support
     * value, and any read failure, gives false.
     */
    protected static boolean paddingIsSupported(StorageNode node) {
        try {
            switch (node.supports(CommonTags.TRACK_NUMBER)) {
                case OK:
                    return true;
            }
        } catch (IOException e) {
            // A failure here is logged and treated as unsupported rather than propagated.
            LOG.warn("Failed to work out whether padded track numbers are supported, so will not supply a fix", e);
        }
        return false;
    }


    protected static class IncorrectTrackNumberFormatPartSerialisationProxy extends DefaultIndividualTagComplianceAssessmentPartSerialisationProxy {
        protected final StorageNode storageNode;
        protected final String expected;
        protected final String desc;

        public IncorrectTrackNumberFormatPartSerialisationProxy(Tag tag, StorageNode storageNode, String expected, String desc) {
            super(tag);
            this.storageNode = storageNode;
            this.expected = expected;
            this.desc = desc;
        }
        
        private Object readResolve() throws ObjectStreamException {
            // Always rebuilds the base class, so subclasses need their own proxy if they are to
            // keep their type.
            return new IncorrectTrackNumberFormatPart(storageNode, expected, desc);
        }
    }
}
