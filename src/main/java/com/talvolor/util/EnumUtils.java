package com.talvolor.util;

import java.io.Serializable;

public class EnumUtils {

	/**
	 * Hash codes of enum values that are the same in every run (an enum's own hash code is not),
	 * so that they can be used in persisted hash structures.
	 */
	public static class StateStableHashCodeBuilder<E extends Enum<E>> implements Serializable {

		private static final long serialVersionUID = 1L;

		public int hashCode(E value) {
			return value == null ? 0 : value.name().hashCode();
		}
	}
}
