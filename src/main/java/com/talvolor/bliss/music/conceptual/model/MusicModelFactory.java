/*
 * Abstract factory that turns a tagged model into a music model: one method builds a model for a
 * given version, the other a writeable model that also takes working files and an activity stream.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.tagged.mapper.model.TaggedModel;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.model.Version;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;

public abstract class MusicModelFactory {
  
  public abstract MusicModel createMusicModelFromTagModel(
      final TaggedModel taggedModel2,
      final WriteableProgressMonitor progress, Version version) throws MusicModelInitialisationException;

  public abstract WriteableMusicModel createMusicModelFromTagModel(final TaggedModel tagged,
      final WriteableProgressMonitor monitor,
      final WorkingFiles workingFiles, final ActivityStream activityStream) throws MusicModelInitialisationException;

}
