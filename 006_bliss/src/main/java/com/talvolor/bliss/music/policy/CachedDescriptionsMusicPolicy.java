/*
 * Caches the policy descriptions from doDescribePolicies and drops the cache whenever the
 * configuration is updated. Both public methods are final, so subclasses supply only the two
 * do-methods.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.platform.lookup.QueryModifier;

public abstract class CachedDescriptionsMusicPolicy<PC extends PolicyContext, C extends Compliance, PD extends PolicyDescription<C>> extends DefaultMusicPolicy<PC> {
	private MusicPolicyDescriptions<C, PD> cachedDescriptions;

	@Override
	public final MusicPolicyDescriptions<C, PD> describePolicies(){
		// A null from doDescribePolicies is not cached, so it is recomputed on the next call.
		if(cachedDescriptions!=null) {
			return cachedDescriptions;
		}
		cachedDescriptions = doDescribePolicies();
		return cachedDescriptions;
	};

	protected abstract MusicPolicyDescriptions<C, PD> doDescribePolicies();

	@Override
	public final QueryModifier updateConfiguration( MusicPolicyConfiguration configuration ){
		QueryModifier qm = doUpdateConfiguration( configuration );
		// Cleared only after doUpdateConfiguration returns, so if it throws, the old descriptions
		// stay cached. The next describePolicies call recomputes them.
		cachedDescriptions = null;
		return qm;
	}

	protected abstract QueryModifier doUpdateConfiguration(MusicPolicyConfiguration configuration);

}
