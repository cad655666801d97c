/*
 * Pairs a candidate value with a score giving its certainty.
 */
package com.talvolor.bliss.music.info.tagsource;

public interface TagResult {

    String getValue();

    /**
     * Certainty level
     */
    double getScore();

}
