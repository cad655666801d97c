package com.talvolor.bliss.music.policy2;

/**
 * Where a policy activity stands.
 */
public enum PolicyActivityStatus {
	IN_PROGRESS, SUCCESS, FAILURE, QUESTION
}
