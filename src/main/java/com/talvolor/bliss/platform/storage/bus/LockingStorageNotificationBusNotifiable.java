/*
 * Lets clients register StorageNotificationPredicates that hold back notifications for nodes the
 * predicates reject, forwarding all other nodes to the wrapped notifiable. For each node,
 * decideAction looks for a registered predicate that rejects it: a node with no rejecting
 * predicate goes into a send action, while a rejected node is passed with the matching deferred
 * set to that predicate's own action. unlockUpdates removes predicates and then replays the
 * deferred updates and removals through this class's notify methods. Public entry points are
 * synchronized on the instance, so deciding and executing never interleave with locking or
 * unlocking.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.AggregateStorageNotificationAction;
import com.talvolor.bliss.platform.storage.model.NullStorageNotificationAction;
import com.talvolor.bliss.platform.storage.model.StorageNotificationAction;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A decorating notifiable that allows clients to inject locking
 * predicates to control access to StorageNodes.
 */
public class LockingStorageNotificationBusNotifiable extends WrappingStorageNotificationBusNotifiable { 

    private static final Logger LOG = Logger.getLogger(LockingStorageNotificationBusNotifiable.class);
    /**
     * Currently registered predicates; a node passes only if every one of them accepts it.
     */
    private final Set<StorageNotificationPredicate> locked = Collections.synchronizedSet(Sets.<StorageNotificationPredicate>newHashSet());
    /**
     * Nodes whose update or removal was held back by a predicate's action, kept until the next
     * unlockUpdates; the sets ignore duplicates.
     */
    private final Set<StorageNode> deferredUpdated = Collections.synchronizedSet(Sets.<StorageNode>newHashSet());
    private final Set<StorageNode> deferredRemoved = Collections.synchronizedSet(Sets.<StorageNode>newHashSet());

    public LockingStorageNotificationBusNotifiable(StorageNotificationBusNotifiable wrapped) {
        super(wrapped);
    }
    
    @Override
    public synchronized void lockUpdates( StorageNotificationPredicate ...predicates ){
        // Only later notifications are checked against the new predicates; nodes already forwarded
        // are unaffected.
        this.locked.addAll(ImmutableList.copyOf(predicates)) ;
    }
    
    @Override
    public synchronized void unlockUpdates( StorageNotificationPredicate ... predicates ) throws InterruptedException{
        this.locked.removeAll(ImmutableList.copyOf(predicates)) ;
       
        // The set is copied and cleared before the replay, because replayed nodes that are still
        // rejected go back into this same set and a later clear would otherwise lose them.
        Set<StorageNode> deferredUpdatedCopy = Sets.newHashSet(deferredUpdated);
        deferredUpdated.clear() ;
        // Replays through this class rather than the wrapped notifiable, so the remaining
        // predicates are checked again.
        this.notifyUpdatedStorageNode(deferredUpdatedCopy.toArray(new StorageNode[deferredUpdatedCopy.size()])) ;

        Set<StorageNode> deferredRemovedCopy = Sets.newHashSet(deferredRemoved);
        deferredRemoved.clear() ;
        for (StorageNode storageNode : deferredRemovedCopy) {
        	this.notifyRemovedStorageNode(storageNode) ;
        }
    }
       
    /**
     * Forwards every accepted node to the wrapped notifiable in one update call.
     */
    private class SendUpdatedStorageNotificationAction implements StorageNotificationAction{
        private final Collection<StorageNode> toSend ;
        public SendUpdatedStorageNotificationAction( Collection<StorageNode> toSend ){
            this.toSend = toSend ;
        }
        @Override
        public void execute() throws InterruptedException {
            notifyWrappedUpdatedStorageNode(toSend.toArray(new StorageNode[toSend.size()]) ) ;        
        }
    }

    /**
     * Forwards removals one node at a time, since the wrapped notifiable accepts a single node per
     * removal.
     */
    private class SendRemovedStorageNotificationAction implements StorageNotificationAction {
        private final Collection<StorageNode> toRemove;

        public SendRemovedStorageNotificationAction(Collection<StorageNode> toRemove) {
            this.toRemove = toRemove;
        }

        @Override
        public void execute() throws InterruptedException {
        	for (StorageNode removed : toRemove) {
                notifyWrappedRemovedStorageNode(removed);				
			}        	
        }
    }
    
	@Override
    public synchronized void notifyUpdatedStorageNode( final StorageNode... nodes )
            throws InterruptedException {		
        StorageNotificationAction decideActionForUpdated = decideActionForUpdated(nodes);
        decideActionForUpdated.execute();

    }

	@Override
	public synchronized void notifyRemovedStorageNode(StorageNode node) throws InterruptedException {
        StorageNotificationAction decideActionForUpdated = decideActionForRemoved(new StorageNode[]{node});
        decideActionForUpdated.execute();
	}
	
    private StorageNotificationAction decideActionForUpdated( final StorageNode[] nodes){
    	return decideAction(nodes, deferredUpdated, new Function<Set<StorageNode>, StorageNotificationAction>() {
			@Override
			public StorageNotificationAction apply(Set<StorageNode> toSend) {
				return new SendUpdatedStorageNotificationAction(toSend);
			}
		});
    }
    
    private StorageNotificationAction decideActionForRemoved( final StorageNode[] nodes){
    	return decideAction(nodes, deferredRemoved, new Function<Set<StorageNode>, StorageNotificationAction>() {
			@Override
			public StorageNotificationAction apply(Set<StorageNode> toSend) {
				return new SendRemovedStorageNotificationAction(toSend);
			}
		});
    }

	/**
	 * Splits nodes into those accepted by every predicate and those rejected by one; the result
	 * combines the send action with the rejecting predicate's action, using
	 * NullStorageNotificationAction where either side is empty.
	 */
	private StorageNotificationAction decideAction(final StorageNode[] nodes, Set<StorageNode> deferred,
			Function<Set<StorageNode>, StorageNotificationAction> toSendFactory) {
        Set<StorageNode> toSend = Sets.newHashSet();
        StorageNotificationAction firstFailure = null ;
        for (StorageNode node : nodes) {
            Option<StorageNotificationPredicate> firstFailingPredicate = findFirstFailingPredicate(node) ;
            if( firstFailingPredicate.populated() ){
                // The predicate's action receives the deferred set for this kind of event, so it
                // decides whether the node is held for replay.
                firstFailure = firstFailingPredicate.get().action(node, deferred) ;                
            } else {
            	toSend.add(node);
            }
        }
        
        // An empty batch produces no send action, so the wrapped notifiable is not called with an
        // empty array.
        StorageNotificationAction toSendAction = !toSend.isEmpty() ? toSendFactory.apply(toSend) : NullStorageNotificationAction.INSTANCE;
        return new AggregateStorageNotificationAction(
        		toSendAction, 
        		null!=firstFailure?firstFailure:NullStorageNotificationAction.INSTANCE
        		);
    }

	private Option<StorageNotificationPredicate> findFirstFailingPredicate( StorageNode node ){
		// The set is hash-based, so when several predicates reject a node, which one counts as
		// first depends on iteration order.
		for (StorageNotificationPredicate predicate : locked ) {
            if( !predicate.apply(node)){
                return Option.some(predicate);
            }        
        }
        return Option.none() ;
    }    

    @Override
    public void shutdown() {
        super.shutdown();
        // Clearing the deferred sets discards any notifications still held back, since nothing
        // replays them after shutdown.
        locked.clear();
        deferredUpdated.clear();
        deferredRemoved.clear();
    }

}
