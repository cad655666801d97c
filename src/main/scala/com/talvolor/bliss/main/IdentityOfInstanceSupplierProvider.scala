package com.talvolor.bliss.main

import java.util.function.Supplier

import com.google.inject.{Inject, Provider}

/** Supplies the one injected instance on every get.
	*/
private class IdentityOfInstanceSupplierProvider[T] @Inject()(instance: T) extends Provider[Supplier[T]] {
	override def get(): Supplier[T] = new Supplier[T] {
		override def get(): T = instance
	}
}
