/*
 * Execution that always reports failure at zero cost. It carries a message, an optional cause, and
 * an album update that defaults to the null update. Instances are immutable, and update returns a
 * copy.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

public class FailedResponseExecution implements Execution {


    private final String msg;
    private final Throwable t;
    private final AlbumMapper.AlbumUpdate update;

    private FailedResponseExecution(String msg, Throwable t) {
        this(msg, t, NullAlbumUpdate.INSTANCE);
    }

    public FailedResponseExecution(String msg, Throwable t, AlbumMapper.AlbumUpdate update) {
        this.msg = msg;
        this.t = t;
        this.update = update;
    }

    public int getCost() {
        return 0;
    }

    public String getMessage() {
        return this.msg;
    }

    public State getState() {
        return State.FAILURE;
    }

    public Option<Throwable> getException() {
        // t is null when built through message(String) or of(...), and then none is returned.
        return Option.notNull(t);
    }

    public static FailedResponseExecution message(String msg) {
        return new FailedResponseExecution(msg, null);
    }

    public static FailedResponseExecution message(String msg, Throwable e) {
        return new FailedResponseExecution(msg, e);
    }

    public AlbumMapper.AlbumUpdate anyUpdate() {
        return update;
    }

    /**
     * Joins the failures' messages with a comma and space, e.g. "a" and "b" give "a, b", unlike
     * the bare commas used by AggregatedResponse.
     */
    public static FailedResponseExecution of(Iterable<Execution> failures) {
        return new FailedResponseExecution(Joiner.on(", ")
                                                   .join(Iterables.transform(failures, ExecutionFunctions.MESSAGE)), null);
    }

    /**
     * Leaves this instance unchanged and returns a copy with the same message and cause but the
     * new update.
     */
    public FailedResponseExecution update(AlbumMapper.AlbumUpdate update) {
        return new FailedResponseExecution(this.msg, this.t, update);
    }
}
