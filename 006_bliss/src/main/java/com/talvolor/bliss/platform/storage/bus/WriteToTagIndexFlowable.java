/*
 * Writes storage node events into the tag index and emits the resulting storage node updates,
 * reporting one unit of progress per event. Update events are stored and all other events are
 * deleted. A failing write is logged and skipped instead of ending the stream, and up to five
 * events are handled at once.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.FlowableStorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.rxjava.RxJavaPipelineStages;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.exceptions.Exceptions;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

class WriteToTagIndexFlowable {

    private static final int SN_EVENT_BATCH_SIZE = 5;
    private static final Logger LOG = Logger.getLogger(WriteToTagIndexFlowable.class);

    public static FlowableTransformer<FlowableStorageNotificationBusNotifiable.StorageNodeEvents, List<StorageNodeUpdate>> transformer(
            WriteableProgressMonitor pm,
            TagIndex ti
    ) {
        return (snFlowable) ->  snFlowable
                .flatMap(sne -> {
                            // Picks the parent path of any one node for the progress message,
                            // using "/" when a node has no parent; with no nodes the message falls
                            // back to "root folder".
                            Optional<String> parentFolder = Arrays.stream(sne.storageNodes()).map(sn -> Optional.ofNullable(sn.getLibraryRelativePath().getParent()).orElse("/")).distinct().findAny();
                            final String msg = "Indexing files in " + parentFolder.orElse("root folder");
                            // Progress is announced before the write and marked done after its
                            // result is emitted. When the write throws, no result is emitted, so
                            // the error handler below marks the unit as worked itself.
                            Flowable<List<StorageNodeUpdate>> f =
                                    Flowable.just(sne)
                                            .doOnNext(a -> pm.willWork(1, msg))
                                            .doAfterNext(a -> pm.worked(1, msg))
                                            .map(sne2 -> {
                                                try {
                                                    if (FlowableStorageNotificationBusNotifiable.StorageNodeEvents.Event.UPDATE.equals(sne2.eventType()))
                                                        return ti.store(sne2.storageNodes());
                                                    else
                                                        return ti.delete(sne2.storageNodes());
                                                } catch (InterruptedException e) {
                                                    // InterruptedException is checked, so it is wrapped
                                                    // as an unchecked exception to leave the lambda and
                                                    // reach the error handler.
                                                    throw Exceptions.propagate(e);
                                                }
                                            })
                                            .compose(RxJavaPipelineStages.ignoreErrors(t -> {
                                                LOG.error("Error when writing to " + TagIndex.class.getSimpleName(), t);
                                                pm.worked(1, msg);
                                            }));
                            return f;
                            },
                        false,
                        SN_EVENT_BATCH_SIZE,
                        SN_EVENT_BATCH_SIZE
                );
    }
}
