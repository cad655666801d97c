/*
 * Offers to forget an album by marking its storage nodes deleted in the platform's album mapper,
 * with zero probability and no images.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

public class ForgetAlbumResponse extends DefaultResponse
{
	private final Album album;

	public ForgetAlbumResponse(Album album)
	{
		this.album = album;
	}

	public String getDescription()
	{ return "Forget "+album.getName(); }

	public URL getImageLocation()
	{ return null; }

	public URL getThumbnailLocation()
	{ return null; }

	public double getProbability()
	{ return 0.0; }

	public Execution execute(ActivityLog activityLog,Platform platform)
	{ 
		// Only the mapper update is built here. It is carried in the returned zero-cost successful
		// execution, and the activity log is not used.
		AlbumMapper.AlbumUpdate update = platform.getAlbumMapper().deleted(album.getStorageNodes());
		return SuccessfulResponseExecution.costing(0).update(update);
	}

}
