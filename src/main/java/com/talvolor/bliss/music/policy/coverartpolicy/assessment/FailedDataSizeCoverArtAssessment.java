/*
 * A data size assessment that always fails and holds a reason string. It inherits the empty
 * description and summary. A proxy carries the reason across serialisation and passes it back to
 * the constructor.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Data size assessment that failed, recording the reason why
 */
public class FailedDataSizeCoverArtAssessment extends DataSizeCoverArtAssessment implements Serializable
{
    private final String reason;

    public FailedDataSizeCoverArtAssessment(final String reason)
    {
        this.reason = reason;
    }

    private Object writeReplace() throws ObjectStreamException
    {
        return new FailedDataSizeCoverArtAssessmentSerialisationProxy(reason);
    }

    private static final class FailedDataSizeCoverArtAssessmentSerialisationProxy implements Serializable
    {
        /**
         * Named msg here but holds the same reason value.
         */
        private final String msg;

        public FailedDataSizeCoverArtAssessmentSerialisationProxy(final String msg)
        {
            this.msg = msg;
        }

        private Object readResolve() throws ObjectStreamException
        {
            return new FailedDataSizeCoverArtAssessment(msg);
        }
    }

    @Override
    public boolean isCompliant()
    {
        return false;
    }
}
