/*
 * Builds MapDb-backed music models and wires each one to a tagged model through a buffering tag
 * listener. A caller gets a factory from mapDb() and asks it to create a model. The shared base
 * first makes the raw storage model through one of two abstract hooks, then creates a
 * BufferedMusicModelTagListener over it and registers that listener on the tagged model inside a
 * StorageNodeParentBufferTagListener. It returns a WrapperMusicModel that joins the storage model
 * and that listener. One creation path builds fresh working files and an in-memory activity stream
 * from a Version, and the other uses working files and a stream supplied by the caller.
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
     * Supplies the two storage hooks; the buffering and registration come from the private base
     * class.
     */
    public static class MapDbMusicModelFactory extends AbstractBufferedMusicModelFactory {

        @Override
        public WriteableMusicModel createWrappedMusicModel(TaggedModel taggedModel,
                                                           ActivityStream activityStream,
                                                           Version version) throws MusicModelInitialisationException {
            // Working files are built per version with ensureUnique, so each call gets its own set
            // instead of sharing the caller's.
            return new MapDbMusicModel(activityStream,
                    new WorkingFilesBuilder().forVersion(version).ensureUnique().build());
        }

        @Override
        public WriteableMusicModel createWrappedMusicModel(TaggedModel taggedModel,
                                                           WorkingFiles workingFiles,
                                                           ActivityStream activityStream) throws MusicModelInitialisationException {
            return new MapDbMusicModel(activityStream, workingFiles);
        }
    }

    /**
     * Returns a new factory on every call; instances keep no state of their own.
     */
    public static MusicModelFactory mapDb() {
        return new MapDbMusicModelFactory();
    }

    /**
     * Template for both creation paths: a subclass supplies the storage model and this class adds
     * the same buffering and listener wiring.
     */
    private abstract static class AbstractBufferedMusicModelFactory extends MusicModelFactory {
        /**
         * Chooses ActivityStreams.inMemory() for the activity stream itself, so callers of this
         * overload cannot pass their own.
         */
        public MusicModel createMusicModelFromTagModel(TaggedModel taggedModel,
                                                       WriteableProgressMonitor monitor,
                                                       Version version) throws MusicModelInitialisationException {
            WriteableMusicModel writeableMusicModelImpl =
                    createWrappedMusicModel(taggedModel, ActivityStreams.inMemory(), version);
            return wrap(taggedModel, monitor, writeableMusicModelImpl);
        }

        @Override
        public WriteableMusicModel createMusicModelFromTagModel(TaggedModel taggedModel,
                                                                WriteableProgressMonitor monitor,
                                                                WorkingFiles workingFiles,
                                                                ActivityStream activityStream) throws MusicModelInitialisationException {

            // The caller's working files and activity stream go straight to the hook; only the
            // wiring below is added.
            WriteableMusicModel writeableMusicModelImpl =
                    createWrappedMusicModel(taggedModel, workingFiles, activityStream);
            return wrap(taggedModel, monitor, writeableMusicModelImpl);
        }

        /**
         * Each call registers a further listener on the tagged model, so creating two models from
         * one tagged model leaves both listeners attached.
         */
        private WriteableMusicModel wrap(TaggedModel taggedModel, WriteableProgressMonitor monitor, WriteableMusicModel writeableMusicModelImpl) {
            // The buffered listener writes into the storage model; 2000 and the monitor are handed
            // to it unchanged.
            BufferedMusicModelTagListener listener =
                    new BufferedMusicModelTagListener(taggedModel,
                            writeableMusicModelImpl,
                            2000,
                            monitor);
            // Registration happens before the wrapper is returned, so tag changes may reach the
            // new model before the caller holds it.
            taggedModel.addModelListener(new StorageNodeParentBufferTagListener(listener));
            // The wrapper receives the same listener instance that was registered on the tagged
            // model.
            return new WrapperMusicModel(writeableMusicModelImpl, listener);
        }

        /**
         * Hook for the Version path; receives the in-memory activity stream chosen above.
         */
        protected abstract WriteableMusicModel createWrappedMusicModel(TaggedModel taggedModel,
                                                                       ActivityStream activityStream,
                                                                       Version version) throws MusicModelInitialisationException;

        /**
         * Hook for the caller-supplied path; any MusicModelInitialisationException thrown here
         * passes back out of createMusicModelFromTagModel.
         */
        protected abstract WriteableMusicModel createWrappedMusicModel(TaggedModel taggedModel,
                                                                       WorkingFiles workingFiles,
                                                                       ActivityStream activityStream) throws MusicModelInitialisationException;
    }
}
