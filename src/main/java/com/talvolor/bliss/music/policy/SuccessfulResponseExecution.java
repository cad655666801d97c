/*
 * Immutable Execution that always reports SUCCESS and carries a cost, an optional message and an
 * album update. Instances start from costing and are refined by message and update, each of which
 * returns a new object; serialization swaps in a private proxy holding the same three fields and
 * rebuilds the execution on read.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.util.Option;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class SuccessfulResponseExecution implements Execution, java.io.Serializable {

    private final int cost;
    private final String msg;
    private final AlbumMapper.AlbumUpdate update;

    private SuccessfulResponseExecution(int cost, String msg, AlbumMapper.AlbumUpdate update) {
        this.cost = cost;
        this.msg = msg;
        this.update = update;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new SuccessfulResponseExecutionSerialisationProxy(this);
    }

    private static final class SuccessfulResponseExecutionSerialisationProxy implements Serializable {
        private final int cost;
        private final String msg;
        private final AlbumMapper.AlbumUpdate update;


        public SuccessfulResponseExecutionSerialisationProxy(SuccessfulResponseExecution exec) {
            msg = exec.msg;
            update = exec.update;
            cost = exec.cost;

        }

        private Object readResolve() throws ObjectStreamException {
            return new SuccessfulResponseExecution(cost, msg, update);
        }
    }


    @Override
    public int getCost() {
        return cost;
    }

    @Override
    public String getMessage() {
        return msg;
    }


    @Override
    public State getState() {
        return State.SUCCESS;
    }

    /**
     * Starting point: message null, and update NullAlbumUpdate.INSTANCE rather than null.
     */
    public static SuccessfulResponseExecution costing(int cost) {
        return new SuccessfulResponseExecution(cost, null, NullAlbumUpdate.INSTANCE);
    }

    /**
     * Copies cost and update, so costing(3).message("done") leaves the costing(3) object
     * unchanged.
     */
    public SuccessfulResponseExecution message(String msg) {
        return new SuccessfulResponseExecution(cost, msg, update);
    }

    @Override
    public AlbumMapper.AlbumUpdate anyUpdate() {
        return update;
    }

    public SuccessfulResponseExecution update(AlbumMapper.AlbumUpdate update) {
        return new SuccessfulResponseExecution(cost, msg, update);
    }


    @Override
    public String toString() {
        // For costing(3).message("done") this gives "Success: done on " followed by the update's
        // latest album and " at the cost of 3"; without a message the ": ..." part is left out.
        return "Success" + (msg != null ? ": " + msg : "") + " on " + (update != null ? update.getLatestAlbum() : "") + " at the cost of " + cost;
    }

    @Override
    public Option<Throwable> getException() {
        return Option.none();
    }


}
