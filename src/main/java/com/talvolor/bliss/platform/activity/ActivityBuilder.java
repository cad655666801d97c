/*
 * Builder contract whose configuration methods each return the builder, so calls chain before
 * build yields the typed activity.
 */
package com.talvolor.bliss.platform.activity;

import java.util.Date;
import java.util.List;

public interface ActivityBuilder<T extends Activity> {

	ActivityBuilder<T> from(ActivitySource source);

	ActivityBuilder<T> withTitle(String title);

	ActivityBuilder<T> withTimestamp(Date date);
	
	ActivityBuilder<T> withChildren(List<? extends Activity> children);

	ActivityBuilder<T> derive(T target);

	T build();
}
