package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.List;

/**
 * Holds all the {@link PolicyDescription}s available to the current organisation, split into those that are
 * configured for the current service, and those that are not.
 *
 * @param <C>  the type of {@link Compliance} these {@link PolicyDescription}s relate to.
 * @param <PD> the type of {@link PolicyDescription}
 */
public interface MusicPolicyDescriptions<C extends Compliance, PD extends PolicyDescription<C>> {
    static <C extends Compliance, PD extends PolicyDescription<C>> Builder<C, PD> builder() {
        return new Builder<>();
    }

    /**
     * These are configured for the current service, and are currently active.
     */
    List<PD> activePolicies();

    /**
     * These are configured for the current service, whether or not they are currently active.
     */
    List<PD> configuredPolicies();

    /**
     * These are at the organisation level, but are not configured for the current service.
     */
    List<PD> unconfiguredPolicies();

    /**
     * Returns every policy held, in the order they were added.
     *
     * @return every policy held, in the order they were added.
     */
    List<PD> allPolicies();

    class Builder<C extends Compliance, PD extends PolicyDescription<C>> {
        /**
         * LinkedListMultimap keeps duplicates and keeps insertion order across all states, and
         * allPolicies exposes that order. A policy added as active is held twice, under ACTIVE and
         * under CONFIGURED, so it appears twice in allPolicies.
         */
        private Multimap<Impl.State, PD> policies = LinkedListMultimap.create();

        /**
         * Takes a {@link List} of active {@link PolicyDescription}. <b>usage:</b> use this method OR {@link #addActivePolicies(List)},
         * but not both!
         *
         * @return this
         */
        public Builder<C, PD> withActivePolicies(List<PD> active) {
            // remove anything we might have already had.
            policies.removeAll(Impl.State.ACTIVE);
            // Clearing CONFIGURED also drops anything added earlier through
            // addInactiveButConfiguredPolicies, so call this method before that one.
            policies.removeAll(Impl.State.CONFIGURED); // if a policy is active, it will be in the configured (but only once)

            policies.putAll(Impl.State.ACTIVE, active);
            policies.putAll(Impl.State.CONFIGURED, active);

            return this;
        }

        /**
         * Takes a {@link List} of active {@link PolicyDescription}. <b>usage:</b> use this method OR {@link #withActivePolicies(List)},
         * but not both!
         *
         * @return this
         */
        public Builder<C, PD> addActivePolicies(List<PD> active) {
            // Nothing is removed first. Repeated calls, or a policy also passed to
            // withActivePolicies, leave duplicates in both the active and configured lists.
            policies.putAll(Impl.State.ACTIVE, active);
            policies.putAll(Impl.State.CONFIGURED, active); // if a policy is active, it will be in the configured (but only once)

            return this;
        }

        /**
         * Takes a single active {@link PolicyDescription}, and adds it to the existing {@link List} of active {@link PolicyDescription}s.
         *
         * @return this
         */
        public <PD2 extends PD> Builder<C, PD> addActivePolicy(PD2 active) {
            policies.put(Impl.State.ACTIVE, active);
            policies.put(Impl.State.CONFIGURED, active); // if a policy is active, it will be in the configured

            return this;
        }

        /**
         * Adds a single active {@link PolicyDescription} without adding it to the configured policies.
         *
         * @return this
         */
        public Builder<C, PD> addActiveButUnconfiguredPolicy(PD active) {
            // Only ACTIVE is touched, so activePolicies can hold entries that configuredPolicies
            // lacks.
            policies.put(Impl.State.ACTIVE, active);
            return this;
        }

        /**
         * Takes a {@link List} of inactive {@link PolicyDescription}. <b>usage:</b> use this method OR {@link #addInactivePolicies(List) add an additional list},
         * but not both!!
         *
         * @return this
         */
        public Builder<C, PD> withInactivePolicies(List<PD> inactive) {
            // Only UNCONFIGURED is replaced. Active and configured entries are kept.
            policies.removeAll(Impl.State.UNCONFIGURED);
            policies.putAll(Impl.State.UNCONFIGURED, inactive);
            return this;
        }

        /**
         * Takes a {@link List} of inactive {@link PolicyDescription}. <b>usage:</b> use this method OR {@link #withInactivePolicies(List)},
         * but not both!!
         *
         * @return this
         */
        public Builder<C, PD> addInactivePolicies(List<PD> inactive) {
            policies.putAll(Impl.State.UNCONFIGURED, inactive);
            return this;
        }

        /**
         * Adds a single (not configured) {@link PolicyDescription}.
         *
         * @return this
         */
        public Builder<C, PD> addUnconfiguredPolicy(PD inactive) {
            policies.put(Impl.State.UNCONFIGURED, inactive);
            return this;
        }

        /**
         * Adds the policies from the supplied {@link MusicPolicyDescriptions} to this {@link MusicPolicyDescriptions}' builder
         *
         * @return this
         */
        public Builder<C, PD> addFromDescriptions(MusicPolicyDescriptions<C, PD> descriptions) {
            // Each list is copied as given. The source's active policies already sit in its
            // configured list, so they are not added to CONFIGURED a second time here.
            policies.putAll(Impl.State.ACTIVE, descriptions.activePolicies());
            policies.putAll(Impl.State.CONFIGURED, descriptions.configuredPolicies());
            policies.putAll(Impl.State.UNCONFIGURED, descriptions.unconfiguredPolicies());

            return this;
        }

        public MusicPolicyDescriptions<C, PD> build() {
            // Impl copies the multimap, so later builder calls do not change an instance already
            // built, and the builder can be reused.
            return new Impl<>(policies);
        }

        /**
         * Adds a {@link List} of {@link PolicyDescription}s that are configured but not active.
         *
         * @return this
         */
        public Builder<C, PD> addInactiveButConfiguredPolicies(List<PD> inactive) {
            policies.putAll(Impl.State.CONFIGURED, inactive);
            return this;
        }
    }

    class Impl<C extends Compliance, PD extends PolicyDescription<C>> implements MusicPolicyDescriptions<C, PD> {
        private Multimap<State, PD> policies;

        /**
         * This enum is private, yet Builder can use it because both are nested in the same
         * interface.
         */
        private enum State {
            ACTIVE,
            CONFIGURED,
            UNCONFIGURED
        }

        private Impl(Multimap<State, PD> policies) {
            this.policies = LinkedListMultimap.create(policies);
        }

        @Override
        public List<PD> activePolicies() {
            // ImmutableList.copyOf throws NullPointerException on a null element. A null policy
            // given to the builder therefore fails here, not when added. Each call returns a fresh
            // copy.
            return ImmutableList.copyOf(policies.get(State.ACTIVE));
        }

        @Override
        public List<PD> configuredPolicies() {
            return ImmutableList.copyOf(policies.get(State.CONFIGURED));
        }

        @Override
        public List<PD> unconfiguredPolicies() {
            return ImmutableList.copyOf(policies.get(State.UNCONFIGURED));
        }

        @Override
        public List<PD> allPolicies() {
            // Entries come back in insertion order across all states, with duplicates included.
            return ImmutableList.copyOf(policies.values());
        }
    }

    /**
     * Holds nothing: every list it returns is empty.
     */
    class NullTypedMusicPolicyDescriptions<C extends Compliance, PD extends PolicyDescription<C>> implements MusicPolicyDescriptions<C, PD> {
        @SuppressWarnings("all")
        public final static NullTypedMusicPolicyDescriptions<NullComplianceAssessmentPart, PolicyDescription<NullComplianceAssessmentPart>> INSTANCE = NullTypedMusicPolicyDescriptions.instance();

        /**
         * Creates a new instance on each call rather than returning INSTANCE.
         */
        public final static <C extends Compliance, PD extends PolicyDescription<C>> NullTypedMusicPolicyDescriptions<C, PD> instance() {
            return new NullTypedMusicPolicyDescriptions<>();
        }

        private NullTypedMusicPolicyDescriptions() {
        }

        @Override
        public List<PD> activePolicies() {
            return ImmutableList.of();
        }

        @Override
        public List<PD> configuredPolicies() {
            return ImmutableList.of();
        }

        @Override
        public List<PD> unconfiguredPolicies() {
            return ImmutableList.of();
        }

        @Override
        public List<PD> allPolicies() {
            return ImmutableList.of();
        }
    }
}
