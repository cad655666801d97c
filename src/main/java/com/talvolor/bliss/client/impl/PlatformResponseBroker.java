/*
 * Answers policy queries for one platform. It finds the first policy whose context matches the
 * requested type, gets that context for the platform, and applies the caller's function to it.
 */
package com.talvolor.bliss.client.impl;

import com.talvolor.bliss.music.policy.MusicPolicyPredicates;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy2.MusicPolicyClientInternal;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

class PlatformResponseBroker implements ResponseBroker {

  private final transient MusicPolicyClientInternal policyClient;
  private final transient Platform platform;

  public PlatformResponseBroker(MusicPolicyClientInternal policyClient, Platform platform) {
    this.policyClient = policyClient;
    this.platform = platform;
  }

  @Override
  public <C extends PolicyContext, R> Iterable<? extends R> returnFromContext(Class<C> contextType, Function<C, Iterable<? extends R>> function) {
    // Iterables.find throws NoSuchElementException when no policy has a context of this type. The
    // cast throws ClassCastException if the returned context is of another type.
    C c = contextType.cast(Iterables.find(policyClient.getPolicies(), MusicPolicyPredicates.hasContext(contextType)).getContext(platform));
    return function.apply(c);
  }
}
