/*
 * Wraps a child activity so that committing it updates the root activity that created it instead
 * of storing the child by itself.
 */
package com.talvolor.bliss.platform.activity;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.platform.activity.model.Activity;

class ChildActivity extends ActivityWrapper<Album> {

	private final RootActivity parentActivity;
	public ChildActivity(RootActivity jdbmActivity, Activity childActivity) {
		super(childActivity);
		this.parentActivity = jdbmActivity;
	}
	
	/**
	 * Children of children keep the same root, so a commit anywhere in the tree touches that one
	 * root.
	 */
	@Override
	public Activity newChildActivity() {
		Activity childActivity = super.newChildActivity();
		return new ChildActivity(parentActivity, childActivity);
	}
	
	@Override
	public void commit() {
		parentActivity.touch();
	}
}
