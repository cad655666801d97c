/*
 * Turns storage notifications into an RxJava Flowable of StorageNodeEvents. The constructor gives
 * a caller-supplied factory a subscribe callback that stores the subscriber's emitter. From then
 * on, node updates and removals are emitted as UPDATE or DELETE events, and the scan-complete and
 * scan-stopped calls complete or fail the stream. waitForUnlocked is an operator shaped for
 * flatMap that holds nodes back while any locked predicate rejects them. lockUpdates and
 * unlockUpdates edit that predicate set, and each unlock signals the retry processor so held nodes
 * are tested again.
 */
package com.talvolor.bliss.platform.storage;

import com.talvolor.bliss.platform.MutableInMemoryProgressMonitor;
import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;
import com.talvolor.rxjava.OptionalEmitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableOnSubscribe;
import io.reactivex.rxjava3.processors.PublishProcessor;
import io.vavr.API;
import io.vavr.Tuple2;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class FlowableStorageNotificationBusNotifiable 
implements StorageNotificationBusNotifiable {
    
    private final static Logger LOG = Logger.getLogger(FlowableStorageNotificationBusNotifiable.class);
    
	

	/**
	 * Starts as an empty OptionalEmitter whose callbacks only log, and is replaced through update
	 * whenever the subscribe callback runs.
	 */
	private OptionalEmitter<StorageNodeEvents> emitter =
	    OptionalEmitter.<StorageNodeEvents>empty(
	        () -> LOG.warn("Emitter is null, will not forward event"), 
	        (t) -> LOG.error("Emitter is null, but received error", t));

	private Flowable<FlowableStorageNotificationBusNotifiable.StorageNodeEvents> flowable;
	
    private final MutableInMemoryProgressMonitor pm;
    /**
     * A synchronized set guards single calls, but iterating it requires holding its lock, as
     * waitForUnlocked does.
     */
    private final Set<StorageNotificationPredicate> locked = Collections.synchronizedSet(Sets.newHashSet()); 
    /**
     * Emits one item per unlock; a signal sent before a held node's retry handler has subscribed
     * is not seen by that node.
     */
    private final PublishProcessor<Object> retry = PublishProcessor.create();  
	
	public FlowableStorageNotificationBusNotifiable(Function<FlowableOnSubscribe<StorageNodeEvents>, Flowable<StorageNodeEvents>> flowableCreator){
	    
	    // The lambda runs on subscription and swaps in the new emitter, so notify calls made
	    // before any subscriber reach the logging empty emitter.
	    flowable = flowableCreator.apply(
                (emitter) -> this.emitter = this.emitter.update(emitter));
	    pm = new MutableInMemoryProgressMonitor();
	}
	
	public Flowable<StorageNodeEvents> observable() {
	    return flowable;
	}

	@Override
	public void notifyUpdatedStorageNode(StorageNode... m) throws InterruptedException {
		this.emitter.onNext(StorageNodeEvents.updated(m));
	}

	/**
	 * Notify that a StorageNode has been deleted in the storage subsystem.
	 * @param m The removed StorageNode
	 */
	@Override
	public void notifyRemovedStorageNode(StorageNode m) throws InterruptedException{
		this.emitter.onNext(StorageNodeEvents.removed(m));
	}

	@Override
	public void registerInterest(StorageNotificationListener storageNotificationListener) {
	    //Ignored
	}
	
	public static class StorageNodeEvents {
	    Tuple2<Event, StorageNode[]> item;
	    
	    public enum Event {
	        UPDATE,
	        DELETE
	    }
	    
	    private StorageNodeEvents(Event ev, StorageNode[] sns){
	        this.item = API.Tuple(ev, sns);
	    }
	    
	    public static StorageNodeEvents create(Event ev, StorageNode ... nodes){
	        return new StorageNodeEvents(ev, nodes);
	    }
	    
	    public static StorageNodeEvents updated(StorageNode... nodes){
            return new StorageNodeEvents(Event.UPDATE, nodes);
        }
	    
	    public static StorageNodeEvents removed(StorageNode... nodes){
	        return new StorageNodeEvents(Event.DELETE, nodes);
	    }
	    
	    public StorageNode[] storageNodes(){
	        return item._2;
	    }
	    
	    public Event eventType(){
	        return item._1;
	    }
	    
	    /**
	     * EqualsBuilder compares the node arrays element by element, so two events of the same
	     * type holding equal nodes in the same order are equal.
	     */
	    @Override
        public boolean equals(Object obj){
	        if(!(obj instanceof StorageNodeEvents)){
	            return false;
	        }
	        
	        StorageNodeEvents compare = (StorageNodeEvents) obj;
	        return new EqualsBuilder()
                    .append(item._1, compare.item._1)
                    .append(item._2, compare.item._2)
                    .isEquals();
	    }
	    
	    @Override
        public int hashCode(){
	        return new HashCodeBuilder()
                    .append(item._1)
                    .append(item._2)
                    .toHashCode();
	    }
	    
	    /**
	     * map2 wraps the array in a list so the nodes print by content rather than as an array
	     * reference.
	     */
	    @Override
        public String toString(){
	        return item.map2(Arrays::asList).toString();
	    }
	}

    @Override
    public boolean hasPendingWork() {
        return pm.isBusy();
    }
    
    
    @Override
    public ProgressMonitor getProgressMonitor() {
        return pm;
    }
    
    @Override
    public void lockUpdates(StorageNotificationPredicate... predicates) {
        // ImmutableList.copyOf rejects null elements, so a null predicate throws before the set
        // changes.
        locked.addAll(ImmutableList.copyOf(predicates));
        
    }


    @Override
    public void unlockUpdates(StorageNotificationPredicate... predicates) throws InterruptedException {
        locked.removeAll(ImmutableList.copyOf(predicates));
        // The signal comes after the removal, so retried nodes see the reduced predicate set.
        retry.onNext(new Object());
        
    }

    @Override
    public void shutdown() {
        locked.clear();
        // Completing retry ends each held node's retry handler, so nodes still waiting complete
        // without being emitted.
        retry.onComplete();
    }
    
    // Holds back each node until all locked predicates pass, retrying whenever updates are unlocked
    public io.reactivex.rxjava3.functions.Function<StorageNodeEvents,Flowable<@NonNull StorageNodeEvents>> waitForUnlocked() {
        // Example: with predicates P and Q locked and a node failing Q, the map throws. retryWhen
        // pairs that error with the next retry signal, and once unlockUpdates removes Q the node
        // is resubscribed and passes. Passing nodes are grouped per one-second window into a new
        // event of the original type, and a window with none still yields an event with an empty
        // array.
        return sni -> Flowable.fromArray(sni.storageNodes())
        .flatMap(node -> Flowable.just(node)
                .map(
                    sn -> {
                        
                        boolean allPass;
                        synchronized (locked) {
                            allPass = locked.stream()
                                    .allMatch(snp -> snp.apply(sn));
                        }

                        if(allPass) {
                            return sn;
                        }
                        
                        throw new RuntimeException(sn + " don't pass predicates so will lock");
                    })
                .retryWhen(ft -> ft.zipWith(retry, (t,u) -> u)))
                .buffer(1, TimeUnit.SECONDS)
                .map(sns -> StorageNodeEvents.create(
                        sni.eventType(), 
                        Iterables.toArray(sns, StorageNode.class)));
    }
    
    /**
     * Each call adds one unit of pending work; worked reports one unit done.
     */
    public void willWork(String string) {
        pm.willWork(1, string);
        
    }

    public void worked(String string) {
        pm.worked(1, string);
        
    }

    @Override
    public void notifyScanComplete() {
        // Ends the stream, while notifyScanStopped below delivers the scan's throwable as an
        // error.
        emitter.onComplete();
    }

    @Override
    public void notifyScanStopped(Throwable t) {
        emitter.onError(t);
    }

    

}
