package com.talvolor.bliss.platform.model;

import java.util.Map;

/**
 * Read side of a progress monitor: the outstanding work per description.
 */
public interface ProgressMonitor {

    boolean isBusy();

    Map<String, Integer> getRemainingWork();
}
