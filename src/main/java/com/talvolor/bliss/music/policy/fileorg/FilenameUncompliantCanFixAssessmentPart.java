/*
 * Marks a track whose path is wrong and can be fixed, offering exactly one response: a
 * ChangeFilePathResponse built from the assessment record and the storage node factory. Both are
 * kept in fields. Serialization replaces the part with a proxy carrying both, so readResolve can
 * rebuild it.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;

class FilenameUncompliantCanFixAssessmentPart extends
        FilenameUncompliantAssessmentPart<FilenameUncompliantAssessmentRecord> implements Serializable
{
    private static final class FilenameUncompliantCanFixAssessmentPartSerialisationProxy
            extends
            DefaultFilenameComplianceAssessmentPart.DefaultFilenameComplianceAssessmentPartSerialisationProxy<FilenameUncompliantAssessmentRecord>
    {
        /**
         * Serialized along with the record because rebuilding the part, and so its responses,
         * requires the factory.
         */
        private final StorageNodeFactory snFactory;

        public FilenameUncompliantCanFixAssessmentPartSerialisationProxy(
                final FilenameUncompliantAssessmentRecord assessmentRecord, final StorageNodeFactory snFactory)
        {
            super(assessmentRecord);
            this.snFactory = snFactory;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new FilenameUncompliantCanFixAssessmentPart(assessmentRecord, snFactory);
        }
    }

    private final StorageNodeFactory snFactory;

    public FilenameUncompliantCanFixAssessmentPart(final FilenameUncompliantAssessmentRecord assessmentRecord,
            StorageNodeFactory snFactory)
    {
        super(assessmentRecord);
        this.snFactory = snFactory;
    }

    private Object writeReplace() throws ObjectStreamException
    {
        // The factory is included in the proxy because getResponses passes it to every
        // ChangeFilePathResponse it creates.
        return new FilenameUncompliantCanFixAssessmentPartSerialisationProxy(assessmentRecord, snFactory);
    }

    /**
     * Each call builds a new ChangeFilePathResponse and returns it as a one-element list.
     */
    public Iterable<ResponseHolder> getResponses(final ResponseBroker broker)
    {
        return Collections.singletonList(ResponseHolders.ofResponse(new ChangeFilePathResponse(assessmentRecord,
                snFactory)));
    }
}
