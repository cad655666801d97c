/*
 * Declares a class with no members and no behaviour.
 */
package com.talvolor.bliss.music.policy2;

public class MusicPolicyDistributors {
}
