/*
 * A Guice provider that builds the music policy distributor. It uses the injected policy
 * collection, which comes from PlatformModule.providesMusicPolicies, and the bound command
 * executor.
 */
package com.talvolor.bliss.main

import java.util.{Collection => JCollection}

import com.talvolor.bliss.music.policy.config.ConfigFileLocator
import com.talvolor.bliss.music.policy._
import com.talvolor.bliss.music.policy2.PersistedActivationMusicPolicyDistributor
import com.google.inject.{Inject, Provider}

private class PersistedActivationMusicPolicyDistributorProvider @Inject()(policies: JCollection[_ <: MusicPolicy[_ <: PolicyContext]],
																																					executor: PolicyCommandExecutor) extends Provider[MusicPolicyDistributor] {
	def configFileLocator() = new ConfigFileLocator

	/**
	 * Each call creates a new locator and looks up the active-policies file again, so the file is
	 * found when the distributor is provided, not when this provider is injected.
	 */
	override def get(): PersistedActivationMusicPolicyDistributor =
		new PersistedActivationMusicPolicyDistributor(configFileLocator().findActivePoliciesFile(), policies, executor)
}
