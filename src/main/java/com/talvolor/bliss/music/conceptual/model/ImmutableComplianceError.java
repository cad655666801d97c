/*
 * Holds a compliance error as a fixed summary and detail, made only through the two valueOf
 * factories. The detail is either empty or the cause's stack trace rendered as text, and instances
 * can be serialized.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.google.common.base.Throwables;

import java.io.Serializable;

public final class ImmutableComplianceError implements ComplianceError, Serializable {
	private static final long serialVersionUID = 1L;

	private final String summary;
	private final String detail;

	private ImmutableComplianceError(String summary, String detail) {
		this.summary = summary;
		this.detail = detail;
	}

	/**
	 * An error without a cause has no detail.
	 */
	public static ComplianceError valueOf(String summary) {
		return new ImmutableComplianceError(summary, "");
	}

	/**
	 * The detail is the stack trace of the cause.
	 */
	public static ComplianceError valueOf(String summary, Throwable cause) {
		return new ImmutableComplianceError(summary, Throwables.getStackTraceAsString(cause));
	}

	@Override
	public String getSummary() {
		return summary;
	}

	@Override
	public String getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		// Gives only the summary, so the stack trace stays out of any text built from toString.
		return summary;
	}
}
