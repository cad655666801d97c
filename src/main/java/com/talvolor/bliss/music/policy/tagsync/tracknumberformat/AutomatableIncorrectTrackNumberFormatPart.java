/*
 * Marks a badly formatted track number in the same way as its parent, but wraps the parent's
 * set-tag response in AutomatableWrappedResponse. Serialisation writes a proxy that keeps the
 * node, the expected value and the description, and reading it back rebuilds this subclass rather
 * than the parent.
 */
package com.talvolor.bliss.music.policy.tagsync.tracknumberformat;

import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.response.AutomatableWrappedResponse;
import com.talvolor.bliss.platform.storage.StorageNode;

import java.io.ObjectStreamException;

import org.apache.log4j.Logger;

public class AutomatableIncorrectTrackNumberFormatPart extends
        IncorrectTrackNumberFormatPart{

    private static final Logger LOG = Logger.getLogger(AutomatableIncorrectTrackNumberFormatPart.class);

    public AutomatableIncorrectTrackNumberFormatPart(StorageNode node, String expected) {
        // The padding note is appended when the node does not answer OK for the track-number tag.
        super(node,expected, "Incorrect track number format."+(paddingIsSupported(node) ? "" : " Padding track number is not supported in ID3v2 tags."));//Unfortunately in ID3 padded track numbers are not supported
    }
    public AutomatableIncorrectTrackNumberFormatPart(StorageNode storageNode, String expected, String desc) {
        super(storageNode, expected, desc);
    }

    private Object writeReplace() throws ObjectStreamException {
        return new AutomatableIncorrectTrackNumberFormatPartSerialisationProxy(this);
    }

    private static final class AutomatableIncorrectTrackNumberFormatPartSerialisationProxy extends IncorrectTrackNumberFormatPartSerialisationProxy{
        public AutomatableIncorrectTrackNumberFormatPartSerialisationProxy(AutomatableIncorrectTrackNumberFormatPart part) {
           super(part);
        }
        /**
         * Uses the three-argument constructor, so the stored description comes back as written and
         * padding support is not queried again.
         */
        private Object readResolve() throws ObjectStreamException{
            return new AutomatableIncorrectTrackNumberFormatPart(firstSn(), expected, desc);
        }
    }
	
	@Override
    protected Response createResponse() {
        // The parent's getResponses calls this method, so callers receive the wrapped response.
        return new AutomatableWrappedResponse(super.createResponse());
    }
}
