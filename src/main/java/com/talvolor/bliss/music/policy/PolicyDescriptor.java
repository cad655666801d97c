/*
 * Serializable value wrapper for the name of a rule, compared, hashed and printed by its string
 * value.
 */
package com.talvolor.bliss.music.policy;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names one rule (policy description) of a policy.
 */
public final class PolicyDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String value;

	private PolicyDescriptor(String value) {
		this.value = value;
	}

	/**
	 * Makes a new instance on each call. Equal strings give equal descriptors, and null is
	 * accepted: it equals another null descriptor and hashes to zero.
	 */
	public static PolicyDescriptor valueOf(String value) {
		return new PolicyDescriptor(value);
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PolicyDescriptor && Objects.equals(value, ((PolicyDescriptor) obj).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return value;
	}
}
