/*
 * Cover-art compliance for manual changes: given an album, activity log, platform and
 * configuration, it reports groups of image locations, each paired with the storage-strategy
 * installer to use for them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.compliance;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import io.vavr.Tuple2;

import java.util.Collection;

import scala.Tuple4;

public interface ManualChangeCoverArtCompliance extends CoverArtCompliance {

	public Collection<Tuple2<StorageStrategyInstaller, Collection<ImageLocation>>> ssiToImgLocs(Tuple4<Album, ActivityLog, Platform, MusicPolicyConfiguration> ctx);
}
