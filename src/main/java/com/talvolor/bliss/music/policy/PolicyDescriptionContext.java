/*
 * Pairs a music policy name with a description text, created through newInstance, with value
 * equality so equal pairs match in sets and maps.
 */
package com.talvolor.bliss.music.policy;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public interface PolicyDescriptionContext  {
	MusicPolicyName getPolicyName(); 
	String getDescription();
	
	public static PolicyDescriptionContext newInstance(MusicPolicyName name, String desc) {
		return new Impl(name, desc);
	}
	
	static class Impl implements PolicyDescriptionContext {
		private final MusicPolicyName policyName;
		private final String desc;

		private Impl(MusicPolicyName name, String desc) {
			this.policyName = name;
			this.desc = desc;
		}

		@Override
		public MusicPolicyName getPolicyName() {
			return policyName;
		}

		@Override
		public String getDescription() {
			return desc;
		}
		
		@Override
		public boolean equals(Object obj) {
			// Comparing against Impl means only this implementation can be equal, and a null
			// argument fails instanceof and yields false.
			if (!(obj instanceof Impl)) {
				return false;
			}
			Impl compare = (Impl)obj;
			return new EqualsBuilder()
				.append(policyName, compare.policyName)
				.append(desc, compare.desc)
				.isEquals();
		}
		
		@Override
		public int hashCode() {
			// Hashes the same two fields equals compares, keeping equal instances' hash codes
			// equal.
			return new HashCodeBuilder()
				.append(policyName)
				.append(desc)
				.toHashCode();
		}
	}
}
