package com.talvolor.bliss.platform.tagindex;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.tagindex.model.DefaultTaggedCommandFactory;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;

/**
 * Factories for the tag index of a library.
 */
public class TagIndexFactories {

    private TagIndexFactories() {
    }

    /**
     * Makes tag indexes.
     */
    public interface TagIndexFactory {
        TagIndex newTagStore(StorageNodeFactory snFactory, WorkingFiles workingFiles);
    }

    /**
     * Tag indexes kept by MapDB in the tag index file of the working files.
     */
    public static TagIndexFactory newMapDbTagIndex() {
        return new TagIndexFactory() {
            @Override
            public TagIndex newTagStore(StorageNodeFactory snFactory, WorkingFiles workingFiles) {
                return MapDbTagIndex.create(workingFiles, new DefaultTaggedCommandFactory(), snFactory);
            }
        };
    }
}
