/*
 * Turns storage events into policy compliance runs: events are narrowed to album updates, and
 * those albums are fed to a policy executor on the configured scheduler, which emits compliance
 * executions. Each subscription to either rescan form registers one unit of work with the progress
 * monitor and marks it done when the stream ends. The event-supplier form also routes execution
 * through a cancellation guard and gives it a per-event action that marks an album's compliance
 * update as cancelled. start runs the storage subsystem's startup stream through the buffered
 * executor.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.AlbumComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.ComplianceContainer;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.policy.ExecutePoliciesAndWriteCompliancyFlowable;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ScanActivitySource;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.bus.MusicModelEvent;
import com.talvolor.rxjava.RxJavaPipelineStages;
import com.talvolor.util.function.MoreSuppliers;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.apache.log4j.Logger;
import org.reactivestreams.Subscription;

public interface RescanClient {

    /**
     * rescans the supplied events
     */
    Flowable<ComplianceExecution<ComplianceContainer>> rescan(MoreSuppliers.ParameterisedExceptionSupplier<Flowable<MusicModelEvent>, InterruptedException> source, final WriteableProgressMonitor progressMonitor) throws InterruptedException;

    /**
     * rescans the folders
     */
    Flowable<ComplianceExecution<ComplianceContainer>> rescan(final Iterable<? extends StorageNode> source, final WriteableProgressMonitor progressMonitor) throws InterruptedException;

    Flowable<ComplianceExecution<ComplianceContainer>> start(final WriteableProgressMonitor progressMonitor) throws InterruptedException;


    public static RescanClient impl(Client context) {
        // Policy execution runs on RxJava's computation scheduler; the public constructor accepts
        // any other scheduler.
        return new RescanClientImpl(context, Schedulers.computation());
    }

    class RescanClientImpl implements RescanClient {
        private static final Logger LOG = Logger.getLogger(RescanClientImpl.class);
        private final Client client;
        /**
         * Given to both the plain and the buffered policy executors.
         */
        private final Scheduler policyExecutionScheduler;
        private static final String RESCAN_MSG = "Rescanning...";

        public RescanClientImpl(Client client, Scheduler policyExecutionScheduler) {
            this.client = client;
            this.policyExecutionScheduler = policyExecutionScheduler;
        }

        @Override
        public Flowable<ComplianceExecution<ComplianceContainer>> rescan(MoreSuppliers.ParameterisedExceptionSupplier<Flowable<MusicModelEvent>, InterruptedException> source, WriteableProgressMonitor progressMonitor) throws InterruptedException {
            // source.get() runs when rescan is called, not on subscribe, which is why this method
            // declares InterruptedException.
            return source.get()
                    .doOnSubscribe(rescanStarted(progressMonitor))
                    .compose(RxJavaPipelineStages.onCancel(guard -> upstream ->
                                    upstream.compose(withUpdates())
                                            .compose(flowable -> {
                                                try {
                                                    // If executeIfProceedable yields no result, or
                                                    // throws, the albums map to an empty stream rather
                                                    // than an error; a failure is only logged at warn
                                                    // level.
                                                    return guard.executeIfProceedable(() -> {
                                                                        return executePolicies().apply(flowable);
                                                                    }
                                                            )
                                                            .orElseGet(Flowable::empty);
                                                } catch (Exception e) {
                                                    LOG.warn("Failed to execute via guard", e);
                                                    return Flowable.empty();
                                                }
                                            }),
                            event -> {
                                // Per-event action passed to onCancel: it builds a compliance
                                // update for the event's album against the current music model and
                                // activity stream and marks it cancelled.
                                new AlbumComplianceUpdate(client.getContext().getStorageSubsystem().getMusicModelFromSubsystem(),
                                        client.getActivityStream(),
                                        event.album()).cancelled();
                            }, 10, 5))
                    .doFinally(rescanFinished(progressMonitor));
        }

        protected FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>>
        executePolicies() {
            // Plain executor used by both rescan forms; start uses the buffered variant below.
            return ExecutePoliciesAndWriteCompliancyFlowable.execute(this.policyExecutionScheduler, client.getContext());
        }

        protected FlowableTransformer<Album, ComplianceExecution<ComplianceContainer>>
        executePoliciesBuffered() {
            return ExecutePoliciesAndWriteCompliancyFlowable.executeBuffered(this.policyExecutionScheduler, client.getContext());
        }

        private FlowableTransformer<MusicModelEvent, Album> withUpdates() {
            // Only UPDATE events pass and are mapped to their album; every other event type is
            // dropped before policy execution.
            return f -> f.filter(event -> MusicModelEvent.EventType.UPDATE == event.eventType())
                    .map(MusicModelEvent::album);
        }

        @Override
        public Flowable<ComplianceExecution<ComplianceContainer>> rescan(final Iterable<? extends StorageNode> source, final WriteableProgressMonitor progressMonitor) throws InterruptedException {
            // The doOnNext step runs for every emitted event, not once per rescan. Each event
            // logs a message and posts an activity; one unit of work is registered on subscribe.
            Flowable<MusicModelEvent> windowedUpdates = client.getContext().getStorageSubsystem().rescan(source)
                    .doOnNext(event -> {
                        String msg = "Started rescan";
                        if (LOG.isInfoEnabled()) {
                            LOG.info(msg);
                        }
                        client.getActivityStream().newActivity(ActivityBuilders.textActivity(ScanActivitySource.INSTANCE,  msg));
                    })
                    .doOnSubscribe(rescanStarted(progressMonitor));

            // Unlike the supplier form, this path has no cancellation guard, so albums go straight
            // to the plain executor.
            Flowable<Album> withUpdates = windowedUpdates.compose(withUpdates());
            return withUpdates
                    .compose(this.executePolicies())
                    .doFinally(() -> {
                        // doFinally runs after the terminal signal has passed downstream, so on
                        // completion the log below is written before the unit is marked worked.
                        progressMonitor.worked(1, RESCAN_MSG);
                    }).doOnComplete(() -> {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Completed rescan");
                        }
                    });
        }

        @Override
        public Flowable<ComplianceExecution<ComplianceContainer>> start(WriteableProgressMonitor progressMonitor) throws InterruptedException {
            Flowable<Album> updates = client.getContext().getStorageSubsystem().start()
                    .compose(withUpdates());
            // No progress units are registered here; startup albums go through the buffered
            // executor instead of the plain one.
            return updates.compose(this.executePoliciesBuffered());
        }

        private static Action rescanFinished(WriteableProgressMonitor pm) {
            // Pairs with rescanStarted: one unit registered per subscription, one unit marked
            // worked when that stream ends.
            return () -> pm.worked(1, RESCAN_MSG);
        }

        private static Consumer<? super Subscription> rescanStarted(WriteableProgressMonitor progressMonitor) {
            // The subscription itself is ignored; only the one-unit willWork call matters.
            return (Subscription subscription) -> progressMonitor.willWork(1, RESCAN_MSG);
        }
    }
}
