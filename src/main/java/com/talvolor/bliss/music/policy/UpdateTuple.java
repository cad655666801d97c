package com.talvolor.bliss.music.policy;

/**
 * The inputs of a policy description after an update or delete, from which the description is
 * made again.
 */
interface UpdateTuple {
	PolicyDescription recreatePolicyDescription();
}
