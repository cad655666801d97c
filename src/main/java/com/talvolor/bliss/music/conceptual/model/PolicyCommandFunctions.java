/*
 * Provides a function that reads the ordering value declared by a PolicyCommandOrdering annotation
 * on a policy command's runtime class.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyCommandOrdering;
import com.google.common.base.Function;
import com.google.common.base.Optional;

public class PolicyCommandFunctions {

	public static final Function<PolicyCommand, Optional<Integer>> ORDERING_ANNOTATION = new Function<PolicyCommand, Optional<Integer>>() {
		@Override
		public Optional<Integer> apply(PolicyCommand input) {
			// getAnnotation returns null for an unannotated class, which fromNullable turns into
			// absent, so such commands yield Optional.absent() instead of a value.
			Optional<PolicyCommandOrdering> annotation = Optional.fromNullable(
					input.getClass().getAnnotation(PolicyCommandOrdering.class));
				return annotation
						.transform(
								new Function<PolicyCommandOrdering, Integer>() {

									@Override
									public Integer apply(PolicyCommandOrdering input) {
										return input.order();
									}

								});
		}
	};
}
