/*
 * Abstract size assessment that stores a width and height as whole pixels, truncated from the
 * given Dimension2D. It reports them as "WIDTHxHEIGHT" for both the description and the summary.
 * Subclass proxies can extend the nested serialisation base to carry the two ints.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtDimension;

import java.awt.geom.Dimension2D;
import java.io.Serializable;

public abstract class HasSizeCoverArtAssessment extends SizeCoverArtAssessment
{
    /**
     * Base for subclass serialisation proxies; it holds the two sides as plain ints.
     */
    protected static class HasSizeCoverArtAssessmentSerialisationProxy implements Serializable
    {
        protected final int width;
        protected final int height;
        
        protected HasSizeCoverArtAssessmentSerialisationProxy(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }
    
    public static final String NAME = "Size";
    
    private final int width;
    private final int height;

    public HasSizeCoverArtAssessment(Dimension2D currentSize)
    {
        // The casts truncate toward zero, so 640.9 wide is stored as 640.
        this.width = (int)currentSize.getWidth();
        this.height = (int)currentSize.getHeight();
    }

    /**
     * A new CoverArtDimension is built from the stored ints on every call.
     */
    public Dimension2D getDimension()
    {
        return new CoverArtDimension(width, height);
    }
    
    @Override
    public String getDescription()
    {
        // Example: width 500 and height 300 give "500x300".
        return new StringBuilder(String.valueOf(width)).append("x").append(height).toString();
    }
    
    @Override
    public String getSummary()
    {
        return getDescription();
    }
}
