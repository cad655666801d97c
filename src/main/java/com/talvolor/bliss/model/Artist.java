/*
 * An artist as the model sees it, which is only by name.
 */
package com.talvolor.bliss.model;

public interface Artist {
	String getName();
}
