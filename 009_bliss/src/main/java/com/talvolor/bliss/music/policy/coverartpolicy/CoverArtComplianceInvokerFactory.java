/*
 * Package-private factory that builds cover art compliance invokers, one for each kind of cover
 * art action it supports.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

interface CoverArtComplianceInvokerFactory {
	CoverArtComplianceInvoker createLookupAndInstallInvoker();
	CoverArtComplianceInvoker createManipulateExistingArtInvoker();
	CoverArtComplianceInvoker createForcibleLookupAndInstallInvoker();
}
