/*
 * Declares a public class with no members or behavior.
 */
package com.talvolor.bliss.music.conceptual.model;

public class TrackPredicates {

}
