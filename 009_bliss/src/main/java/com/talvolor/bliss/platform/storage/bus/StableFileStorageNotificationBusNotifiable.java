/*
 * Sits in front of another notifiable and holds back update events for local files that changed
 * recently, passing everything else straight through. notifyUpdatedStorageNode hands nodes to
 * sendOrDefer. It forwards non-file nodes and stable file nodes to the wrapped bus at once,
 * records unstable ones per parent directory in a multimap, and queues one delay token per
 * directory. A single daemon thread, started on the first send, takes expired tokens and releases
 * them under this object's monitor, feeding their nodes back through sendOrDefer until they become
 * stable. Removals, locking, listeners and shutdown are delegated to the wrapped notifiable.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.model.StorageNotificationAction;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.bliss.platform.storage.model.StorageNotificationListener;
import com.talvolor.bliss.platform.storage.model.StorageNotificationPredicate;
import com.talvolor.concurrent.ResettableDelayed;
import com.talvolor.concurrent.ResettingDelayQueue;
import com.talvolor.google.base.Predicates2;
import com.talvolor.util.DelayToken;
import com.talvolor.util.FileFunctions;
import com.talvolor.util.FilePredicates;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.log4j.Logger;

/**
 * This "notify" implementation defers update notifications for files until they are "stable".
 */
public class StableFileStorageNotificationBusNotifiable implements StorageNotificationBusNotifiable {

	private static final Logger LOG = Logger.getLogger(StableFileStorageNotificationBusNotifiable.class);
    /**
     * Milliseconds a deferred directory waits before its nodes are reconsidered; 10000 means a
     * recently changed file is rechecked about every ten seconds.
     */
    public static final long DEFAULT_DEFERRED_DELAY = 10000;

	private final StorageNotificationBusNotifiable wrapped;
	private final Set<StorageNotificationPredicate> locked = Collections.synchronizedSet(Sets.<StorageNotificationPredicate>newHashSet());
	/**
	 * Unstable file nodes keyed by parent directory. A delay token only resends nodes it can still
	 * remove from here, so clearing this map drops pending resends. ArrayListMultimap is not
	 * thread-safe; sendOrDefer and the release thread both reach it while holding this object's
	 * monitor.
	 */
	private final Multimap<File,StorageNode> deferredUpdated = ArrayListMultimap.create();
	private final Multimap<File,StorageNode> deferredRemoved = ArrayListMultimap.create();
    /**
     * Holds the delay tokens for deferred directory batches; drained by the thread from
     * startExecutorIfNotAlready.
     */
    private final DelayQueue<DeferredDelayed> deferredDelayed = new ResettingDelayQueue<DeferredDelayed>();
    /**
     * Created lazily on the first sendOrDefer and reset to null by shutdown, so a later
     * notification starts a fresh thread.
     */
    private Executor executor = null;
    private final long deferredDelay;
    private static final int ONE_MINUTE = 60 * 1000;
    /**
     * Default window of 120000 ms: a file or its parent directory modified within the last two
     * minutes counts as unstable.
     */
    public static final int DEFAULT_STABLE_CUT_OFF = 2 * ONE_MINUTE;
    private final int stableCutOff;

    /**
     * stableCutOff is in milliseconds and compared against last-modified times; deferredDelay sets
     * how long each token waits.
     */
    public StableFileStorageNotificationBusNotifiable(long deferredDelay, StorageNotificationBusNotifiable wrapped, int stableCutOff) {
        this.wrapped = wrapped;
        this.deferredDelay = deferredDelay;
        this.stableCutOff = stableCutOff;
	}
	
	/**
	 * Uses the defaults: 10000 ms delay and 120000 ms cut-off.
	 */
	StableFileStorageNotificationBusNotifiable(StorageNotificationBusNotifiable wrapped) {
        this(DEFAULT_DEFERRED_DELAY, wrapped, DEFAULT_STABLE_CUT_OFF);
	}

	@Override
	public synchronized void lockUpdates(StorageNotificationPredicate... predicates) {
		wrapped.lockUpdates(predicates);
	}

	@Override
	public synchronized void unlockUpdates(StorageNotificationPredicate... predicates) throws InterruptedException {
		wrapped.unlockUpdates(predicates);
	}

	/**
	 * Passes the whole collection to the wrapped bus as one update call.
	 */
	private class SendUpdatedStorageNotificationAction implements StorageNotificationAction {

		private final Collection<StorageNode> toSend;

		public SendUpdatedStorageNotificationAction(
				Collection<StorageNode> toSend) {
			this.toSend = toSend;
		}

		public void execute() throws InterruptedException {
			wrapped.notifyUpdatedStorageNode(toSend.toArray(new StorageNode[toSend.size()]));
		}
	}
	private class SendRemovedStorageNotificationAction implements StorageNotificationAction {

		private final Collection<StorageNode> toRemove;

		public SendRemovedStorageNotificationAction(
				Collection<StorageNode> toRemove) {
			this.toRemove = toRemove;
		}

		/**
		 * Sends one remove call per node, in collection order; an InterruptedException stops the
		 * remaining calls.
		 */
		public void execute() throws InterruptedException {
			for (StorageNode removed : toRemove) {
				wrapped.notifyRemovedStorageNode(removed);
			}
		}
	}
	
	private interface SendOrDeferInterruptible {
	    public void run(Collection<StorageNode> toSend) throws InterruptedException;
	}
	
	/**
	 * The sender used for updates; together with deferredUpdated it is reused each time deferred
	 * nodes come back through sendOrDefer.
	 */
	private class SendOrDeferUpdate implements SendOrDeferInterruptible {

	    private final StorageNode[] nodes;

        SendOrDeferUpdate(StorageNode... nodes) {
	        this.nodes = nodes;
        }

        /**
         * Only nodes accepted by StorageNodePredicates.EXISTS reach the wrapped bus, so the call
         * can carry fewer nodes than toSend, even none. The debug line lists the nodes given at
         * construction, not toSend.
         */
        public void run(Collection<StorageNode> toSend) throws InterruptedException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Sending notifyUpdated to wrapped: " + Arrays.asList(nodes));
            }
            wrapped.notifyUpdatedStorageNode(Iterables.toArray(Iterables.filter(toSend, StorageNodePredicates.EXISTS), StorageNode.class));
        }
	    
	}
	
	/**
	 * Synchronized so it cannot run while the release thread is resending deferred nodes.
	 */
	@Override
	public synchronized void notifyUpdatedStorageNode(StorageNode... nodes) throws InterruptedException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("notifyUpdated at " + System.currentTimeMillis() + ": " + Arrays.asList(nodes));
        }

        sendOrDefer(new SendOrDeferUpdate(nodes), deferredUpdated, nodes);
	}

    /**
     * Splits nodes into those sent now and those deferred. Multimaps.index rejects null nodes and
     * null keys, so each node needs an identifier with a non-null scheme. Nodes whose scheme is
     * not "file" bypass the stability check. Example with the defaults at time T: a file last
     * modified at T-30000 is newer than the cut-off T-120000, so it is deferred. It is rechecked
     * about every 10000 ms and sent on the first recheck after T+90000, if neither it nor its
     * directory changes again.
     */
    protected void sendOrDefer(final SendOrDeferInterruptible sender, final Multimap<File,StorageNode> deferred, StorageNode... nodes) throws InterruptedException {
	    Collection<StorageNode> toSend = Lists.newArrayList();
        final Multimap<String, StorageNode> schemeToStorageNode = Multimaps.index(ImmutableList.copyOf(nodes), new Function<StorageNode,String>() {
            public String apply(StorageNode node) {
                return node.getIdentifer().getScheme();
            }
        });

        Predicate<String> schemeEqualsFile = Predicates.equalTo("file");
        Multimap<String, StorageNode> fileSns = Multimaps.filterKeys(schemeToStorageNode, schemeEqualsFile);
        Multimap<String, StorageNode> otherSns = Multimaps.filterKeys(schemeToStorageNode, Predicates.not(schemeEqualsFile));
        toSend.addAll(otherSns.values());

        Function<StorageNode, File> parentFileForSn = Functions.compose(StorageNodeFunctions.GET_FILE, StorageNodeFunctions.GET_PARENT);
        // Matches files modified after now minus stableCutOff, that is, within the window; the
        // reference time is taken once per call.
        IOFileFilter modifedRecently = FileFilterUtils.ageFileFilter(System.currentTimeMillis() - stableCutOff, false);
        // stable: neither the file nor its parent directory was modified within the cut-off
        Predicate<StorageNode> isStable = Predicates.and(
            Predicates2.functionPredicate(StorageNodeFunctions.GET_FILE, Predicates.not(FilePredicates.matches(modifedRecently))),
            Predicates2.functionPredicate(parentFileForSn, Predicates.not(FilePredicates.matches(modifedRecently)))
        );

        if (LOG.isDebugEnabled()) {
            Set<File> parentDirs = ImmutableSet.copyOf(Iterables.transform(fileSns.values(), parentFileForSn));
            LOG.debug("Parents last modified: " + Joiner.on(",").join(Iterables.transform(parentDirs, FileFunctions.LAST_MODIFIED)));
        }

        // Both are live filtered views, so isStable reads file times again whenever a view is
        // iterated.
        Multimap<String, StorageNode> stableSns = Multimaps.filterValues(fileSns, isStable);
        Multimap<String, StorageNode> unstableSns = Multimaps.filterValues(fileSns, Predicates.not(isStable));

        toSend.addAll(stableSns.values());

        if (LOG.isDebugEnabled()) {
            LOG.debug("to send: " + toSend);
        }

	    if (LOG.isDebugEnabled() && !unstableSns.isEmpty()) {
            LOG.debug("to defer: " + unstableSns);
        }

	    // An empty batch is not forwarded, so the wrapped bus never gets an empty call from here.
	    if (!toSend.isEmpty()) {
            sender.run(toSend);
        }

        // Started even when nothing is deferred, so the first call of any kind creates the thread.
        startExecutorIfNotAlready();

        // One group, and so one token, per parent directory.
        ImmutableListMultimap<File, StorageNode> deferredParentFileToSns = Multimaps.index(unstableSns.values(), parentFileForSn);

        for (Map.Entry<File, Collection<StorageNode>> parentToUpdatedSns : deferredParentFileToSns.asMap().entrySet()) {
            // Recorded before the token is queued, since release only reconsiders nodes it can
            // still remove from this map.
            deferred.putAll(parentToUpdatedSns.getKey(), parentToUpdatedSns.getValue());
            // The token's sender feeds nodes back into sendOrDefer with the same sender and map,
            // so a node still unstable at release is deferred again with a fresh delay.
            deferredDelayed.add(new DeferredDelayed(parentToUpdatedSns.getKey(), parentToUpdatedSns.getValue(), deferredDelay, deferred, new SendOrDeferInterruptible() {
                @Override
                public void run(Collection<StorageNode> param) throws InterruptedException {
                    if (LOG.isInfoEnabled()) {
                        LOG.debug("sending previously deferred: " + param);
                    }
                    sendOrDefer(sender, deferred, param.toArray(new StorageNode[param.size()]));
                }
            }));
        }
    }

    /**
     * Delay token for one directory's deferred child nodes. It keeps its own copy of the child
     * list. Equality and hash use the parent directory alone, so two tokens for the same directory
     * compare equal whatever their nodes.
     */
    private static class DeferredDelayed extends DelayToken implements ResettableDelayed {

        private final Multimap<File,StorageNode> deferredMap;
        private final SendOrDeferInterruptible sender;
        private final File parentFile;
        private final Collection<StorageNode> updatedChildSns;

        public DeferredDelayed(File parent, Collection<StorageNode> updatedChildSns, long delay, final Multimap<File,StorageNode> deferredMap, SendOrDeferInterruptible sender) {
            super(delay);
            this.parentFile = parent;
            this.updatedChildSns = Lists.newArrayList(updatedChildSns);
            this.deferredMap = deferredMap;
            this.sender = sender;
        }

        /**
         * Removes each child from the shared map and resends only those it removed; a node already
         * removed, or cleared by shutdown, is skipped. With an empty result, sendOrDefer sends and
         * defers nothing.
         */
        public void release() throws InterruptedException {
            final Collection<StorageNode> toReconsider = Lists.newArrayList();
            for (final StorageNode updatedSn : updatedChildSns) {
                boolean remove = deferredMap.remove(parentFile, updatedSn);
                if (remove) {
                    toReconsider.add(updatedSn);
                }
            }
            sender.run(toReconsider);
        }
        @Override
        public boolean equals(Object obj) {
            if (! (obj instanceof DeferredDelayed)) return false;
            DeferredDelayed compare = (DeferredDelayed) obj;
            return new EqualsBuilder().append(parentFile, compare.parentFile).isEquals();
        }
        @Override
        public int hashCode() {
            return parentFile.hashCode();
        }
        /**
         * Merges another token's child nodes into this one; tokens of any other type are ignored.
         */
        public void update(ResettableDelayed delayed) {
            if (delayed instanceof DeferredDelayed) {
                DeferredDelayed newDelayed = (DeferredDelayed) delayed;
                updatedChildSns.addAll(newDelayed.updatedChildSns);
            }
        }
    }

    /**
     * Single daemon thread that loops taking expired tokens. Each release runs while holding the
     * outer instance's monitor, so it does not interleave with notifyUpdatedStorageNode. A
     * RuntimeException from one release is logged and the loop goes on. An interrupt, as sent by
     * shutdownNow, or any other Throwable ends the thread.
     */
    private synchronized void startExecutorIfNotAlready() {
        if (this.executor == null) {
            this.executor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat("file stable bus"));
            this.executor.execute(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            DeferredDelayed take = deferredDelayed.take();
                            try {
                                synchronized (StableFileStorageNotificationBusNotifiable.this) {
                                    take.release();
                                }
                            } catch (final RuntimeException e) {
                                LOG.warn("Caught exception while releasing deferred SNs", e);
                            }
                        }
                    } catch (final InterruptedException e) {
                        LOG.warn("Interrupted while waiting for deferred SNs to expire", e);
                    } catch (final Throwable e) {
                        LOG.warn("Caught exception while waiting for deferred SNs to expire", e);
                    }
                }
            });
        }
    }
	
	@Override
	public synchronized void notifyRemovedStorageNode(StorageNode node) throws InterruptedException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("notifyRemoved: " + node);
		}
		wrapped.notifyRemovedStorageNode(node);
	}

	public void registerInterest(StorageNotificationListener storageNotificationListener) {
		wrapped.registerInterest(storageNotificationListener);
	}

	@Override
	public boolean hasPendingWork() {
		return wrapped.hasPendingWork();
	}

	@Override
	public ProgressMonitor getProgressMonitor() {
		return wrapped.getProgressMonitor();
	}

	/**
	 * Tokens released after the maps are cleared find nothing to resend. Nulling the executor lets
	 * a later notification start a new thread.
	 */
	@Override
	public void shutdown() {
		locked.clear();
		deferredUpdated.clear();
		deferredRemoved.clear();
		synchronized (this) {
			if (executor instanceof ExecutorService) {
				((ExecutorService) executor).shutdownNow();
			}
			executor = null;
		}
		wrapped.shutdown();
	}

	@Override
	public void interruptBegin() {
		wrapped.interruptBegin();
	}

	@Override
	public void interruptEnd() {
		wrapped.interruptEnd();
	}
}
