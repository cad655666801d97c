/*
 * Supplies Guava predicates that filter Execution objects by state, by cost, or by the album
 * update they carry; none holds state beyond its captured arguments.
 */
package com.talvolor.bliss.model;

import com.talvolor.util.function.MorePredicates;
import com.google.common.base.Predicate;

public class ExecutionPredicates {
	public static final Predicate<Execution> SUCCESS =  new Predicate<Execution>() {
		@Override
		public boolean apply(Execution execution) {
			return execution.getState().equals(Execution.State.SUCCESS);
		}
	};
	public static final Predicate<Execution> FAILURE =  new Predicate<Execution>() {
		@Override
		public boolean apply(Execution execution) {
			return execution.getState().equals(Execution.State.FAILURE);
		}
	};
	
	/**
	 * Compares the primitive cost with i; toString gives a readable description that shows the
	 * value.
	 */
	public static Predicate<Execution> costEquals(final int i ) {
		return new Predicate<Execution>() {
			@Override
			public boolean apply(Execution input) {
				return i == input.getCost();
			};
			
			@Override
			public String toString() {
				return "Cost equals " + i;
			};
		};
	}

	public static Predicate<Execution> updatedAlbum(Predicate<AlbumMapper.AlbumUpdate> test) {
		// Applies the given test to the execution's anyUpdate() result; the name embeds the test's
		// toString, and the method reference turns the named predicate back into a Guava
		// Predicate.
		return MorePredicates.named("updatedAlbum(" + test + ")", (Execution e) -> test.test(e.anyUpdate()))::test;
	}
}
