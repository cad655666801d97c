/*
 * Holds back storage-node update and removal notifications for local files until the files and
 * their folders have stopped changing, then passes them to a wrapped notifiable. Each notify call
 * runs sendOrDefer: nodes whose scheme isn't "file" and stable file nodes go out at once, while
 * unstable nodes and every node sharing a parent folder with one are recorded per folder and
 * queued as delayed tokens. A single background thread takes expired tokens, removes their nodes
 * from the pending map and runs them through sendOrDefer again, so a node keeps being deferred
 * until its folder settles. The pending maps and release are guarded by the instance lock;
 * locking, listeners, progress and interruption go straight to the wrapped instance.
 */
package com.talvolor.bliss.platform.storage.bus;

import com.talvolor.bliss.platform.model.ProgressMonitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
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
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSetMultimap;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.log4j.Logger;

public class StableFileStorageNotificationBusNotifiable implements StorageNotificationBusNotifiable {

	private static final Logger LOG = Logger.getLogger(StableFileStorageNotificationBusNotifiable.class);

	public static final long DEFAULT_DEFERRED_DELAY = 10 * 1000; // wait ten
																	// seconds
																	// by
																	// default

	private static final int ONE_MINUTE = 60 * 1000;
	/**
	 * 120,000 ms: a file or folder last modified within this window before a check counts as still
	 * changing.
	 */
	public static final int DEFAULT_STABLE_CUT_OFF = 2 * ONE_MINUTE;

	private final StorageNotificationBusNotifiable wrapped;

	private final Set<StorageNotificationPredicate> locked = Collections
			.synchronizedSet(Sets.<StorageNotificationPredicate> newHashSet());

	// these need to be synchronized on 'this'
	private final Multimap<File, StorageNode> deferredUpdated = ArrayListMultimap.create();
	/**
	 * Each map is keyed by parent folder and is a list multimap, so a node deferred twice for the
	 * same folder appears twice; release removes one entry per node it holds.
	 */
	private final Multimap<File, StorageNode> deferredRemoved = ArrayListMultimap.create();

	/**
	 * Holds one DeferredDelayed per deferral; tokens compare equal by parent folder, which lets
	 * the resetting queue merge a folder's tokens through update.
	 */
	private final DelayQueue<DeferredDelayed> deferredDelayed = new ResettingDelayQueue();
	/**
	 * Created lazily by the first sendOrDefer call and never set back to null, so after shutdown
	 * no new draining thread is started.
	 */
	private ExecutorService executor = null;
	/**
	 * Milliseconds a deferred folder waits before its nodes are checked again.
	 */
	private final long deferredDelay;

	private final int stableCutOff;

	/**
	 * Both values are in milliseconds; stableCutOff is an int, so it cannot exceed about 24.8
	 * days.
	 */
	public StableFileStorageNotificationBusNotifiable(long deferredDelay, StorageNotificationBusNotifiable wrapped,
			int stableCutOff) {
		this.wrapped = wrapped;
		this.deferredDelay = deferredDelay;
		this.stableCutOff = stableCutOff;
	}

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
	 * Forwards an update for the nodes it is given, dropping any node that no longer exists, so a
	 * file deleted while deferred produces no update.
	 */
	private class SendOrDeferUpdate implements SendOrDeferInterruptible {
		private final StorageNode[] nodes;

		SendOrDeferUpdate(StorageNode... nodes) {
			this.nodes = nodes;
		}

		@Override
		public void run(Collection<StorageNode> param) throws InterruptedException {

			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending notifyUpdated to wrapped: " + Arrays.asList(nodes));
			}

			StableFileStorageNotificationBusNotifiable.this.wrapped
					.notifyUpdatedStorageNode(Iterables.toArray(Iterables.filter(param, StorageNodePredicates.EXISTS),
							StorageNode.class));
		}

	}

	/**
	 * Ignores the collection it receives and reports removal of the node it was built with on each
	 * call.
	 */
	private class SendOrDeferRemove implements SendOrDeferInterruptible {

		private final StorageNode node;

		SendOrDeferRemove(StorageNode node) {
			this.node = node;
		}

		@Override
		public void run(Collection<StorageNode> param) throws InterruptedException {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending notifyUpdated to wrapped: " + node);
			}
			StableFileStorageNotificationBusNotifiable.this.wrapped.notifyRemovedStorageNode(node);
		}

	}

	@Override
	public synchronized void notifyUpdatedStorageNode(StorageNode... nodes) throws InterruptedException {

		if (LOG.isDebugEnabled()) {
			LOG.debug("notifyUpdated at " + System.currentTimeMillis() + ": " + Arrays.asList(nodes));
		}
		// Runs under the instance lock, so the stability checks, the immediate send and the
		// recording of deferred nodes form one step relative to the release thread.
		sendOrDefer(new SendOrDeferUpdate(nodes), deferredUpdated, nodes);

	}

	/**
	 * Splits nodes into those sent now through sender and those deferred per parent folder into
	 * deferred, each deferral carrying a callback that re-enters this method with the same sender
	 * and map. Called from the synchronized notify methods and from release on the drain thread,
	 * which also holds the instance lock.
	 */
	protected void sendOrDefer(SendOrDeferInterruptible sender, final Multimap<File, StorageNode> deferred,
			StorageNode... nodes) throws InterruptedException {

		final Collection<StorageNode> toSend = Lists.newArrayList();

		// Groups nodes by identifier scheme; a node whose identifier has no scheme makes Guava's
		// index throw.
		Multimap<String, StorageNode> schemeToStorageNode = Multimaps.index(ImmutableList.copyOf(nodes),
				new Function<StorageNode, String>() {
					@Override
					public String apply(StorageNode storageNode) {
						return storageNode.getIdentifer().getScheme();
					}
				});
		Predicate<String> schemeEqualsFile = Predicates.equalTo("file");

		Multimap<String, StorageNode> fileSns = Multimaps.filterKeys(schemeToStorageNode, schemeEqualsFile);
		Multimap<String, StorageNode> otherSns = Multimaps.filterKeys(schemeToStorageNode,
				Predicates.not(schemeEqualsFile));

		// Nodes that aren't local files can't be checked on disk, so they are sent without delay.
		toSend.addAll(otherSns.values());

		Function<StorageNode, File> parentFileForSn = Functions.compose(StorageNodeFunctions.GET_FILE,
				StorageNodeFunctions.GET_PARENT);
		// Example: at now = 1,000,000 ms with the default cut-off of 120,000, cutoff is 880,000,
		// and a file last modified at 900,000 matches modifedRecently below.
		final long cutoff = System.currentTimeMillis() - this.stableCutOff;

		// With acceptOlder false the filter accepts files modified after cutoff, that is, ones
		// still changing.
		IOFileFilter modifedRecently = FileFilterUtils.ageFileFilter(cutoff, false);

		// predicates for the file of the node itself, then for the parent file
		// both need to be not modified recently for each file
		Predicate<StorageNode> fileStable = Predicates2.functionPredicate(StorageNodeFunctions.GET_FILE,
				Predicates.or(Predicates.not(FilePredicates.EXISTS), Predicates.not(FilePredicates.matches(modifedRecently))));

		// The folder gets no separate existence case, unlike the file, so only its age decides.
		Predicate<StorageNode> folderStable = Predicates2.functionPredicate(parentFileForSn,
				Predicates.not(FilePredicates.matches(modifedRecently)));

		Predicate<StorageNode> isStable = Predicates.and(fileStable, folderStable);

		if (LOG.isDebugEnabled()) {
			Set<File> parentDirs = ImmutableSet.copyOf(Iterables.transform(fileSns.values(), parentFileForSn));

			LOG.debug("Parents last modified: \t" + Joiner.on(",").join(
					Iterables.transform(parentDirs, FileFunctions.LAST_MODIFIED)));

			LOG.debug("Files last modified: \t" + Joiner.on(",").join(
					Iterables.transform(Iterables.transform(fileSns.values(), StorageNodeFunctions.GET_FILE),
							FileFunctions.LAST_MODIFIED)));

			LOG.debug("Stable files:\t\t\t" + Multimaps.filterValues(fileSns, fileStable));
			LOG.debug("Stable folders:\t\t\t" + Multimaps.filterValues(fileSns, folderStable));
		}

		// Copied once so the sibling lookups below don't re-run the file-age checks each time they
		// iterate the filtered view.
		Multimap<String, StorageNode> unstableSns = ImmutableMultimap.copyOf(Multimaps.filterValues(fileSns,
				Predicates.not(isStable)));

		// the parent nodes of unstable files
		Iterable<File> unstableSnParents = Iterables.transform(unstableSns.values(), parentFileForSn);

		// if the parent of something is in the list of unstable parents, then we don't want to send it either!
		Predicate<StorageNode> siblingOfUnstable = new Predicate<StorageNode>() {

			@Override
			public boolean apply(StorageNode input) {
				return Iterables.contains(unstableSnParents, parentFileForSn.apply(input));
			}

		};
		// Example: for a/x stable, a/y modified recently and b/z stable, a/y is unstable, so a/x
		// is held back as its sibling while b/z is sent; folder a is later reconsidered as a
		// whole.
		Predicate<StorageNode> stableIncludingSiblings = Predicates.and(isStable, Predicates.not(siblingOfUnstable));

		// the final list of stable nodes we will send 
		Multimap<String, StorageNode> stableSns = Multimaps.filterValues(fileSns, stableIncludingSiblings);

		// the final list of unstable nodes we will defer, each once
		Multimap<String, StorageNode> unstableSnsWithSiblings = ImmutableSetMultimap.<String, StorageNode> builder().putAll(unstableSns)
				.putAll(Multimaps.filterValues(fileSns, Predicates.not(stableIncludingSiblings))).build();

		toSend.addAll(stableSns.values());

		if (LOG.isDebugEnabled())
			LOG.debug("to send: " + toSend);
		if (LOG.isDebugEnabled() && !unstableSnsWithSiblings.isEmpty())
			LOG.debug("to defer: " + unstableSnsWithSiblings);

		if (!toSend.isEmpty()) {
			// send first, before deferring the rest
			sender.run(toSend);
		}

		// Started even when nothing is deferred, so the drain thread exists from the first
		// notification on.
		startExecutorIfNotAlready();

		// In the example above this yields one entry a → [a/y, a/x], unstable nodes first because
		// the set multimap was built from them first and dropped the repeat of a/y.
		ImmutableListMultimap<File, StorageNode> deferredParentFileToSns = Multimaps.index(
				unstableSnsWithSiblings.values(), parentFileForSn);

		for (Map.Entry<File, Collection<StorageNode>> parentToUpdatedSns : deferredParentFileToSns.asMap().entrySet()) {

			deferred.putAll(parentToUpdatedSns.getKey(), parentToUpdatedSns.getValue());

			// Each folder gets its own token whose callback re-runs sendOrDefer, so a node still
			// changing at release is deferred again with a fresh delay.
			deferredDelayed.add(new DeferredDelayed(parentToUpdatedSns.getKey(), parentToUpdatedSns.getValue(), deferredDelay, deferred,
					new SendOrDeferInterruptible() {
						@Override
						public void run(Collection<StorageNode> param) throws InterruptedException {
							if (LOG.isDebugEnabled()) {
								LOG.debug("sending previously deferred: " + param);
							}
							sendOrDefer(sender, deferred, param.toArray(new StorageNode[param.size()]));

						}

					}));
		}

	}

	/**
	 * Delay token for one parent folder, holding the child nodes to reconsider once it expires.
	 */
	private static class DeferredDelayed extends DelayToken implements ResettableDelayed {
		private final Multimap<File, StorageNode> deferredMap;
		private final SendOrDeferInterruptible sender;
		private final File parentFile;
		private final Collection<StorageNode> updatedChildSns;

		public DeferredDelayed(File parent, Collection<StorageNode> updatedChildSns, long delay,
				Multimap<File, StorageNode> deferredMap, SendOrDeferInterruptible sender) {
			super(delay);
			this.parentFile = parent;
			// Copied into a mutable list because update appends to it.
			this.updatedChildSns = Lists.newArrayList(updatedChildSns);
			this.deferredMap = deferredMap;
			this.sender = sender;
		}

		/**
		 * Called only from the drain thread while it holds the outer instance lock, which guards
		 * the shared deferred map.
		 */
		public void release() throws InterruptedException {

			Collection<StorageNode> toReconsider = Lists.newArrayList();

			// nodes no longer in the deferred map have already been sent
			for (StorageNode updatedSn : this.updatedChildSns) {
				// Entries cleared by shutdown also fail here, so nothing is passed on after the
				// maps are emptied.
				if (this.deferredMap.remove(this.parentFile, updatedSn)) {
					toReconsider.add(updatedSn);
				}
			}
			// Runs even with an empty list, in which case sendOrDefer sends and defers nothing.
			this.sender.run(toReconsider);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DeferredDelayed))
				return false;
			DeferredDelayed compare = (DeferredDelayed) obj;
			// Equality and hash ignore the node list and delay, so two tokens for the same folder
			// are interchangeable to the queue.
			return new EqualsBuilder().append(this.parentFile, compare.parentFile).isEquals();
		}

		@Override
		public int hashCode() {
			return this.parentFile.hashCode();
		}

		/**
		 * Merges another token's nodes into this one, skipping any already held; for existing
		 * [a/y, a/x] and incoming [a/x, a/w] only a/w is appended.
		 */
		public void update(ResettableDelayed delayed) {
			if (delayed instanceof DeferredDelayed) {
				DeferredDelayed newDelayed = (DeferredDelayed) delayed;
				// retains any further SNs that need to be added after the
				// initial delay is reset
				Collection<StorageNode> existingUpdated = newDelayed.updatedChildSns;
				Iterable<StorageNode> toAdd = Iterables.filter(existingUpdated, Predicates.not(Predicates.in(this.updatedChildSns)));
				this.updatedChildSns.addAll(ImmutableList.copyOf(toAdd));
			}
		}

	}

	/**
	 * A single daemon thread drains the queue. The loop stops only when interrupted or on an
	 * error; a runtime exception from release is logged and the loop carries on.
	 */
	private synchronized void startExecutorIfNotAlready() {
		if (null == executor) {
			this.executor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat("file stable bus"));
			this.executor.execute(new Runnable() {
				@Override
				public void run() {

					try {
						while (true) {
							// Blocks until a token's delay has expired; taken outside the lock so
							// notify calls can proceed while the thread waits.
							DeferredDelayed take = deferredDelayed.take();
							try {
								// The lock is held only during release, matching the guard on the
								// deferred maps.
								synchronized (StableFileStorageNotificationBusNotifiable.this) {
									take.release();
								}
							}
							catch (RuntimeException e) {
								LOG.warn("Caught exception while releasing deferred SNs", e);
							}
						}
					}
					catch (InterruptedException e) {
						// Reached when shutdownNow interrupts the blocked take, ending the thread.
						LOG.warn("Interrupted while waiting for deferred SNs to expire", e);
					}
					catch (Throwable e) {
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
		// Removals go through the same stability check, keyed by the removed node's parent folder.
		sendOrDefer(new SendOrDeferRemove(node), deferredRemoved, node);

	}

	@Override
	public void registerInterest(StorageNotificationListener storageNotificationListener) {
		this.wrapped.registerInterest(storageNotificationListener);
	}

	@Override
	public boolean hasPendingWork() {
		return wrapped.hasPendingWork();
	}

	@Override
	public ProgressMonitor getProgressMonitor() {
		return this.wrapped.getProgressMonitor();
	}

	@Override
	public void shutdown() {
		// The set is synchronized itself, so it is cleared without the instance lock.
		this.locked.clear();
		synchronized (this) {
			// shutdownNow interrupts the drain thread; the executor stays set, so later deferrals
			// are queued but not drained.
			if (null != this.executor) {
				this.executor.shutdownNow();
			}
			this.deferredDelayed.clear();
			this.deferredUpdated.clear();
			this.deferredRemoved.clear();
		}

		// Called outside the instance lock, after local pending work has been dropped.
		this.wrapped.shutdown();
	}

	@Override
	public void interruptBegin() {
		this.wrapped.interruptBegin();
	}

	@Override
	public void interruptEnd() {
		this.wrapped.interruptEnd();
	}

	/**
	 * Callback shared by the immediate senders and the per-token re-check; InterruptedException
	 * from the wrapped calls propagates through it.
	 */
	private static interface SendOrDeferInterruptible {
		void run(Collection<StorageNode> param) throws InterruptedException;
	}

}
