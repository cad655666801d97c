/*
 * Singleton activity source for scan activities; its type is the one shared ScanActivitySourceType
 * instance.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.ActivitySource;
import com.talvolor.bliss.platform.activity.ActivitySourceType;

import java.io.Serializable;

public class ScanActivitySource implements ActivitySource, Serializable {

	public static final ScanActivitySource INSTANCE = new ScanActivitySource();

	public static final class ScanActivitySourceType extends ClassBasedActivitySourceType {
		public static final ActivitySourceType INSTANCE = new ScanActivitySourceType();

		/**
		 * Private, so INSTANCE is the only instance of this type.
		 */
		private ScanActivitySourceType() {
		}
	}

	@Override
	public ActivitySourceType getType() {
		return ScanActivitySourceType.INSTANCE;
	}

	
}
