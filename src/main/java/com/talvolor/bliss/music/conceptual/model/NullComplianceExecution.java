/*
 * Placeholder compliance execution that reports FAILURE with zero cost, a null message, no
 * exception, no album update and NullCompliance as its compliance.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.AlbumUpdates;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.NullCompliance;
import com.talvolor.util.Option;

import java.io.Serializable;

public class NullComplianceExecution<T extends Compliance> implements ComplianceExecution<T>, Serializable {

    /**
     * Raw shared instance; newInstance gives a typed one and creates a new object on each call.
     */
    public static NullComplianceExecution INSTANCE = newInstance();

    public static <T extends Compliance> NullComplianceExecution<T> newInstance() {
        return new NullComplianceExecution<T>();
    }

    private NullComplianceExecution() {
    }

    @Override
    public Execution.State getState() {
        return Execution.State.FAILURE;
    }

    @Override
    public AlbumMapper.AlbumUpdate anyUpdate() {
        return AlbumUpdates.none();
    }

    @Override
    public T getCompliance() {
        // Whatever T a caller chose, this returns the shared NullCompliance instance through an
        // unchecked cast.
        return (T) NullCompliance.INSTANCE;
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public int getCost() {
        return 0;
    }

    @Override
    public Option<Throwable> getException() {
        return Option.none();
    }
}
