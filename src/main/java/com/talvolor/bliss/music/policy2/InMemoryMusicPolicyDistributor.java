/*
 * Reacts to each album update by gathering a command from every active policy and passing them, as
 * one aggregated command, to the command executor. Which policies are active is tracked by name
 * and can change at any time through activate and deactivate. A policy that throws while producing
 * its command is replaced by a command marking the album's compliance as unknown, so one failing
 * policy does not stop the others.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.AggregatedPolicyCommand;
import com.talvolor.bliss.music.conceptual.model.ComplianceError;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.ImmutableComplianceError;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.NullMusicModelListener;
import com.talvolor.bliss.music.policy.MarkPolicyCommand;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyCommandExecutor;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * Responsible for the enforcement of a set of policies.
 */
public class InMemoryMusicPolicyDistributor extends NullMusicModelListener implements MusicPolicyDistributor {
    private static final Logger LOG = Logger.getLogger(InMemoryMusicPolicyDistributor.class);
    private final PolicyCommandExecutor commandExecutor;
    /**
     * Copy-on-write set, so membership checks in albumUpdated need no lock while other threads
     * change it.
     */
    private final Set<MusicPolicyName> activePolicies = new CopyOnWriteArraySet<MusicPolicyName>();
    private final Collection<MusicPolicy> policies;

    public InMemoryMusicPolicyDistributor(Collection<? extends MusicPolicy> policies, PolicyCommandExecutor commandExecutor) {
        // A read-only view of the caller's collection; policies are visited in its iteration
        // order.
        this.policies = Collections.unmodifiableCollection(policies);
        this.commandExecutor = commandExecutor;
    }

    @Override
    public void albumUpdated(final ComplianceUpdate<Album> compliancy) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Album updated: " + compliancy.getElement());
        }
        List<PolicyCommand> cmds = Lists.newArrayList();
        for (MusicPolicy policy : policies) {
            try {
                // Inactive policies add nothing; with none active, the executor still receives an
                // aggregated command over an empty list.
                if (activePolicies.contains(policy.getName())) {

                    cmds.add(policy.enforce());
                }
            } catch (RuntimeException t) {
                LOG.warn("Caught an exception while getting policy command from " + policy.getName() + ". Will set compliance of " + compliancy.getElement().toString() + " to unknown", t);
                // Covers a RuntimeException from either the activity check or enforce; the
                // fallback command carries an error naming the policy and the exception, and marks
                // the album, identified by its album-by-artist string, as unknown.
                cmds.add(new MarkPolicyCommand(ComplianceFactory.unknown(ModelUtils.getAlbumByArtistString(compliancy.getElement()),
                        new ComplianceError[]{ImmutableComplianceError.valueOf("Couldn't create policy command from "
                                + policy.getName(), t)})));

            }

        }

        // Runs once per update, after all policies have been consulted, and includes any fallback
        // commands.
        commandExecutor.executeCommand(compliancy, new AggregatedPolicyCommand(cmds));

    }

    @Override
    public void musicModelCleared() {
    }


    public synchronized void activate(MusicPolicyName policyName) {
        activePolicies.add(policyName);
    }

    public synchronized void deactivate(MusicPolicyName policyName) {
        activePolicies.remove(policyName);
    }

    public boolean isActive(MusicPolicyName policyName) {
        return activePolicies.contains(policyName);
    }

    public void enforceMissed(MusicPolicyName policyName) {
    }

    public Collection<MusicPolicyName> getActivePolicies() {
        // Returns the live set rather than a copy, so later activations and deactivations show
        // through it.
        return activePolicies;
    }
}
