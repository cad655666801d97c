/*
 * Progress monitor that ignores announced and finished work, so isBusy is always false and the
 * remaining work is always an empty immutable map.
 */
package com.talvolor.bliss.platform.model;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Progress monitor that records nothing and is never busy.
 */
public class NullProgressMonitor implements WriteableProgressMonitor {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    public static final NullProgressMonitor INSTANCE = new NullProgressMonitor();

    private NullProgressMonitor() {
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public Map<String, Integer> getRemainingWork() {
        return ImmutableMap.of();
    }

    @Override
    public void willWork(int size, String description) {
        // no-op
    }

    @Override
    public void worked(int size, String description) {
        // no-op
    }
}
