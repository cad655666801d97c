/*
 * Factory methods and a constant for Guava predicates over StorageNode, testing a property's
 * value, a property's absence, the library-relative path or existence.
 */
package com.talvolor.bliss.platform.storage.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Predicate;

import java.util.regex.Pattern;

public class StorageNodePredicates {
	private StorageNodePredicates() {
	}

	public static Predicate<StorageNode> propertyIs(final Tag tag, final String value) {
		return new Predicate<StorageNode>() {
			@Override public boolean apply(StorageNode input) {
				// Predicate.apply declares no checked exceptions, so any failure reading the
				// property is rethrown unchecked with the tag, value and node in the message.
				try {
					String property = input.getProperty(tag);
					// Exact, case-sensitive comparison; an unset property never matches, even when
					// value is null.
					if(property != null && property.equals(value)) {
						return true;
					} else
						return false;
				} catch (Exception e) {
					throw new RuntimeException("Failed to find out whether " + tag + " = " + value + " for " + input, e);
				}
			}
		};
	}

	public static Predicate<StorageNode> hasNo(final Tag tag) {
		return new Predicate<StorageNode>() {
			@Override public boolean apply(final StorageNode input) {
				try {
					return (input.getProperty(tag) == null) ? true: false;
				} catch(Exception e) {
					throw new RuntimeException("Failed to find out whether " + tag + " is not set", e);
				}
			}
		};
	}

	public static Predicate<StorageNode> pathMatches(final Pattern regex) {
		return new Predicate<StorageNode>() {
			@Override public boolean apply(StorageNode input) {
				final String p = input.getLibraryRelativePath().getPath();
				// matches() requires the whole path to fit the pattern, not just a substring of
				// it.
				return regex.matcher(p).matches();
			}
		};
	}

	public static final Predicate<StorageNode> EXISTS = new Predicate<StorageNode>() {
		@Override
		public boolean apply(StorageNode input) {
			return input.exists();
		}
	};
}
