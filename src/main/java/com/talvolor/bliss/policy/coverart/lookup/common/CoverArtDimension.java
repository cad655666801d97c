/*
 * A Dimension2D that stores whole-pixel ints and compares by exact width and height. Doubles given
 * to setSize are truncated toward zero.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import java.awt.geom.Dimension2D;
import java.io.Serializable;

/**
 * A width and height in whole pixels.
 */
public class CoverArtDimension extends Dimension2D implements Serializable {
    private int width;
    private int height;

    public CoverArtDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public double getWidth() {
        return width;
    }

    @Override
    public double getHeight() {
        return height;
    }

    @Override
    public void setSize(double width, double height) {
        // The cast drops the fraction, so setSize(99.9, 0.5) stores 99x0.
        this.width = (int) width;
        this.height = (int) height;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CoverArtDimension && ((CoverArtDimension) obj).width == width && ((CoverArtDimension) obj).height == height;
    }

    @Override
    public int hashCode() {
        // Combines both sides: 100x200 hashes to 31*100+200 = 3300.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
