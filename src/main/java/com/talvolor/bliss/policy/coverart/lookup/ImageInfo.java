/*
 * Describes a found image by its location and its width and height as decimals.
 */
package com.talvolor.bliss.policy.coverart.lookup;

import com.talvolor.bliss.model.CoverArtLocation;

import java.math.BigDecimal;

public interface ImageInfo
{
    CoverArtLocation getLocation();
    
    BigDecimal getWidth();
    
    BigDecimal getHeight();
}
