/*
 * Like forgetting an album, this marks the album's storage nodes deleted in the platform's album
 * mapper, and it also asks the platform client to rescan the folders that held them.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.model.StorageNodes;
import com.google.common.collect.Sets;

import java.net.URL;
import java.util.Collection;
import java.util.Set;

public class ForgetAndRescanAlbumResponse extends DefaultResponse
{
	private final Album album;

	public ForgetAndRescanAlbumResponse(Album album)
	{
		this.album = album;
	}

	public String getDescription()
	{ return "Forget "+album.getName()+" and rescan folders"; }

	public URL getImageLocation()
	{ return null; }

	public URL getThumbnailLocation()
	{ return null; }

	public double getProbability()
	{ return 0.0; }

	public Execution execute(ActivityLog activityLog,Platform platform)
	{
		Collection<? extends StorageNode> sns = album.getStorageNodes();
		AlbumMapper.AlbumUpdate update = platform.getAlbumMapper().deleted(sns);
		
		// Deletion covers every node of the album, but only parents that still exist are
		// rescanned; Sets.filter gives a live view over the parent set.
		Set<StorageNode> parents = StorageNodes.parents(sns);
		Set<StorageNode> extantParents = Sets.filter(parents, StorageNodePredicates.EXISTS);
		// The rescan is requested before returning, while the deletion update is only carried in
		// the zero-cost execution.
		platform.getClient().rescan(extantParents);		
		return SuccessfulResponseExecution.costing(0).update(update);
	}

}
