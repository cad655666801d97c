/*
 * A mixin whose get evaluates supplied, then wraps it in a memoizing Guava supplier.
 */
package com.talvolor.bliss.main

import com.google.common.base.{Supplier, Suppliers}

private trait MemoizerSupplierProvider[T] {
	def supplied: T

	def get: Supplier[T] = Suppliers.memoize(Suppliers.ofInstance(supplied))
}
