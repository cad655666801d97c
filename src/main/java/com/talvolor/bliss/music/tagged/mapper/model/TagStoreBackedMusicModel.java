/*
 * Music model whose change events are driven by tag index updates rather than by direct mutation.
 * The constructor creates one translator bound to this model, and addModelListener registers
 * listeners on that translator. connectDefault wires it to the index: value updates pass through a
 * filter that sends untagged file nodes to an untagged-suggestion listener and forwards the rest
 * to the translator. The translator and the suggestion listener also receive the store's clear and
 * close events.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.UntaggedSuggestionStorageNotificationListener;

public class TagStoreBackedMusicModel extends ListeningUnsupportedMusicModel {

	private final TagStoreValueToTaggedModelEventListener analyzeTagStoreUpdateToGenerateMusicModelMutationEvents;

	public TagStoreBackedMusicModel(TagIndex tagStore) {
		super(tagStore);
		// The translator gets this model so that it can build tagged elements against it.
		this.analyzeTagStoreUpdateToGenerateMusicModelMutationEvents = new TagStoreValueToTaggedModelEventListener(
				this);
	}

	@Override
	public 
	void
	addModelListener(TaggedListener listener) {
		// Listeners are held by the translator, so they only hear events once connectDefault has
		// registered the translator on an index.
		analyzeTagStoreUpdateToGenerateMusicModelMutationEvents.addMusicModelListener(listener);
	}

	public static TagStoreBackedMusicModel connectDefault(
			ActivityStream activityStream, TagIndex tagStore,
			UntaggedRecognitionStrategy recogStrategy) {
		TagStoreBackedMusicModel mm = new TagStoreBackedMusicModel(tagStore);

		UntaggedSuggestionStorageNotificationListener untaggedStorageNodeListener =
				new UntaggedSuggestionStorageNotificationListener(
						recogStrategy
				);

		// Value updates reach the translator only through this filter, never directly from the
		// index.
		tagStore
		.addTagStoreValueListener(
				new StorageNodeWithNoPropertiesFilter(
						activityStream,
						mm.analyzeTagStoreUpdateToGenerateMusicModelMutationEvents,
						untaggedStorageNodeListener
				));
		// Registered a second time, here as a store listener, so model listeners also hear about
		// clears and closes.
		tagStore.addTagStoreListener(mm.analyzeTagStoreUpdateToGenerateMusicModelMutationEvents);
		tagStore.addTagStoreListener(untaggedStorageNodeListener);

		return mm;

	}
}
