/*
 * Builds music models backed by MapDbMusicModel and hooks each one to a tagged model so tag
 * changes flow into it in buffered form. On either creation path the subclass first builds the
 * underlying writeable model. wrap() then creates a BufferedMusicModelTagListener over it,
 * registers that listener on the tagged model through a StorageNodeParentBufferTagListener, and
 * returns a WrapperMusicModel pairing model and listener. The two paths differ only in where
 * working files and the activity stream come from: either the caller supplies them, or they are
 * derived from a version with an in-memory stream.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.music.conceptual.model.MusicModel;
import com.talvolor.bliss.music.conceptual.model.MusicModelFactory;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.StorageNodeParentBufferTagListener;
import com.talvolor.bliss.music.conceptual.model.WrapperMusicModel;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform2.WorkingFilesBuilder;

public class MusicModelFactories {
	/**
	 * Each call returns a new factory, so no instance is shared between callers.
	 */
	public static MusicModelFactory mapDb() {
		return new MapDbMusicModelFactory();
	}
	
	private static abstract class AbstractBufferedMusicModelFactory extends MusicModelFactory {
		public MusicModel createMusicModelFromTagModel(
				TaggedModel taggedModel, WriteableProgressMonitor monitor,
				Version version) throws MusicModelInitialisationException {
			 // No activity stream is supplied on this path, so a fresh in-memory one is used and
			 // the version decides the working files.
			 WriteableMusicModel writeableMusicModelImpl = createWrappedMusicModel(taggedModel, ActivityStreams.inMemory(), version);
			 return wrap(taggedModel, monitor, writeableMusicModelImpl);
		}
		
		@Override
		public WriteableMusicModel createMusicModelFromTagModel(
				TaggedModel taggedModel, WriteableProgressMonitor monitor,
				WorkingFiles workingFiles, ActivityStream activityStream)
				throws MusicModelInitialisationException {
			WriteableMusicModel writeableMusicModelImpl = createWrappedMusicModel(taggedModel, workingFiles, activityStream);
			return wrap(taggedModel, monitor, writeableMusicModelImpl);
		}
		
		private WriteableMusicModel wrap(TaggedModel taggedModel,
				WriteableProgressMonitor monitor,
				WriteableMusicModel writeableMusicModelImpl) {
			BufferedMusicModelTagListener listener = new BufferedMusicModelTagListener(taggedModel, writeableMusicModelImpl, 2000, monitor);
			// The listener is registered before the wrapper is returned, so it already receives
			// tag events by the time the caller holds the model.
			taggedModel.addModelListener(new StorageNodeParentBufferTagListener(listener));
			return new WrapperMusicModel(writeableMusicModelImpl, listener);
		}

		protected abstract WriteableMusicModel createWrappedMusicModel(
				TaggedModel taggedModel, ActivityStream activityStream, Version version) throws MusicModelInitialisationException;
		protected abstract WriteableMusicModel createWrappedMusicModel(
				TaggedModel taggedModel, WorkingFiles workingFiles, ActivityStream activityStream) throws MusicModelInitialisationException;
	}
	
	public static class MapDbMusicModelFactory extends AbstractBufferedMusicModelFactory {
		@Override
		public WriteableMusicModel createWrappedMusicModel(
				TaggedModel taggedModel, ActivityStream activityStream,
				Version version)
				throws MusicModelInitialisationException {
			// Working files are built anew for the given version, and the builder is asked to make
			// them unique.
			return new MapDbMusicModel(activityStream, new WorkingFilesBuilder().forVersion(version).ensureUnique().build());
		}
		
		@Override
		public WriteableMusicModel createWrappedMusicModel(
				TaggedModel taggedModel, WorkingFiles workingFiles,
				ActivityStream activityStream)
				throws MusicModelInitialisationException {
			return new MapDbMusicModel(activityStream, workingFiles);
		}
	}
}
