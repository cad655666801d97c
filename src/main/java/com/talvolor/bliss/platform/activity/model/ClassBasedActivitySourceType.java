/*
 * Gives activity source types an equality, hash and ordering taken from the runtime class alone,
 * so any two instances of the same subclass count as equal.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.ActivitySourceType;

import java.io.Serializable;

/**
 * Source type whose identity and ordering are given by its concrete class.
 */
public abstract class ClassBasedActivitySourceType implements ActivitySourceType, Serializable, Comparable<ClassBasedActivitySourceType> {
	public ClassBasedActivitySourceType() {
	}
	
	/**
	 * The comparison uses getClass exactly, so an instance of a subclass never equals an instance
	 * of its superclass.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && this.getClass().equals(obj.getClass());
	}
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
	
	/**
	 * Orders by fully qualified class name, for example
	 * AlbumActivitySource$AlbumActivitySourceType sorts before
	 * AnyActivitySource$AnyActivitySourceType because "Al" is less than "An".
	 */
	@Override
	public int compareTo(ClassBasedActivitySourceType o) {
		return getClass().getName().compareTo(o.getClass().getName());
	}
}
