/*
 * Abstract tag index that turns storage nodes into tagged records and reports each change as a
 * StorageNodeUpdate holding unchanged, removed and updated values. Storing or deleting a node runs
 * a TagIndexUpdateCommand for each tag against a fresh TabledTagIndexData, and that object's
 * unchanged, stored and deleted records become the update. Subclasses supply the backing tables
 * through add, remove, findTaggedRecords, createTagIndexData and createTagStoreSnapshot. Per-node
 * work holds the instance monitor, and postModification runs once after a whole batch. The quiet
 * variants only return the updates; store and delete also hand them to value listeners.
 */
package com.talvolor.bliss.platform.tagindex.model;

import com.talvolor.bliss.music.tagged.query.QueryForTagStoreValues;
import com.talvolor.bliss.platform.storage.PropertyVisitor;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class TabledTagIndex implements TagIndex {
	private static final Logger LOG = Logger.getLogger(TabledTagIndex.class);

	private final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory;
	/**
	 * Both listener sets are plain HashSets with no synchronization of their own. A listener equal
	 * to one already added is kept only once, and the notification order is unspecified.
	 */
	private final Set<TagStoreValueListener> tagStoreValueListeners = new HashSet<TagStoreValueListener>();
	private final Set<TagStoreListener> tagStoreListeners = new HashSet<TagStoreListener>();

	public TabledTagIndex(final UpdateInMemoryTagstoreWithStorageNodeCommandFactory commandFactory) {
		this.commandFactory = commandFactory;
	}

	@Override
	public void addTagStoreValueListener(final TagStoreValueListener listener) {
		tagStoreValueListeners.add(listener);
	}

	@Override
	public void addTagStoreListener(final TagStoreListener listener) {
		tagStoreListeners.add(listener);
	}

	@Override
	public void clear() throws InterruptedException {
		// This only notifies each TagStoreListener; the method itself removes no records.
		for (final TagStoreListener tagStoreListener : tagStoreListeners) {
			tagStoreListener.tagStoreCleared();
		}
	}

	@Override
	public void delete(final StorageNode storageNode) {
		// Listeners are told after deleteQuietly has already run postModification, so they see the
		// finished state.
		notifyUpdates(deleteQuietly(storageNode), tagStoreValueListeners);
	}

	@Override
	public List<StorageNodeUpdate> deleteQuietly(final StorageNode... storageNodes) {
		final List<StorageNodeUpdate> updates = deleteQuietlyDontNotifyPostModify(storageNodes);

		postModification();
		return updates;
	}

	/**
	 * Children found in the current snapshot are deleted first, depth first, so their updates come
	 * before the parent's in the list. The nested call re-enters this object's monitor, which Java
	 * allows for the thread that already holds it. postModification is left out here so a whole
	 * tree triggers it only once, from deleteQuietly.
	 */
	private List<StorageNodeUpdate> deleteQuietlyDontNotifyPostModify(final StorageNode... storageNodes) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("delete: " + Arrays.toString(storageNodes));
		}

		final List<StorageNodeUpdate> updates = Lists.newArrayList();

		for (final StorageNode storageNode : storageNodes) {
			// The lock is taken per node, so other threads can interleave between the nodes of one
			// batch.
			synchronized (this) {
				final Collection<StorageNodeRecord> sns = createTagStoreSnapshot().findChildStorageNodeRecords(
						storageNode);
				for (final StorageNodeRecord snr : sns) {
					updates.addAll(deleteQuietlyDontNotifyPostModify(snr.getStorageNode()));
				}

				final StorageNodeRecord snr = new StorageNodeRecord(storageNode);
				final TaggedRecord[] trs = findTaggedRecords(snr);
				final TabledTagIndexData data = createTagIndexData();
				for (final TaggedRecord tr : trs) {
					// Each record is removed through the command for its own tag, and each removal
					// accumulates into the shared data.
					final TagIndexUpdateCommand command = lookupTabledTagIndexUpdateCommand(tr.getTagFieldRecord().getTag());
					command.remove(data, tr);
				}

				final Collection<TagStoreValue> deletedValues = createTagStoreValues(data.getDeletedValues());
				final Collection<TagStoreValue> updatedValues = createTagStoreValues(data.getStoredValues());

				updates.add(new ImmutableStorageNodeUpdate(storageNode).unchanged(
						createTagStoreValues(data.getUnchangedValues())).removed(deletedValues).updated(updatedValues));
				// The node record is dropped only after its tagged records were looked up and
				// removed through the commands.
				remove(snr);
				if (LOG.isDebugEnabled()) {
					LOG.debug("deleted: " + storageNode + "");
				}
			}
		}
		return updates;
	}

	protected abstract void remove(final StorageNodeRecord snr);

	protected void postModification() {
	}

	protected abstract TaggedRecord[] findTaggedRecords(final StorageNodeRecord snr);

	/**
	 * Results are gathered into a HashSet, so equal values collapse and an empty array gives an
	 * empty set. The set is mutable, and store relies on that when it adds more removed values.
	 */
	private Collection<TagStoreValue> createTagStoreValues(final TaggedRecord... values) {
		return Sets.newHashSet(Iterables.transform(Lists.newArrayList(values),
				new Function<TaggedRecord, TagStoreValue>() {
					@Override
					public TagStoreValue apply(final TaggedRecord from) {
						return ImmutableTagStoreValue.createTagStoreValue(from);
					}
				}));
	}

	private void notifyUpdates(final List<? extends StorageNodeUpdate> snDiffs,
			final Iterable<? extends TagStoreValueListener> valueListeners) {
		// Pass the deleted and updated records on to the listeners
		if (LOG.isDebugEnabled()) {
			LOG.debug("Updates and deletes: " + snDiffs);
		}
		for (final TagStoreValueListener listener : valueListeners) {
			listener.updates(snDiffs);
		}
	}

	@Override
	public synchronized <Element> TagStoreQueryResults<Element> retrieve(final TagStoreQuery<Element> query) {
		return query.execute(createTagStoreSnapshot());
	}

	protected abstract TagIndexContents createTagStoreSnapshot();

	@Override
	public void shutdown() {
		close();
		clearListeners();
	}

	protected void close() {
		for (final TagStoreListener tagStoreListener : tagStoreListeners) {
			tagStoreListener.tagStoreClosed();
		}
	}

	public void clearListeners() {
		tagStoreListeners.clear();
		tagStoreValueListeners.clear();
	}

	@Override
	public void store(final StorageNode... storageNodes) {
		notifyUpdates(storeQuietly(storageNodes), tagStoreValueListeners);
	}

	@Override
	public void store(final Iterable<? extends StorageNode> sns,
			final Iterable<? extends TagStoreValueListener> valueListeners) {
		notifyUpdates(storeQuietly(Iterables.toArray(sns, StorageNode.class)), valueListeners);
	}

	@Override
	public List<StorageNodeUpdate> storeQuietly(final StorageNode... storageNodes) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("store: " + Arrays.toString(storageNodes));
		}

		// Holds one entry per node whose add did not fail with an IOException, in input order.
		final List<StorageNodeUpdate> snDiffs = Lists.newLinkedList();
		int updateCounter = 0;
		for (final StorageNode storageNode : storageNodes) {
			// A fresh data object per node keeps the unchanged, stored and deleted records of
			// different nodes apart.
			final TabledTagIndexData data = createTagIndexData();
			synchronized (this) {
				try {
					final StorageNodeRecord snr = new StorageNodeRecord(storageNode);
					// Index the new snr
					add(snr);
					// This is read after add(snr) and before the visitor runs, so it captures what
					// the index already held for this node. The synchronized retrieve re-enters
					// the monitor this thread already holds.
					final Collection<TagStoreValue> existingValues = retrieve(
							QueryForTagStoreValues.forStorageNode(storageNode)).unmodifiableCollection();

					storageNode.visitEntityProperties(new PropertyVisitor() {
						@Override
						public void property(final Tag tag, String value) {
							// Strip a trailing NUL character from the value
							if (null != value && value.endsWith("\0")) {
								// chop removes exactly one trailing character. "Rock\0" becomes
								// "Rock", but "Rock\0\0" keeps one NUL.
								value = StringUtils.chop(value);
							}
							final TagIndexUpdateCommand command = lookupTabledTagIndexUpdateCommand(tag);
							command.update(data, snr, value);
						}
					});

					updateCounter++;
					// The counter counts nodes handled so far in this call, starting at 1 for the
					// first.
					duringModification(updateCounter);

					final Collection<TagStoreValue> unchangedValues = createTagStoreValues(data.getUnchangedValues());
					final Collection<TagStoreValue> updatedValues = createTagStoreValues(data.getStoredValues());
					final Collection<TagStoreValue> deletedValues = createTagStoreValues(data.getDeletedValues());

					// An existing value counts as unseen when its tag appears in none of the
					// unchanged, updated or deleted sets. These are tags the node no longer
					// carries.
					final Collection<TagStoreValue> unseenExistingValues = calcUnseenExistingTags(existingValues,
							unchangedValues, updatedValues, deletedValues);
					final Iterable<TaggedRecord> unseeenTaggedRecords = Iterables.transform(unseenExistingValues,
							TagStoreValueFunctions.taggedRecordIn(storageNode));
					for (final TaggedRecord record : unseeenTaggedRecords) {
						final TagIndexUpdateCommand command = lookupTabledTagIndexUpdateCommand(record.getTagFieldRecord()
								.getTag());
						// These removals land in data after the three sets above were copied, so
						// they do not show up in deletedValues by that route.
						command.remove(data, record);
					}

					// Only unseen values whose tag is an entity tag are reported as removed; other
					// unseen values are removed from the index without being reported.
					deletedValues.addAll(Collections2.filter(unseenExistingValues, TagStoreValuePredicates.IS_ENTITY_TAG));
					snDiffs.add(new ImmutableStorageNodeUpdate(storageNode).unchanged(unchangedValues)
							.removed(deletedValues).updated(updatedValues));
				} catch (final IOException e) {
					// A failed add is only logged; this node gets no update entry, and the loop
					// carries on with the next node.
					LOG.error(
							"While trying to index the contents of " + storageNode + " encountered an "
									+ IOException.class.getName(), e);
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Finished store: " + Arrays.toString(storageNodes) + ". Will now send events to listeners");
		}
		// This still runs once even when every node failed or the array was empty.
		postModification();
		return snDiffs;
	}

	protected abstract void duringModification(int updateCount);

	/**
	 * Matching is by tag, not value, so a seen tag with a changed value is not unseen. For
	 * example, existing {ARTIST=a, TITLE=t, GENRE=g} with seen tags {ARTIST, TITLE} leaves
	 * {GENRE=g}.
	 */
	private static Collection<TagStoreValue> calcUnseenExistingTags(final Collection<TagStoreValue> existingValues,
			final Collection<TagStoreValue>... seenValues) {
		// The values the index already holds against this snr
		final HashSet<TagStoreValue> deletableExistingValues = Sets.newHashSet(existingValues);
		final Set<Tag> seenTags = ImmutableSet.copyOf(Iterables.transform(Iterables.concat(seenValues),
				TagStoreValueFunctions.TAG));
		// Remove the values whose tag was seen, leaving the unseen
		Iterables.removeIf(deletableExistingValues, new Predicate<TagStoreValue>() {
			@Override
			public boolean apply(final TagStoreValue input) {
				return seenTags.contains(input.taggedAs());
			}
		});
		return deletableExistingValues;
	}

	protected abstract void add(final StorageNodeRecord snr) throws IOException;

	protected abstract TabledTagIndexData createTagIndexData();

	/**
	 * This is overridable; each call asks the factory for the command that handles the given tag.
	 */
	protected TagIndexUpdateCommand lookupTabledTagIndexUpdateCommand(final Tag tag) {
		return commandFactory.update(tag);
	}

	protected UpdateInMemoryTagstoreWithStorageNodeCommandFactory getCommandFactory() {
		return commandFactory;
	}

	/**
	 * The default does nothing; subclasses may override it.
	 */
	@Override
	public void interruptBegin() {
	}

	@Override
	public void interruptEnd() {
	}
}
