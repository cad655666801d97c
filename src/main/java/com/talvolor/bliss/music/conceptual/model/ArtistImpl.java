/*
 * Wraps a single name: valueOf and the constructor both store it, and equals, hashCode and
 * toString all use it.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Artist;

import java.io.Serializable;
import java.util.Objects;

/**
 * An artist known by name. Artists with equal names are equal.
 */
public class ArtistImpl implements Artist, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public ArtistImpl(String name) {
		this.name = name;
	}

	public static Artist valueOf(String name) {
		return new ArtistImpl(name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// A null name is allowed, and two null-named artists are equal. Subclasses pass the
		// instanceof test, so a subclass and a plain artist with the same name are equal.
		return obj instanceof ArtistImpl && Objects.equals(name, ((ArtistImpl) obj).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
