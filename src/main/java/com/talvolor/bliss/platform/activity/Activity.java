/*
 * Interface for a tree of activities, each tied to a source, title and timestamp, that creates
 * typed children through a builder.
 */
package com.talvolor.bliss.platform.activity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A nested activity.
 */
public interface Activity extends Serializable {

	Long getId();

	ActivitySource getTarget();
	
	String getTitle();

	Date getLastUpdatedTimestamp();

	List<Activity> getChildren();
	
	<T extends Activity> T newChildActivity(ActivityBuilder<T> targetType);

}
