/*
 * Holds the core Guice bindings for the platform and supplies the collection of music policies. It
 * binds interfaces to implementations, to providers and to fixed instances. Several Supplier types
 * go through IdentityOfInstanceSupplierProvider for their target type. Some bindings are eager
 * singletons and are built when the injector is created. While configure runs, regex rule scripts
 * are collected into one immutable set, which then reaches the tag sync policy through
 * providesMusicPolicies.
 */
package com.talvolor.bliss.main

import java.util
import java.util.function.Supplier
import java.util.prefs.Preferences
import javax.inject.Singleton

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.client.Client
import com.talvolor.bliss.client.impl.ConfigurationClientImpl
import com.talvolor.bliss.configuration.file.FileConfiguredHardcodedMusicPolicyConfigurationProvider
import com.talvolor.bliss.licence._
import com.talvolor.bliss.music.policy._
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript
import com.talvolor.bliss.music.policy2.{ImmutableMusicPolicyClient, MusicPolicyClientInternal, NullMusicPolicy, PerFixLicensedPolicyCommandExecutor}
import com.talvolor.bliss.platform.WorkingFiles
import com.talvolor.bliss.platform.model.{Platform, Version}
import com.talvolor.bliss.platform.storage.file.util.{FileInfoDb, FileSystemObserverFactory}
import com.talvolor.bliss.policy.regexruleloader.RegexRuleLoaderFromFileScripts
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy
import com.talvolor.bliss.untagged2.UntaggedRecognitionStrategyFactory
import com.google.common.base.Suppliers
import com.google.common.collect.ImmutableSet
import com.google.inject.{AbstractModule, Inject, Provides}
import net.codingwell.scalaguice.ScalaModule
import com.talvolor.bliss.music.policy.albumintegrity.AlbumIntegrityPolicy
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy
import com.talvolor.bliss.music.policy.tag.tagtype.TagTypePolicy
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy
import com.talvolor.bliss.platform.storage.file.observer.filewatcher.FileWatcherFileSystemObserverFactory
import com.talvolor.bliss.untagged.onemusicapi.OneMusicApiUntaggedRecognitionStrategy

import scala.collection.JavaConverters._

class PlatformModule extends AbstractModule with ScalaModule {
	override def configure() = {
		// These local type aliases only shorten the bind calls; Guice still sees the full generic
		// types.
		type mcpp = MusicPolicyConfigurationProvider

		// As an eager singleton it is built when the injector is created, so a failure in its
		// construction shows up at startup instead of on first injection.
		bind[mcpp].to[FileConfiguredHardcodedMusicPolicyConfigurationProvider].asEagerSingleton()

		bind[HttpClientConfiguration].toProvider[HttpClientConfigurationProvider]

		type tps = Supplier[com.talvolor.bliss.platform.model.Platform]
		bind[tps].toProvider[PlatformSupplierProvider]

		bind[FileSystemObserverFactory].to[FileWatcherFileSystemObserverFactory]

		bind[UntaggedRecognitionStrategy].to[OneMusicApiUntaggedRecognitionStrategy]

		bind[LicenseStoreEncryption].to[AesDecryptor]

		// Every injected Preferences resolves to this one fixed node.
		bind[Preferences].toInstance(PreferencesLicenceStorage.ROOT_NODE)

		// Both are eager singletons, so one executor and one store are shared by all of their
		// dependents from startup on.
		bind[PolicyCommandExecutor].to[PerFixLicensedPolicyCommandExecutor].asEagerSingleton()
		bind[PerFixLicenceStore].to[SwappableTypePerFixLicenceStore].asEagerSingleton()

		type mcpps = Supplier[MusicPolicyConfigurationProvider]

		bind[MusicPolicyDistributor].toProvider[PersistedActivationMusicPolicyDistributorProvider]
		bind[MusicPolicyClientInternal].to[ImmutableMusicPolicyClient]

		bind[UntaggedRecognitionStrategyFactory].toProvider[UntaggedRecognitionStrategyFactoryProvider]

		// Each of these Supplier bindings is served by IdentityOfInstanceSupplierProvider, with
		// the type argument matching the bound target.
		bind[mcpps].toProvider[IdentityOfInstanceSupplierProvider[MusicPolicyConfigurationProvider]]
		bind[Supplier[Version]].toProvider[IdentityOfInstanceSupplierProvider[Version]]
		bind[Supplier[FileSystemObserverFactory]].toProvider[IdentityOfInstanceSupplierProvider[FileSystemObserverFactory]]
		bind[Supplier[UntaggedRecognitionStrategy]].toProvider[IdentityOfInstanceSupplierProvider[UntaggedRecognitionStrategy]]

		type wsk = Supplier[WorkingFiles]
		bind[Client].to[ConfigurationClientImpl].asEagerSingleton()
		bind[wsk].toProvider[WorkingFilesProvider]

		bind[Supplier[FileInfoDb]].toProvider[FileInfoDbSupplierProvider].asEagerSingleton()


		// addAll iterates the service loader while configure runs, so service-provided scripts are
		// found once, when the module is configured.
		val regexRuleScripts = java.util.ServiceLoader.load(classOf[RegexRuleScript])
		// ImmutableSet keeps the first of any scripts that are equal, and the service-loaded ones
		// are added first.
		val scripts =
			ImmutableSet.builder[RegexRuleScript]
				.addAll(regexRuleScripts)
				.addAll(RegexRuleLoaderFromFileScripts.load)
			.build
		type rrsss = Supplier[util.Set[RegexRuleScript]]
		// The supplier always returns this same prebuilt set; the set is not rebuilt after
		// configure.
		bind[rrsss].toInstance(Suppliers.ofInstance[util.Set[RegexRuleScript]](scripts))
	}

	/**
	 * Guice calls this once per injector and passes in the script supplier bound in configure;
	 * PersistedActivationMusicPolicyDistributorProvider receives the returned collection.
	 */
	@Inject()
	@Provides()
	@Singleton()
	def providesMusicPolicies(regexRuleScriptSupplier: Supplier[java.util.Set[RegexRuleScript]])
	: java.util.Collection[_ <: MusicPolicy[_ <: PolicyContext]] =
		// There are six policies in a fixed order, ending with the null policy; asJavaCollection
		// wraps the Scala list as a Java collection view.
		List[MusicPolicy[_ <: PolicyContext]](
			new FileOrgPolicy,
			new TagTypePolicy,
			new TagSyncPolicy(regexRuleScriptSupplier),
			new CoverArtPolicy,
			new AlbumIntegrityPolicy,
			NullMusicPolicy.INSTANCE
		).asJavaCollection
}
