/*
 * Pairs an element with its compliance result and a numeric id.
 */
package com.talvolor.bliss.music.conceptual.model;

public interface Compliancy<T> {
	public T getElement();
	public Compliance<?> getCompliance();
	public long getId();
}
