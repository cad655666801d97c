/*
 * Stand-in for the FocusPoint class of JGoogleAnalytics (com.boxysystems.jgoogleanalytics), which no
 * repository serves. Only the members this program calls.
 */
package com.boxysystems.jgoogleanalytics;

/**
 * A named point of use to be tracked.
 */
public class FocusPoint {
	private final String name;

	public FocusPoint(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
