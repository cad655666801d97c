package com.talvolor.bliss.music.policy;

import com.google.common.base.Predicate;

import java.util.Collection;

/**
 * Guava Predicate values for filtering Responses by whether they can execute and by their
 * descriptor string.
 */
public class ResponsePredicates {

	private ResponsePredicates() {}
	
	public static final Predicate<Response> CAN_EXECUTE = new Predicate<Response>() {
		@Override
		public boolean apply(Response response) {
			return response.canExecute();
		}
	};
	
	public static Predicate<Response> descriptorContainsOneOf(final Collection<String> descriptors) {
		return new Predicate<Response>() {
			@Override
			public boolean apply(Response response) {
				// An exact membership test using the collection's own contains, not a substring
				// match.
				return descriptors.contains(response.getDescriptor());
			}
		};
	}
	
	public static Predicate<Response> descriptorEquals(final String expected) {
		return new Predicate<Response>() {
			@Override
			public boolean apply(Response response) {
				// Calling equals on expected means a null descriptor just yields false, but
				// expected itself must not be null.
				return expected.equals(response.getDescriptor());
			}		
		};
	}
	
	public static Predicate<Response> descriptorContains(final String expected) {
		return new Predicate<Response>() {
			@Override
			public boolean apply(Response response) {
				// A substring test; the response's descriptor must be non-null here, since
				// contains is called on it.
				return response.getDescriptor().contains(expected);
			}		
		};
	}
}
