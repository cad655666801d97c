/*
 * Applies tag changes to storage nodes, then carries the resulting index updates into the
 * writeable music model. Each TagUpdate becomes one callable, and all of them are aggregated and
 * run through submit. Each callable stores updated nodes in the tag index, deletes removed nodes,
 * and adds the returned index updates to one shared list. Once they finish, a music model backed
 * by the tag index turns those updates into events, and a listener passes them straight to the
 * writeable model. The returned execution aggregates the callables' results.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.StraightThroughMusicModelTagListener;
import com.talvolor.bliss.music.conceptual.model.PlainStorageNodeUpdater;
import com.talvolor.bliss.music.conceptual.model.StorageNodeChanges;
import com.talvolor.bliss.music.conceptual.model.StorageNodeUpdateCallable;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.policy.AggregateExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.tagged.mapper.model.TagStoreBackedMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.TagStoreValueToTaggedModelEventListener;
import com.talvolor.bliss.platform.model.StorageNodeMapper;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.StorageNodeUpdate;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.concurrent.Callables;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public class PlatformStorageNodeMapperImpl implements StorageNodeMapper {

  private final TagIndex tagIndex;
  private final WriteableMusicModel musicModel;

  public PlatformStorageNodeMapperImpl(TagIndex tagIndex, WriteableMusicModel writeableMusicModel) {
    this.tagIndex = tagIndex;
    this.musicModel = writeableMusicModel;
  }

  @Override
  public Execution updateTags(final Iterable<StorageNode> sns, final Tag tag, final Optional<String> value) throws IOException, StorageNodeException {
    // Wraps a single change as a one-element list of updates.
    return updateTags(ImmutableList.of(new TagUpdate(sns, tag, value)));
  }

  @Override
  public Execution updateTags(final Iterable<TagUpdate> updates) throws IOException, StorageNodeException {
    try {
      // Filled by every callable and read only after submit returns. At that point it holds the
      // index changes for all updates.
      List<StorageNodeUpdate> snUpdates = new ArrayList<>();
      List<StorageNodeUpdateCallable<Execution>> callables = new ArrayList<>();
      for (final TagUpdate tagUpdate : updates) {
        callables.add(new StorageNodeUpdateCallable<Execution>(new PlainStorageNodeUpdater(tagUpdate.tag, tagUpdate.value)) {

          @Override
          protected Execution result(StorageNodeChanges storageNodeChanges) throws Exception {
            // Updated nodes are stored in one batch, while each deleted node is removed on its
            // own. Both sets of results go into the same list.
            snUpdates.addAll(tagIndex.storeQuietly(Iterables.toArray(storageNodeChanges.updated, StorageNode.class)));
            for (StorageNode deleted : storageNodeChanges.deleted) {
              snUpdates.addAll(tagIndex.deleteQuietly(deleted));
            }
            // Each callable reports zero cost.
            return SuccessfulResponseExecution.costing(0);
          }

          // Copies the update's nodes each time this is called.
          protected Collection<? extends StorageNode> getStorageNodes() {
            return ImmutableList.copyOf(tagUpdate.sns);
          }
        });
      }

      // This must finish before the listener step, because snUpdates is only complete after all
      // callables have run.
      Execution snUpdateExecution = AggregateExecution.of(submit(Callables.<Execution>aggregate(callables)));

      TagStoreBackedMusicModel mm = new TagStoreBackedMusicModel(tagIndex);

      TagStoreValueToTaggedModelEventListener tsvl = new TagStoreValueToTaggedModelEventListener(mm);
      // The listener is registered before updates is called, so the events produced there reach
      // musicModel.
      tsvl.addMusicModelListener(new StraightThroughMusicModelTagListener(mm, musicModel));
      tsvl.updates(snUpdates);
      return snUpdateExecution;
    } catch (IOException e) {
      // The declared checked exceptions are rethrown unchanged.
      throw e;
    } catch (StorageNodeException e) {
      throw e;
    } catch (Exception e) {
      // Throwables.propagate rethrows runtime exceptions and errors as they are, and wraps any
      // other exception in a RuntimeException.
      throw Throwables.propagate(e);
    }
  }

  /* Runs the task on the calling thread */
  private <T> T submit(Callable<T> task) throws Exception {
    return task.call();
  }

}
