/*
 * Source for activities raised by the program itself. Every instance reports
 * SystemActivitySourceType.INSTANCE as its type, so a sourceType predicate built with that type
 * matches all such activities.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.ActivitySource;
import com.talvolor.bliss.platform.activity.ActivitySourceType;

import java.io.Serializable;

/**
 * Activities of the program itself, e.g. failures to open its stores.
 */
public class SystemActivitySource implements ActivitySource, Serializable {

    private static final long serialVersionUID = 1L;

    public static final SystemActivitySource INSTANCE = new SystemActivitySource();

    public static final class SystemActivitySourceType extends ClassBasedActivitySourceType {
        private static final long serialVersionUID = 1L;

        /**
         * The private constructor makes this the only instance that ordinary code creates.
         */
        public static final ActivitySourceType INSTANCE = new SystemActivitySourceType();

        private SystemActivitySourceType() {
        }
    }

    @Override
    public ActivitySourceType getType() {
        return SystemActivitySourceType.INSTANCE;
    }
}
