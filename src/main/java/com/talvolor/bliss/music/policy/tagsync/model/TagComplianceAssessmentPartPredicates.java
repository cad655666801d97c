/*
 * Factory methods that build Guava predicates over tag compliance assessment parts. The predicates
 * test whether a part's affected storage nodes include a given node, or consist of exactly that
 * node. A part whose affected nodes are absent never matches. Each predicate's toString names the
 * test and the node.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.google.base.Optionals;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

public class TagComplianceAssessmentPartPredicates {
	public static Predicate<TagComplianceAssessmentPart> affected( final StorageNode node ) {
		return new Predicate<TagComplianceAssessmentPart>() {
			@Override
			public boolean apply( final TagComplianceAssessmentPart input ) {
				final Optional<? extends Iterable<? extends StorageNode>> affectedStorageNodes = input.getAffectedStorageNodes();
				if( !affectedStorageNodes.isPresent() )
					return false;
				// Membership is decided by Iterables.contains, which compares elements with
				// equals.
				final boolean contains = Iterables.contains( affectedStorageNodes.get(), node );
				return contains;
			}
			
			@Override
			public String toString() {
				return "affected(" + node + ")";
			}
		};
	}
	
	public static Predicate<TagComplianceAssessmentPart> affectedOnly( final StorageNode node ) {
		return new Predicate<TagComplianceAssessmentPart>() {
			@Override
			public boolean apply( final TagComplianceAssessmentPart input ) {
				final Optional<? extends Iterable<? extends StorageNode>> affectedStorageNodes = input.getAffectedStorageNodes();
				if( !affectedStorageNodes.isPresent() )
					return false;
				// The set comparison ignores order and duplicates. For example, affected [n, n]
				// matches n, while [n, m] or an empty list does not.
				return ImmutableSet.copyOf( Optionals.flatten( affectedStorageNodes ) ).equals( ImmutableSet.of( node ) );
			}
			
			@Override
			public String toString() {
				return "affectedOnly(" + node + ")";
			}
		};
	}
}
