/*
 * Mutable Execution that begins in progress and is moved to success or failure by the setters or
 * by succeeded and failed, which also build the message and log it at info level. Serialization
 * goes through a private proxy that copies message, state and cost and rebuilds the object on
 * read. It never carries an album update or an exception.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class MutableResponseExecution implements Execution, java.io.Serializable {

    private static final Logger LOG = Logger.getLogger(MutableResponseExecution.class);

    private String msg = null;
    private State state = null;
    private int cost = 0;

    private MutableResponseExecution(Execution.State initialState) {
        this(null, initialState, 0);
    }

    private MutableResponseExecution(String msg, State state, int cost) {
        this.msg = msg;
        this.state = state;
        this.cost = cost;
    }

    /**
     * The only public way to create one: state IN_PROGRESS, message null, cost 0.
     */
    public static MutableResponseExecution begin() {
        return new MutableResponseExecution(Execution.State.IN_PROGRESS);
    }

    /**
     * Java serialization writes the proxy in place of this object; readResolve on the proxy turns
     * it back into a MutableResponseExecution.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new MutableResponseExecutionSerialisationProxy(this);
    }

    private static final class MutableResponseExecutionSerialisationProxy implements Serializable {
        private String msg = null;
        private Execution.State state = null;
        private int cost = 0;

        public MutableResponseExecutionSerialisationProxy(MutableResponseExecution exec) {
            msg = exec.msg;
            state = exec.state;
            cost = exec.cost;

        }

        private Object readResolve() throws ObjectStreamException {
            return new MutableResponseExecution(msg, state, cost);
        }
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public void setState(Execution.State state) {
        this.state = state;
    }

    public void setCost(int cost) {
        this.cost = cost;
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
    public Execution.State getState() {
        return state;
    }

    /**
     * The throwable is kept only as text: its stack trace is appended after a newline, and
     * getException still returns none.
     */
    public void failed(String errMsg, Throwable t) {
        state = Execution.State.FAILURE;
        msg = errMsg + "\n" + ExceptionUtils.getStackTrace(t);
        if (LOG.isInfoEnabled()) {
            LOG.info("Failed: " + msg);
        }

    }

    /**
     * Joiner drops null entries, so ["disk full", null, "timeout"] gives "disk full,timeout", and
     * an empty list gives an empty message. Cost is left unchanged.
     */
    public void failed(List<String> failureMsgs) {
        state = Execution.State.FAILURE;
        msg = Joiner.on(",").skipNulls().join(failureMsgs);
        if (LOG.isInfoEnabled()) {
            LOG.info("Failed: " + msg);
        }
    }

    public void succeeded(List<String> msgs) {
        state = Execution.State.SUCCESS;
        msg = Joiner.on(",").skipNulls().join(msgs);
        if (LOG.isInfoEnabled()) {
            LOG.info("Succeeded: " + msg);
        }
    }

    @Override
    public AlbumMapper.AlbumUpdate anyUpdate() {
        return NullAlbumUpdate.INSTANCE;
    }

    @Override
    public Option<Throwable> getException() {
        return Option.none();
    }

}
