/*
 * Interface exposing only the type of the source an activity targets.
 */
package com.talvolor.bliss.platform.activity;

public interface ActivitySource {
    ActivitySourceType getType();
}
