/*
 * Flags a file whose embedded art count differs from the expected count, naming the first storage
 * node involved. It is always non-compliant, carries no art and offers one response that regulates
 * the art count in that node. Serialisation goes through a proxy holding the two counts and the
 * node, and the proxy rebuilds the object through the public constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.response.RegulateArtCountEmbeddedResponse;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.collect.Lists;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class IncorrectArtCountEmbeddedArtCoverArtAssessment extends DefaultCoverArtAssessment implements EmbeddedCoverArtAssessment, Serializable {

    private final int expectedCount;
    private final int actualCount;
    /**
     * The file named in the description and handed to the response; it must be non-null for
     * getDescription and the response to work.
     */
    private final StorageNode sn;

    public IncorrectArtCountEmbeddedArtCoverArtAssessment(int expectedCount, int actualCount, StorageNode firstStorageNode) {
        this.expectedCount = expectedCount;
        this.actualCount = actualCount;
        this.sn = firstStorageNode;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new IncorrectArtCountEmbeddedArtCoverArtAssessmentSerialisationProxy(expectedCount, actualCount, sn);
    }

    private static final class IncorrectArtCountEmbeddedArtCoverArtAssessmentSerialisationProxy implements Serializable {
        private final int expectedCount;
        private final int actualCount;
        private final StorageNode sn;

        public IncorrectArtCountEmbeddedArtCoverArtAssessmentSerialisationProxy(int expectedCount, int actualCount, StorageNode sn) {
            this.expectedCount = expectedCount;
            this.actualCount = actualCount;
            this.sn = sn;
        }

        private Object readResolve() throws ObjectStreamException {
            return new IncorrectArtCountEmbeddedArtCoverArtAssessment(expectedCount, actualCount, sn);
        }

    }

    @Override
    public String getDescription() {
        // Example: expected 1 and actual 3 gives "Expected 1 piece of art but there were 3 in "
        // followed by the node's library-relative path. Any expected count other than 1, including
        // 0, uses "pieces".
        return "Expected " + expectedCount + " piece" + (expectedCount == 1 ? "" : "s") + " of art but there were " + actualCount + " in " + sn.getLibraryRelativePath().getPath();
    }

    @Override
    public boolean isCompliant() {
        return false;
    }

    @Override
    public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig) {
        // The response depends only on the storage node, and a new mutable list is returned on
        // each call.
        return Lists.newArrayList(new RegulateArtCountEmbeddedResponse(sn));
    }

    @Override
    public void accept(AssessmentVisitor assessmentVisitor) {
        // Double dispatch, so the visitor runs its overload for this exact type.
        assessmentVisitor.visit(this);
    }

    @Override
    public ImageInfo getArt() {
        // Returning null here agrees with hasArt returning false.
        return null;
    }

    @Override
    public boolean hasArt() {
        return false;
    }

    @Override
    public String getSummary() {
        return "Embedded";
    }

}
