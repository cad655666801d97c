/*
 * Marks a wrongly formatted track number as one whose fix can be applied automatically, by
 * wrapping the parent's response in AutomatableWrappedResponse. Serialisation stores the tag,
 * node, expected value and current description. readResolve restores them through the second
 * constructor, so the stored description is kept instead of being recomputed.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.response.AutomatableWrappedResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;

import java.io.ObjectStreamException;

import org.apache.log4j.Logger;

public class AutomatableIncorrectTrackNumberFormatPart extends IncorrectTrackNumberFormatPart {


    @SuppressWarnings("unused")
	private static final Logger LOG = Logger.getLogger(AutomatableIncorrectTrackNumberFormatPart.class);

	public AutomatableIncorrectTrackNumberFormatPart(final StorageNode node,
            final String expected) {
        // The sentence about ID3v2 padding is appended only when paddingIsSupported reports false
        // for the node.
        super(node, expected, "Incorrect track number format."
            + (paddingIsSupported(node) ? ""
                : " Padding track number is not supported in ID3v2 tags."));
    }

    public AutomatableIncorrectTrackNumberFormatPart(StorageNode storageNode, String expected, String desc) {
        super(storageNode, expected, desc);
    }

    private Object writeReplace() throws ObjectStreamException {
        return new AutomatableIncorrectTrackNumberFormatPartSerialisationProxy(tag, storageNode, expected, getDetail());
    }
    
    private static final class AutomatableIncorrectTrackNumberFormatPartSerialisationProxy extends IncorrectTrackNumberFormatPartSerialisationProxy {
        public AutomatableIncorrectTrackNumberFormatPartSerialisationProxy(Tag tag, StorageNode storageNode,
            String expected, String desc) {
            super(tag, storageNode, expected, desc);
        }

        private Object readResolve() throws ObjectStreamException {
            return new AutomatableIncorrectTrackNumberFormatPart(storageNode, expected, desc);
        }
    }

    @Override
    protected Response createResponse() {
        return new AutomatableWrappedResponse(super.createResponse());
    }
    
}
