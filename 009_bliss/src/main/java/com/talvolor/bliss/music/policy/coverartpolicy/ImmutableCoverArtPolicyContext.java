/*
 * Holds a fixed cover art policy context: a fresh lookup command, a normal compliance invoker and
 * a forcible one, each returned exactly as given to the constructor. It is serialisable, so all
 * three parts must be serialisable for the context to be written.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import java.io.Serializable;

class ImmutableCoverArtPolicyContext implements CoverArtPolicyContext, Serializable {
	private final CoverArtLookupCommand freshLookup;
	private final CoverArtComplianceInvoker complianceInvoker;
	private final CoverArtComplianceInvoker forcibleInvoker;

	public ImmutableCoverArtPolicyContext(
			CoverArtLookupCommand createInstallByFreshLookup,
			CoverArtComplianceInvoker storageStrategyComplianceInvoker,
			CoverArtComplianceInvoker forcibleStorageStrategyComplianceInvoker) {
		this.freshLookup = createInstallByFreshLookup;
		this.complianceInvoker = storageStrategyComplianceInvoker;
		this.forcibleInvoker = forcibleStorageStrategyComplianceInvoker;
	}

	@Override
	public CoverArtComplianceInvoker getComplianceInvoker() {
		return complianceInvoker;
	}

	@Override
	public CoverArtLookupCommand getFreshLookup() {
		return freshLookup;
	}

	@Override
	public CoverArtComplianceInvoker getForcibleInvoker() {
		return forcibleInvoker;
	}
}
