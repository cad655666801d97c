/*
 * Wraps another TaggedListener and holds back its update and delete calls, grouping them by the
 * parent of each item's first storage node. Each incoming call is split per parent and appended to
 * that parent's buffer while the map's lock is held. A single daemon thread checks the map every 2
 * seconds and forwards all events of any parent whose last append is more than 2000 ms old,
 * keeping arrival order within each parent. stop and shutdown end the poller at once, and anything
 * still buffered is never forwarded.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedListener;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.util.CatchThrowableRunnable;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * To a sibling, all files that share a common parent (name) Events on a certain folder are delivered when no more
 * events have been received within 2 seconds
 * 
 */
public class StorageNodeParentBufferTagListener implements TaggedListener {
	private static final Logger LOG = Logger.getLogger(StorageNodeParentBufferTagListener.class);

	private final TaggedListener taggedListener;
	/**
	 * Maps a parent node to an immutable snapshot of its events, and every append replaces that
	 * snapshot. All access synchronizes on this map.
	 */
	private final Map<StorageNode, BufferEvents> buffer = Maps.newHashMap();
	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(ThreadFactories
			.daemonWithNameFormat(getClass().getSimpleName()));

	private final static class BufferEvents {
		/**
		 * The timestamp is set when each snapshot is created, so every append restarts the quiet
		 * period for that parent.
		 */
		private final long lastChangeTimestamp = System.currentTimeMillis();
		private final List<BufferEvent> events;

		private BufferEvents(List<BufferEvent> events) {
			super();
			this.events = events;
		}

		public BufferEvents add(BufferEvent bufferEvent) {
			// Builds a new list from the old events plus the new one, so the returned object
			// carries a fresh timestamp.
			return new BufferEvents(ImmutableList.<BufferEvent> builder().addAll(events).add(bufferEvent).build());
		}
	}

	private abstract static class BufferEvent {
		private final Tagged[] tagged;

		private BufferEvent(Tagged[] tagged) {
			super();
			this.tagged = tagged;
		}

		public void flush() {
			flush(tagged);
		}

		/**
		 * Each subclass sends the stored array to updated or deleted on the wrapped listener.
		 */
		protected abstract void flush(Tagged... tagged);

		public String toString() {
			return getClass().getSimpleName() + ": " + Joiner.on(",").join(tagged);
		}
	}

	private class UpdatedBufferEvent extends BufferEvent {
		public UpdatedBufferEvent(Tagged[] tagged) {
			super(tagged);
		}

		@Override
		protected void flush(Tagged... tagged) {
			taggedListener.updated(tagged);
		}
	}

	private class DeletedBufferEvent extends BufferEvent {
		public DeletedBufferEvent(Tagged[] tagged) {
			super(tagged);
		}

		@Override
		protected void flush(Tagged... tagged) {
			taggedListener.deleted(tagged);
		}
	}

	public StorageNodeParentBufferTagListener(TaggedListener taggedListener) {
		super();
		this.taggedListener = taggedListener;
		// The first check runs after 1 s, and later checks start 2 s after the previous one ends.
		// An append at 0.5 s is flushed at the 3 s check, since 2.5 s exceeds 2000 ms. An append
		// at 1.1 s waits for the 5 s check, since only 1.9 s have passed at 3 s.
		poller.scheduleWithFixedDelay(new CatchThrowableRunnable() {
			@Override
			public void doRun() {
				Queue<BufferEvent> eventsToFlush = new LinkedList<BufferEvent>();
				synchronized (buffer) {
					Set<Map.Entry<StorageNode, BufferEvents>> entrySet = buffer.entrySet();
					Iterator<Map.Entry<StorageNode, BufferEvents>> iterator = entrySet.iterator();
					while (iterator.hasNext()) {
						Map.Entry<StorageNode, BufferEvents> entry = iterator.next();
						// The test is strictly greater than 2000 ms. Removing through the iterator
						// avoids a ConcurrentModificationException during the loop.
						if (System.currentTimeMillis() - entry.getValue().lastChangeTimestamp > 2000) {
							eventsToFlush.addAll(entry.getValue().events);
							iterator.remove();
						}
					}
				}
				// Forwarding happens outside the lock, so a slow wrapped listener does not block
				// addToBuffer. Parents are drained in HashMap iteration order.
				while (!eventsToFlush.isEmpty()) {
					BufferEvent remove = eventsToFlush.remove();
					if (LOG.isDebugEnabled()) {
						LOG.debug("Flushing: " + remove);
					}
					remove.flush();
				}
			}
		}, 1, 2, TimeUnit.SECONDS);
	}

	@Override
	public void deleted(Tagged... tagged) {
		addToBuffer(new Function<Tagged[], DeletedBufferEvent>() {
			@Override
			public DeletedBufferEvent apply(Tagged[] input) {
				return new DeletedBufferEvent(input);
			}
		}, tagged);
	}

	@Override
	public void stop() {
		shutdown();
	}

	/**
	 * Does nothing: the call is not forwarded, and pending events stay buffered.
	 */
	public void taggedModelCleared() {

	}

	public void updated(Tagged... tagged) {
		addToBuffer(new Function<Tagged[], UpdatedBufferEvent>() {
			@Override
			public UpdatedBufferEvent apply(Tagged[] input) {
				return new UpdatedBufferEvent(input);
			}
		}, tagged);
	}

	private void addToBuffer(Function<Tagged[], ? extends BufferEvent> bufferEventCreator, Tagged... tagged) {
		// ImmutableList.copyOf rejects null items. An item with no storage nodes makes next()
		// throw, and a null parent makes Multimaps.index throw NullPointerException.
		Multimap<StorageNode, Tagged> byStorageNodeParent = Multimaps.index(ImmutableList.copyOf(tagged),
				new Function<Tagged, StorageNode>() {
					@Override
					public StorageNode apply(Tagged input) {
						return input.getStorageNodes().iterator().next().getParent();
					}
				});
		for (Map.Entry<StorageNode, Collection<Tagged>> entry : byStorageNodeParent.asMap().entrySet()) {
			StorageNode parent = entry.getKey();
			// One call that spans several folders becomes one event per parent. For example,
			// updated(a1, a2, b1) stores [a1, a2] under parent A and [b1] under parent B.
			Tagged[] taggedInParent = entry.getValue().toArray(new Tagged[entry.getValue().size()]);
			synchronized (buffer) {
				BufferEvents events = buffer.get(parent);
				if (events == null) {
					events = new BufferEvents(Collections.<BufferEvent> emptyList());
				}
				// Putting the new snapshot back restarts this parent's 2-second quiet period.
				buffer.put(parent, events.add(bufferEventCreator.apply(taggedInParent)));
			}
		}
	}

	@Override
	public void shutdown() {
		// Buffered events are discarded, not flushed.
		this.poller.shutdownNow();
	}
}
