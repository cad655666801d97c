/*
 * A singleton source that names no specific element; ComplianceTextActivity's title-only
 * constructor uses it as the default source. Its type is a private nested class-based type with a
 * single static instance.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.ActivitySource;
import com.talvolor.bliss.platform.activity.ActivitySourceType;

import java.io.Serializable;

public class AnyActivitySource implements ActivitySource, Serializable {

	public static final AnyActivitySource INSTANCE = new AnyActivitySource();
	
	private static final class AnyActivitySourceType extends ClassBasedActivitySourceType {
		@SuppressWarnings("unused")
		public static final ActivitySourceType INSTANCE = new AnyActivitySourceType();
	}

	@Override
	public ActivitySourceType getType() {
		return AnyActivitySourceType.INSTANCE;
	}

}
