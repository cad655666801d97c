/*
 * A variant of the incorrect track number format part for nodes whose tags cannot hold a padded
 * track number. It keeps the same node, expected value and NONCOMPLIANT state, but it offers no
 * response. It serialises through its own proxy, so it comes back as this subtype rather than the
 * base class.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

public class PaddingUnsupportedIncorrectTrackNumberFormatPart   extends IncorrectTrackNumberFormatPart
                                                                implements Serializable {

    public PaddingUnsupportedIncorrectTrackNumberFormatPart(StorageNode node, String expected) {
        this(node, expected, "Incorrect track number format. Padding track number is not supported in ID3v2 tags.");
    }
    
    /**
     * Lets the proxy restore a stored description instead of the default ID3v2 text.
     */
    protected PaddingUnsupportedIncorrectTrackNumberFormatPart(StorageNode node, String expected, String desc) {
        super(node, expected, desc);
    }

    private Object writeReplace() throws ObjectStreamException {
        return new PaddingUnsupportedIncorrectTrackNumberFormatPartSerialisationProxy(this);
    }
    
    @Override
    public List<ResponseHolder> getResponses(ResponseBroker broker) {
        // An empty list means the policy reports the problem but offers no automated tag change.
        return ImmutableList.of();
    }

    protected static class PaddingUnsupportedIncorrectTrackNumberFormatPartSerialisationProxy extends IncorrectTrackNumberFormatPart.IncorrectTrackNumberFormatPartSerialisationProxy {

        public PaddingUnsupportedIncorrectTrackNumberFormatPartSerialisationProxy(PaddingUnsupportedIncorrectTrackNumberFormatPart part) {
            super(part);
        }
        
        /**
         * Rebuilding this subtype keeps the empty response list after deserialisation.
         */
        private Object readResolve() throws ObjectStreamException {
            return new PaddingUnsupportedIncorrectTrackNumberFormatPart(firstSn(), expected, desc);
        }
    }
}
