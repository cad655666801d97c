/*
 * Wraps a top-level activity and ties it to an ActivityStream. Children are wrapped as
 * ChildActivity pointing back here, so a commit on this activity or any descendant ends in touch.
 * touch stamps the current time and passes the wrapper, the raw activity and the previous
 * timestamp to the stream's four-argument update. A storage failure is logged and rethrown
 * unchecked.
 */
package com.talvolor.bliss.platform.activity;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivityStream;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

public class RootActivity extends ActivityWrapper<Album> {
	private static final Logger LOG = Logger.getLogger(RootActivity.class);
	private final ActivityStream activityStream;
	
	public RootActivity(ActivityStream activityStream, Activity activity) {
		super(activity);
		this.activityStream = activityStream;

	}
	
	public static Activity create(ActivityStream activityStream, Activity wrappedActivity) {
		return new RootActivity(activityStream, wrappedActivity);
	}
	
	public static Activity wrap(ActivityStream activityStream, Activity activity) {
		return new RootActivity(activityStream, activity);
	}
	
	
	/**
	 * Wrapping the child with this as its root makes the child's commit refresh this activity.
	 */
	@Override
	public Activity newChildActivity() {
		Activity childActivity = super.newChildActivity();
		return new ChildActivity(this, childActivity);
	}
	
	@Override
	public void setEndState(ComplianceState state) {
		super.setEndState(state);
	}


	@Override
	public void setProgress(ComplianceProgress completed) {
		super.setProgress(completed);
	}
	
	
	private void resave() throws IOException {
		activityStream.update(getId(), getWrapped());
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
	}

	/**
	 * Package-private so ChildActivity can call it. The old time is read before it is overwritten
	 * so the stream can tell which version it is replacing: if the stored time was 1000 ms, the
	 * stream receives 1000 along with the new timestamp. A null timestamp would throw here.
	 */
	void touch()  {
		long oldTimestamp = getLastUpdatedTimestamp().getTime();
		setLastUpdatedTimestamp(new Date());
		update(oldTimestamp);
	}
	

	/**
	 * commit and touch declare no checked exceptions, so an IOException is logged with the title
	 * and then rethrown as a RuntimeException.
	 */
	private void update(long oldTimestamp)  {
		try {
			activityStream.update(getId(), this, getWrapped(), oldTimestamp);
		} catch (IOException e) {
			LOG.error("Failed to update activity record: " + getTitle(), e);
			throw new RuntimeException("Failed to write update to "+getTitle()+" when setting end state", e);
		}
	}

	/**
	 * Committing the root does the same as a child's commit: it refreshes the timestamp and sends
	 * the update to the stream.
	 */
	@Override
	public void commit() {
		touch();
	}
	

}
