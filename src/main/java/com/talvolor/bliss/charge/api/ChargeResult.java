/*
 * Holds the outcome of a card charge as an immutable pair of optional error and success parts,
 * where the success part carries a licence code. Error parts are built from Stripe exceptions or
 * from a failed Stripe charge, keeping its message, formatted stack trace, offending parameter and
 * code. The outer wither methods return new results that keep the other part, so a result can hold
 * both, either or neither.
 */
package com.talvolor.bliss.charge.api;

import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Charge;

public class ChargeResult {

	public static class ChargeError {

		public final String msg, stackTrace, param, code;

		public ChargeError() {
			msg = null;
			stackTrace = null;
			param = null;
			code = null;
		}

		private ChargeError(final Throwable t) {
			// A general throwable supplies only its message and stack trace; param and code stay
			// null.
			this(t.getMessage(), stackTraceToString(t), null, null);
		}

		private ChargeError(final InvalidRequestException e) {
			this(e.getMessage(), stackTraceToString(e), e.getParam(), null);
		}

		private ChargeError(final CardException e) {
			this(e.getMessage(), stackTraceToString(e), e.getParam(), e.getCode());
		}

		private ChargeError(final Charge charge) {
			// A failed charge has no stack trace; message and code come from the charge's failure
			// fields.
			this(charge.getFailureMessage(), null, null, charge.getFailureCode());
		}

		public ChargeError(final String message, final String stackTrace, final String param, final String code) {
			this.msg = message;
			this.stackTrace = stackTrace;
			this.param = param;
			this.code = code;
		}

		/**
		 * Writes each frame as a tab-indented "Class.method(File:line)" line, joined by newlines
		 * with none trailing; no frames give an empty string.
		 */
		private static String stackTraceToString(final Throwable t) {
			final StringBuffer bufStackTrace = new StringBuffer();
			for (final StackTraceElement elem : t.getStackTrace()) {
				if (bufStackTrace.length() > 0) {
					bufStackTrace.append("\n");
				}
				bufStackTrace.append("\t" + elem.getClassName() + "." + elem.getMethodName()
						+ "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")");
			}
			return bufStackTrace.toString();			
		}

		public static ChargeError ofException(final Throwable t) {
			return new ChargeError(t);
		}

		public static ChargeError ofException(final InvalidRequestException e) {
			return new ChargeError(e);
		}

		public static ChargeError ofException(final CardException e) {
			return new ChargeError(e);
		}

		public static ChargeError fromCharge(final Charge charge) {
			return new ChargeError(charge);
		}

		@Override
		public String toString() {
			// For example, code "card_declined", no param and msg "m" give "Error with this card:
			// (card_declined) , full trace: m".
			return "Error with this card: "
				+ (code != null ? "(" + code + ") " : "")
				+ (param != null ? param : "")
				+ (msg != null ? ", full trace: " + msg : "")
				+ (stackTrace != null ? "\n" + stackTrace : "");
		}
		
	}
		
	public static class ChargeSuccess {

		public final String code;

		public ChargeSuccess() {
			this(null);
		}

		private ChargeSuccess(final String code) {
			this.code = code;
		}

		public static ChargeSuccess withLicenceCode(final String code) {
			return new ChargeSuccess(code);
		}

	}

	public final ChargeError error;

	public final ChargeSuccess success;

	public ChargeResult() {
		this(null, null);
	}

	private ChargeResult(final ChargeError error, final ChargeSuccess success) {
		this.error = error;
		this.success = success;
	}

	/**
	 * The current error is carried over and this instance is left unchanged.
	 */
	public ChargeResult success(final ChargeSuccess success) {
		return new ChargeResult(error, success);
	}

	public ChargeResult error(final ChargeError error) {
		return new ChargeResult(error, success);
	}

}
