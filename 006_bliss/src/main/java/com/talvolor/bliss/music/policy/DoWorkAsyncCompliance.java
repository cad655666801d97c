/*
 * Compliance whose execute hands work to a background thread and at once returns a mutable
 * execution that subclasses fill in from doWork. State and title are fixed at construction, while
 * detail, progress and thumbnail are constant. Any throwable from doWork marks the execution
 * failed and sends a noncompliant update through notifyComplianceUpdate.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.AbstractCompliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class DoWorkAsyncCompliance extends DoWorkCompliance {

    private static final Logger LOG = Logger.getLogger(DoWorkAsyncCompliance.class);

    private final ComplianceState currentState;
    private final String title;
    /**
     * Each instance gets its own executor, so work items from one instance run one at a time in
     * submission order, while separate instances can run concurrently.
     */
    private transient Executor executor = newWorkExecutor();

    private static Executor newWorkExecutor() {
        // One thread with an unbounded queue. Allowing core timeout lets that thread end after 60
        // idle seconds and be recreated for the next task.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public DoWorkAsyncCompliance(ComplianceState currentState, String title) {
        // Creation time defaults to the current wall-clock time in milliseconds.
        this(currentState, title, System.currentTimeMillis());
    }

    public DoWorkAsyncCompliance(ComplianceState currentState, String title, long created) {
        super(created);
        this.currentState = currentState;
        this.title = title;
    }

    protected abstract void doWork(Platform platform, MutableResponseExecution execution);

    protected static class DoWorkAsyncComplianceSerializationProxy extends AbstractCompliance.AbstractComplianceSerializationProxy {

        protected final ComplianceState currentState;
        protected final String title;

        protected DoWorkAsyncComplianceSerializationProxy(ComplianceState currentState, String title, long created) {
            super(created);
            this.currentState = currentState;
            this.title = title;
        }
    }


    @Override
    public ComplianceState getState() {
        return currentState;
    }

    @Override
    public String getDetail() {
        return "";
    }

    @Override
    public ComplianceProgress getProgress() {
        return ComplianceProgress.PENDING;
    }

    @Override
    public URI getThumbnail() {
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public Execution execute(final Platform platform) {
        // The caller receives this object before doWork has run, so its state reflects progress
        // made later on the worker thread.
        final MutableResponseExecution mutableExecution = MutableResponseExecution.begin();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doWork(platform, mutableExecution);
                } catch (Throwable t) {
                    final String errMsg = "Unexpected exception encountered while executing work: " + t.getMessage();
                    LOG.error(errMsg, t);
                    mutableExecution.failed(errMsg, t);
                    notifyComplianceUpdate(ComplianceExecutions.free(ComplianceFactory.uncompliant(title + " failed", errMsg)));
                }
            }
        });

        return mutableExecution;
    }
}
