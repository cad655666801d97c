/*
 * Looks up the description a compliance assessment source refers to: first the client's default
 * policy whose name equals the source's policy name, then, among that policy's active
 * descriptions, one whose descriptor equals the source's descriptor.
 */
package com.talvolor.bliss.client;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentSource;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyDescriptions;
import com.talvolor.bliss.music.policy.PolicyDescription;

import java.util.Optional;
import java.util.stream.StreamSupport;

public class ClientHelpers {

	// -------------------------------------------------------------------------
	// Related to policies
	// -------------------------------------------------------------------------
	public static class Policies {
		public static <C extends Compliance> Optional<PolicyDescription<C>> getActivePolicyDescription(Client client, ComplianceAssessmentSource cas) {
			// If several default policies share the name, findAny may return any one of them.
			Optional<MusicPolicy<?>> optpolicy = StreamSupport.stream(client.getDefaultPolicies().spliterator(), false)
					.filter(p -> p.getName().equals(cas.getPolicyName()))
					.findAny();
			Optional<?> optPolicyDesc = optpolicy.flatMap(p -> {
				MusicPolicyDescriptions<? extends Compliance, ?> describePolicies = p.describePolicies();
				return describePolicies
						.activePolicies().stream()
						.filter(pd -> pd.getDescriptor().equals(cas.getPolicyDescriptor())).findAny();
			});
			// Empty when no policy or no active description matches; the cast to C is unchecked,
			// so C is whatever the caller assumes.
			return (Optional<PolicyDescription<C>>) optPolicyDesc;
		}
	}
}
