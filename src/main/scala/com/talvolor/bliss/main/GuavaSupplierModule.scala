package com.talvolor.bliss.main

import java.util
import java.util.function.{Supplier => JSupplier}

import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript
import com.talvolor.bliss.platform.model.{Platform => PlatformContext}
import com.google.common.base.{Supplier => GSupplier}
import com.google.inject.{AbstractModule, Provides}

/** BlissUi and PerFixLicensedPolicyCommandExecutor inject Guava suppliers, while the modules bind
	* java.util.function ones: each Guava supplier here reads the bound java one.
	*/
class GuavaSupplierModule extends AbstractModule {
	override def configure(): Unit = {}

	private def guava[T](s: JSupplier[T]): GSupplier[T] = new GSupplier[T] {
		override def get(): T = s.get
	}

	@Provides
	def warLocator(s: JSupplier[String]): GSupplier[String] = guava(s)

	@Provides
	def regexRuleScripts(s: JSupplier[util.Set[RegexRuleScript]]): GSupplier[util.Set[RegexRuleScript]] = guava(s)

	@Provides
	def platform(s: JSupplier[PlatformContext]): GSupplier[PlatformContext] = guava(s)
}
