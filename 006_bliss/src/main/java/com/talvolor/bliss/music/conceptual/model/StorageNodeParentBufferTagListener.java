/*
 * Wraps a TaggedListener and delays its updated and deleted notifications, grouping them by the
 * parent of each tagged item's first storage node. Each incoming call is split per parent and
 * appended as an event to that parent's immutable event list, in a map shared under
 * synchronized(buffer). A daemon single-thread poller removes every parent whose list has been
 * quiet for more than two seconds. It then replays that parent's events, in arrival order, to the
 * wrapped listener outside the lock. After stop or shutdown the poller ends, and events still
 * buffered are not delivered.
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

public class StorageNodeParentBufferTagListener implements TaggedListener {
	private static final Logger LOG = Logger.getLogger(StorageNodeParentBufferTagListener.class);
	private final TaggedListener taggedListener;
	/**
	 * Keyed by parent storage node and replaced wholesale on each addition. Every read and write
	 * holds the lock on this map.
	 */
	private final Map<StorageNode, BufferEvents> buffer = Maps.newHashMap();
	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(ThreadFactories.daemonWithNameFormat(getClass().getSimpleName()));

	private static final class BufferEvents {
		/**
		 * Set when the object is built, and add builds a new object. Each new event therefore
		 * restarts the parent's quiet period.
		 */
		private final long lastChangeTimestamp = System.currentTimeMillis();
		private final List<BufferEvent> events;

		private BufferEvents(final List<BufferEvent> events) {
			this.events = events;
		}

		public BufferEvents add(final BufferEvent bufferEvent) {
			// Copies all earlier events into a new immutable list, so the cost grows with the
			// number of events buffered for the parent.
			return new BufferEvents(ImmutableList.<BufferEvent> builder().addAll(events).add(bufferEvent).build());
		}
	}

	private abstract static class BufferEvent {
		private final Tagged[] tagged;

		private BufferEvent(final Tagged[] tagged) {
			this.tagged = tagged;
		}

		public void flush() {
			flush(tagged);
		}

		/**
		 * Subclasses route the stored array to the matching method of the wrapped listener.
		 */
		protected abstract void flush(Tagged... tagged);

		@Override
		public String toString() {
			return getClass().getSimpleName() + ": " + Joiner.on(",").join(tagged);
		}
	}

	private class UpdatedBufferEvent extends BufferEvent {
		public UpdatedBufferEvent(final Tagged[] tagged) {
			super(tagged);
		}

		@Override
		protected void flush(final Tagged... tagged) {
			taggedListener.updated(tagged);
		}
	}

	private class DeletedBufferEvent extends BufferEvent {
		public DeletedBufferEvent(final Tagged[] tagged) {
			super(tagged);
		}

		@Override
		protected void flush(final Tagged... tagged) {
			taggedListener.deleted(tagged);
		}
	}

	public StorageNodeParentBufferTagListener(final TaggedListener taggedListener) {
		this.taggedListener = taggedListener;

		// First run after one second, then two seconds between the end of one run and the start of
		// the next.
		poller.scheduleWithFixedDelay(new CatchThrowableRunnable() {
			public void doRun() {
				final Queue<BufferEvent> eventsToFlush = new LinkedList<BufferEvent>();

				// Only collects under the lock. The wrapped listener is called after release, so
				// slow listeners do not block addToBuffer.
				synchronized (buffer) {
					final Set<Map.Entry<StorageNode, BufferEvents>> entrySet = buffer.entrySet();
					for (Iterator<Map.Entry<StorageNode, BufferEvents>> iterator = entrySet.iterator(); iterator.hasNext();) {
						final Map.Entry<StorageNode, BufferEvents> entry = iterator.next();

						// The age must strictly exceed 2000 ms. An event added at t=0 is kept by
						// the poll at t=1 s and flushed by the poll at about t=3 s.
						if (System.currentTimeMillis() - entry.getValue().lastChangeTimestamp > 2 * 1000) {
							eventsToFlush.addAll(entry.getValue().events);
							iterator.remove();
						}

					}
				}
				// Events of one parent stay in arrival order. The order between parents follows
				// HashMap iteration.
				while (!eventsToFlush.isEmpty()) {
					final BufferEvent remove = eventsToFlush.remove();
					if (LOG.isDebugEnabled())
						LOG.debug("Flushing: " + remove);
					remove.flush();
				}
			}

		}, 1, 2, TimeUnit.SECONDS);
	}

	@Override
	public void deleted(final Tagged... tagged) {
		addToBuffer(new Function<Tagged[], DeletedBufferEvent>() {
			@Override
			public DeletedBufferEvent apply(final Tagged[] input) {
				return new DeletedBufferEvent(input);
			}
		}, tagged);
	}

	@Override
	public void stop() {
		shutdown();
	}

	@Override
	public void updated(final Tagged... tagged) {
		addToBuffer(new Function<Tagged[], UpdatedBufferEvent>() {
			@Override
			public UpdatedBufferEvent apply(final Tagged[] input) {
				return new UpdatedBufferEvent(input);
			}
		}, tagged);
	}

	private void addToBuffer(final Function<Tagged[], ? extends BufferEvent> bufferEventCreator, final Tagged... tagged) {
		// Groups the items by the parent of their first storage node. Each item needs at least one
		// storage node.
		final Multimap<StorageNode, Tagged> byStorageNodeParent = Multimaps.index(ImmutableList.copyOf(tagged), new Function<Tagged, StorageNode>() {
			@Override
			public StorageNode apply(final Tagged input) {
				return input.getStorageNodes().iterator().next().getParent();
			}
		});

		final Collection<Map.Entry<StorageNode, Collection<Tagged>>> entries = byStorageNodeParent.asMap().entrySet();
		for (final Map.Entry<StorageNode, Collection<Tagged>> entry : entries) {
			final StorageNode parent = entry.getKey();
			// Each group becomes one event. Three tagged items spread over two folders yield two
			// events, one per folder.
			final Tagged[] taggedInParent = entry.getValue().toArray(new Tagged[entry.getValue().size()]);
			// Locks per group, so a poll may flush one folder's event before the next folder's
			// event is added.
			synchronized (buffer) {
				BufferEvents events = buffer.get(parent);
				if (events == null)
					events = new BufferEvents(Collections.<BufferEvent> emptyList());
				buffer.put(parent, events.add(bufferEventCreator.apply(taggedInParent)));
			}
		}

	}

	@Override
	public void taggedModelCleared() {
	}

	@Override
	public void shutdown() {
		poller.shutdownNow();
	}
}
