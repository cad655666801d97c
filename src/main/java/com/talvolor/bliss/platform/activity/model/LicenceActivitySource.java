/*
 * Singleton activity source for licence activities; its type is the one shared
 * LicenceActivitySourceType instance.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.ActivitySource;
import com.talvolor.bliss.platform.activity.ActivitySourceType;

import java.io.Serializable;

public class LicenceActivitySource implements ActivitySource, Serializable {

	public static final LicenceActivitySource INSTANCE = new LicenceActivitySource();

	public static final class LicenceActivitySourceType extends ClassBasedActivitySourceType {
		public static final ActivitySourceType INSTANCE = new LicenceActivitySourceType();

		/**
		 * Private, so INSTANCE is the only instance of this type.
		 */
		private LicenceActivitySourceType() {
		}
	}

	@Override
	public ActivitySourceType getType() {
		return LicenceActivitySourceType.INSTANCE;
	}


}
