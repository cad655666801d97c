/*
 * Turns each batch of storage node updates into arrays of updated and deleted tagged elements and
 * sends both to every registered model listener. It also relays the tag store's clear and close
 * events to the same listeners. Listeners live in a HashSet, so adding the same listener twice
 * keeps one entry, and the order in which listeners are notified is not defined.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagStoreListener;
import com.talvolor.bliss.platform.tagindex.model.TagStoreValueListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TagStoreValueToTaggedModelEventListener implements
TagStoreValueListener, TagStoreListener
{

	private final Set<TaggedListener> musicModelListeners = new HashSet<TaggedListener>();
	private final TaggedModel model;

	private static final Logger LOG = Logger
			.getLogger(TagStoreValueToTaggedModelEventListener.class);

	public TagStoreValueToTaggedModelEventListener(TaggedModel model) {
		this.model = model;
	}

	@Override
	public void updates(List<? extends StorageNodeUpdate> snDiffs)
	{
		// The batch is transformed once, before the loop, so every listener gets the same
		// elements. The transform runs even when no listener is registered.
		StorageNodeUpdateToTaggedTransformer.TaggedUpdates taggedUpdates =
				new StorageNodeUpdateToTaggedTransformer(
						model, snDiffs)
		.createTagged();

		for (TaggedListener musicModelListener : musicModelListeners)
		{
			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending updated: " + taggedUpdates.updates
						);
			}
			// Each listener gets its updates first and its deletions second. Both arrays are sent
			// even when they are empty.
			musicModelListener.updated(
					taggedUpdates.updates
					.toArray(
							new Tagged[taggedUpdates.updates
									.size()])
					);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending deleted: " + taggedUpdates.deletions
						);
			}
			musicModelListener.deleted(
					taggedUpdates.deletions
					.toArray(
							new Tagged[taggedUpdates.deletions
									.size()])
					);
		}
	}

	public void addMusicModelListener(TaggedListener r)
	{
		// Equal listeners collapse into a single entry, so one listener is never notified twice
		// for a single batch.
		musicModelListeners.add(r);
	}

	@Override
	public void tagStoreCleared()
	{
		for (TaggedListener listeners : musicModelListeners)
		{
			// Called when the index is cleared, so listeners can drop every element they hold.
			listeners.taggedModelCleared();
		}
	}

	@Override
	public void tagStoreClosed()
	{
		for (TaggedListener listeners : musicModelListeners)
		{
			// Called when the index closes, so each listener can shut itself down.
			listeners.shutdown();
		}
	}
}
