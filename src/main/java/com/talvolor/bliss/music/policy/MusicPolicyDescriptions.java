/*
 * Holds two lists of policy descriptions, active and inactive, with an empty singleton, an
 * immutable implementation and a mutable builder. Callers fill a Builder obtained from builder(),
 * then build() snapshots both lists into an Impl through ImmutableList.copyOf, so later builder
 * changes do not reach the built result.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public interface MusicPolicyDescriptions {
	List<PolicyDescription> activePolicies();
	List<PolicyDescription> inactivePolicies();
	
	public static class NullMusicPolicyDescriptions implements MusicPolicyDescriptions {
		/**
		 * Shared stateless instance, and the private constructor keeps it the only one.
		 */
		public final static NullMusicPolicyDescriptions INSTANCE = new NullMusicPolicyDescriptions();

		private NullMusicPolicyDescriptions() {
		}
		
		@Override
		public List<PolicyDescription> activePolicies() {
			return ImmutableList.of();
		}
	
		@Override
		public List<PolicyDescription> inactivePolicies() {
			return ImmutableList.of();
		}
	}
	
	public static class Impl implements MusicPolicyDescriptions {
		private final List<PolicyDescription> as;
		private final List<PolicyDescription> is;
		
		private Impl(List<PolicyDescription> as, List<PolicyDescription> is) {
			// ImmutableList.copyOf rejects null elements, so a null description added through the
			// builder fails at build time here.
			this.as = ImmutableList.copyOf(as);
			this.is = ImmutableList.copyOf(is);
		}

		@Override
		public List<PolicyDescription> activePolicies() {
			return as;
		}
		
		@Override
		public List<PolicyDescription> inactivePolicies() {
			return is;
		}
	}
	
	static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private List<PolicyDescription> as = new ArrayList<>();
		private List<PolicyDescription> is = new ArrayList<>();

		/**
		 * Replaces the list by reference, so later add calls mutate the caller's list and fail if
		 * that list is unmodifiable.
		 */
		public Builder withActivePolicies(List<PolicyDescription> as) {
			this.as = as;
			return this;
		}
		public Builder addActivePolicies(List<PolicyDescription> as) {
			this.as.addAll(as);
			return this;
		}
		public Builder addActivePolicy(PolicyDescription as) {
			this.as.add(as);
			return this;
		}
		public Builder withInactivePolicies(List<PolicyDescription> is) {
			this.is = is;
			return this;
		}
		public Builder addInactivePolicies(List<PolicyDescription> is) {
			this.is.addAll(is);
			return this;
		}
		public Builder addInactivePolicy(PolicyDescription is) {
			this.is.add(is);
			return this;
		}
		
		public MusicPolicyDescriptions build() {
			return new Impl(as, is);
		}
		
	}
	
}
