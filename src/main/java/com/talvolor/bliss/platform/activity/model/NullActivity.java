/*
 * Placeholder activity with an empty title, no children, the catch-all source as its target and id
 * 0.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivitySource;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;

public class NullActivity implements Activity {

	public static final NullActivity INSTANCE = new NullActivity();

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public Date getLastUpdatedTimestamp() {
		// A fresh Date is made on each call, so the timestamp is the moment of asking.
		return new Date();
	}

	@Override
	public List<Activity> getChildren() {
		return ImmutableList.of();
	}

	@Override
	public ActivitySource getTarget() {
		return AnyActivitySource.INSTANCE;
	}

	@Override
	public <T extends Activity> T newChildActivity(ActivityBuilder<T> builder) {
		// The child is built but not attached, so getChildren stays empty.
		return builder.build();
	}

	@Override
	public Long getId() {
		return 0L;
	}
}
