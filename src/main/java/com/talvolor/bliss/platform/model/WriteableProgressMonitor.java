package com.talvolor.bliss.platform.model;

/**
 * Progress monitor that is told of work announced and work done.
 */
public interface WriteableProgressMonitor extends ProgressMonitor {

    void willWork(int size, String description);

    void worked(int size, String description);
}
