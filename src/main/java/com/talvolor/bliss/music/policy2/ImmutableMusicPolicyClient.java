/*
 * Holds a fixed list of music policies plus the query modifier each one returned from its latest
 * configuration. The constructor fetches each policy's stored configuration by name and applies
 * it. Later, updateConfiguration validates, persists and applies a new configuration, replacing
 * that policy's modifier. Callers only ever get copies of the list and the map.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class ImmutableMusicPolicyClient implements MusicPolicyClientInternal {

    private final List<MusicPolicy<? extends PolicyContext>> policies = Lists.newLinkedList();
    private final MusicPolicyConfigurationProvider musicPolicyConfigurationProvider;
    /**
     * Keyed by policy name; with duplicate names the last policy's modifier wins, though both
     * policies stay listed and findPolicy returns the first.
     */
    private Map<MusicPolicyName, QueryModifier> qmMap;

    @Inject
    public ImmutableMusicPolicyClient(MusicPolicyConfigurationProvider musicPolicyConfigurationProvider,
                                      Collection<? extends MusicPolicy<? extends PolicyContext>> policies) {
        this.musicPolicyConfigurationProvider = musicPolicyConfigurationProvider;
        // Must follow the provider assignment, since initialisation looks up each policy's
        // configuration through it.
        this.qmMap = initialisePolicySet(policies);
    }

    private Map<MusicPolicyName, QueryModifier> initialisePolicySet(Collection<? extends MusicPolicy<? extends PolicyContext>> initialPolicies) {
        Map<MusicPolicyName, QueryModifier> initialQmMap = Maps.newHashMapWithExpectedSize(initialPolicies.size());
        for (MusicPolicy policy : initialPolicies) {
            initialQmMap.put(policy.getName(), policy.updateConfiguration(musicPolicyConfigurationProvider.lookup(policy.getName())));
            policies.add(policy);
        }
        return initialQmMap;
    }

    @Override
    public List<MusicPolicy<? extends PolicyContext>> getPolicies() {
        return ImmutableList.copyOf(policies);
    }

    @Override
    public MusicPolicy findPolicy(final MusicPolicyName name) {
        // Scans in list order and returns the first name match, or null when none matches.
        return (MusicPolicy) CollectionUtils.find(policies, new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                MusicPolicy policy = (MusicPolicy) object;
                return policy.getName().equals(name);
            }
        });
    }

    @Override
    public QueryModifier updateConfiguration(MusicPolicy policy, MusicPolicyConfiguration config) {
        // Runs first, so a rejected configuration throws before anything is stored or applied.
        policy.validateConfiguration(config);
        try {
            // Storing comes before applying, so if the store fails the IOException is rethrown
            // unchecked with the policy and the modifier map unchanged.
            musicPolicyConfigurationProvider.store(policy.getName(), config);
        } catch (IOException e) {
            throw new RuntimeException("Failed to update configuration. The policy configuration has not been changed.", e);
        }
        QueryModifier queryModifier = policy.updateConfiguration(config);
        qmMap.put(policy.getName(), queryModifier);
        return queryModifier;
    }

    @Override
    public Map<MusicPolicyName, QueryModifier> getQueryModifiers() {
        // A snapshot; later updates do not appear in it.
        return ImmutableMap.copyOf(qmMap);
    }


}
