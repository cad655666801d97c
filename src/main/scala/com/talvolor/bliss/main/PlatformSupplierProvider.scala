package com.talvolor.bliss.main

import java.util.function.Supplier

import com.talvolor.bliss.client.Client
import com.talvolor.bliss.platform.model.{Platform => PlatformContext}
import com.google.inject.{Inject, Provider}

/** The platform is the client's context. The client is looked up on each get, because the client
	* itself needs this supplier (through the policy command executor) while it is built.
	*/
private class PlatformSupplierProvider @Inject()(client: Provider[Client]) extends Provider[Supplier[PlatformContext]] {
	override def get(): Supplier[PlatformContext] = new Supplier[PlatformContext] {
		override def get(): PlatformContext = client.get.getContext
	}
}
