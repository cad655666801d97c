/*
 * A mixin whose get evaluates supplied on each call and wraps the result in a fixed Guava
 * supplier.
 */
package com.talvolor.bliss.main

import com.google.common.base.{Supplier, Suppliers}

private trait OfInstanceSupplierProvider[T] {
	def supplied: T

	def get: Supplier[T] = Suppliers.ofInstance(supplied)
}
