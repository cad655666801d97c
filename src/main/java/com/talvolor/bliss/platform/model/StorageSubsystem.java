package com.talvolor.bliss.platform.model;

import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.FileSystemObserverProvider;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBus;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;

/**
 * The stores of one music library (tag index, tagged model, music model) and the observers and
 * bus that keep them in step with the files.
 */
public interface StorageSubsystem {

    /**
     * Returns the subsystem for the library given by the working files and provider. The caller
     * switches to the returned subsystem.
     */
    StorageSubsystem setLibraryRoot(WorkingFiles workingFiles, WriteableProgressMonitor progressMonitor,
            FileSystemObserverProvider provider) throws MusicModelInitialisationException;

    WriteableMusicModel getMusicModelFromSubsystem();

    void start(boolean rescan) throws InterruptedException;

    TagIndex getTagIndex();

    void shutdown();

    StorageNotificationBus getStorageNotificationBus();

    TaggedModel getTaggedModel();

    StorageNodeFactory getStorageNodeFactory();

    boolean isStarted();

    void stop();

    void rescan() throws InterruptedException;

    void rescan(Iterable<? extends StorageNode> foldersToScan) throws InterruptedException;

    boolean supportsFilesystemEvents();

    void interruptBegin();

    void interruptEnd();
}
