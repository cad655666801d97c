/*
 * Checks that the client keeps the query modifier a policy returns when its configuration is
 * updated, stored under the policy's name. The policy hands out a new modifier on each call, so an
 * identity check shows the stored one came from this update.
 */
package com.talvolor.bliss.music.policy2;

import static org.junit.Assert.assertSame;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.info.AlbumQuery;
import com.talvolor.bliss.music.policy.DefaultMusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.NullPolicyContext;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.platform.lookup.QueryModifier;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class ImmutableMusicPolicyClientTest {

    /**
     * Gives a new query modifier for every configuration it is given.
     */
    private static class ConfigurablePolicy extends DefaultMusicPolicy<PolicyContext> {

        @Override
        public PolicyCommand enforce() {
            return null;
        }

        @Override
        public QueryModifier updateConfiguration(MusicPolicyConfiguration policyConfiguration) {
            // A new instance is made each time, so no two updates share a modifier; the modifier
            // returns queries unchanged.
            return new QueryModifier() {
                @Override
                public AlbumQuery modify(AlbumQuery query) {
                    return query;
                }
            };
        }

        @Override
        public void validateConfiguration(MusicPolicyConfiguration policyConfig) {
        }

        @Override
        public String getFriendlyName() {
            return getClass().getSimpleName();
        }

        @Override
        public PolicyContext getContext(Platform platform) {
            return NullPolicyContext.INSTANCE;
        }
    }

    @Test
    public void queryModifiersFollowAnUpdatedConfiguration() {
        ConfigurablePolicy policy = new ConfigurablePolicy();
        // Only this one policy is registered with the client.
        ImmutableMusicPolicyClient client = new ImmutableMusicPolicyClient(new ProgrammaticInMemoryMusicPolicyConfigurationProvider(),
                ImmutableList.<MusicPolicy<? extends PolicyContext>> of(policy));

        // This policy never reads the "size" entry, so its value does not matter.
        QueryModifier updated = client.updateConfiguration(policy,
                new MusicPolicyConfigurationFromMap(policy.getName(), ImmutableMap.of("size", "500")));

        // assertSame demands the very instance returned by updateConfiguration, not merely an
        // equal one.
        assertSame(updated, client.getQueryModifiers().get(policy.getName()));
    }
}
