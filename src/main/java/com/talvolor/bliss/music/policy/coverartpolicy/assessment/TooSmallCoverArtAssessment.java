/*
 * Records that cover art is smaller than a minimum size and carries the installer used to store
 * replacement art. It reuses the source description and current dimension kept by its parent, adds
 * the minimum size, and proposes no responses of its own. Serialisation goes through a proxy that
 * stores the current dimensions as ints.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtSizeConstraints;
import com.google.common.collect.ImmutableList;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

public class TooSmallCoverArtAssessment extends MissizedCoverArtAssessment implements Serializable, CoverArtAssessmentWithInstaller {
    
	/**
	 * Written in place of the assessment; width and height pass through the parent proxy as ints
	 * and come back as a java.awt.Dimension, so fractional sizes are truncated, e.g. 640.7 wide is
	 * restored as 640.
	 */
	private static final class TooSmallCoverArtAssessmentSerialisationProxy extends HasSizeCoverArtAssessmentSerialisationProxy {
    	private final Dimension2D minSize;
    	private final StorageStrategyInstaller installer;
    	private final String sourceDescription;
    	
    	public TooSmallCoverArtAssessmentSerialisationProxy(String sourceDescription, int width, int height, Dimension2D minSize, StorageStrategyInstaller installer) {
    		super(width, height);
    		this.sourceDescription = sourceDescription;
    		this.minSize = minSize;
    		this.installer = installer;
    	}
    	private Object readResolve() throws ObjectStreamException {
    		return new TooSmallCoverArtAssessment(sourceDescription, new Dimension(this.width, this.height), minSize, installer);
    	}
    }
	
	private final Dimension2D minSize;
	private final StorageStrategyInstaller installer;

	public TooSmallCoverArtAssessment(String sourceDescription, Dimension2D currentSize, CoverArtSizeConstraints constraints, StorageStrategyInstaller installer) {
		// Takes only the minimum allowable size from the constraints; no other constraint value is
		// kept.
		this(sourceDescription, currentSize, constraints.getMinimumAllowable(), installer);
	}
	
	public TooSmallCoverArtAssessment(String sourceDescription, Dimension2D currentSize, Dimension2D minSize, StorageStrategyInstaller installer) {
		super(sourceDescription, currentSize);
		this.minSize = minSize;
		this.installer = installer;
	}
	
    private Object writeReplace() throws ObjectStreamException {
    	return new TooSmallCoverArtAssessmentSerialisationProxy(getSourceDescription(), (int)getDimension().getWidth(), (int)getDimension().getHeight(), minSize, installer);
    }

	@Override
	protected String getTargetSizeDescription() {
		// Both sides are truncated to int, e.g. a minimum of 500.0 by 500.0 reads "at least 500 x
		// 500".
		return "at least " + (int) minSize.getWidth() + " x " + (int) minSize.getHeight();
	}

	@Override
	public StorageStrategyInstaller getStorageStrategyInstaller() {
		return installer;
	}
	
	@Override
	public Collection<? extends Response> getResponses(AlbumCoverArtAssessment albumCoverArtAssessment, HttpClientConfiguration httpConfig) {
		// Always an empty immutable list, so callers cannot add to it.
		return ImmutableList.of();
	}
}
