/*
 * Immutable result of a Stripe charge attempt, holding an optional success (a licence code) and an
 * optional error. Callers start from the empty constructor and chain success() or error(), each
 * returning a new instance that keeps the other field. ChargeError turns Stripe exceptions or a
 * failed Charge into message, formatted stack trace, parameter and code strings, which toString
 * joins for display.
 */
package com.talvolor.bliss.charge.api;

import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Charge;

public class ChargeResult {

    public final ChargeError  error;
    public final ChargeSuccess success;

    public ChargeResult() {
        this(null, null);
    }

    private ChargeResult(ChargeError error, ChargeSuccess success) {
        this.error = error;
        this.success = success;
    }

    /**
     * Builds a new instance instead of changing this one, carrying over the existing error.
     */
    public ChargeResult success(ChargeSuccess success) {
        return new ChargeResult(this.error, success);
    }

    public ChargeResult error(ChargeError error) {
        return new ChargeResult(error, this.success);
    }

    public static class ChargeSuccess {
        public final String code;

        public ChargeSuccess() {
            this(null);
        }

        private ChargeSuccess(String code) {
            this.code = code;
        }

        public static ChargeSuccess withLicenceCode(String code) {
            return new ChargeSuccess(code);
        }

    }

    public static class ChargeError {

        public final String msg;
        public final String stackTrace;
        public final String param;
        public final String code;

        public ChargeError() {
            this.msg = null;
            this.stackTrace = null;
            this.param = null;
            this.code = null;
        }

        /**
         * A plain Throwable has no parameter or decline code, so both stay null.
         */
        private ChargeError(Throwable t) {
            this(t.getMessage(), stackTraceToString(t), null, null);
        }

        private ChargeError(InvalidRequestException e) {
            this(e.getMessage(), stackTraceToString(e), e.getParam(), null);
        }
        
        private ChargeError(CardException e){
            this(e.getMessage(), stackTraceToString(e), e.getParam(), e.getCode());
        }

        /**
         * A charge that came back failed has no exception behind it, so the stack trace stays
         * null.
         */
        private ChargeError(Charge charge) {
            this(charge.getFailureMessage(), null, null, charge.getFailureCode());
        }

        public ChargeError(String message, String stackTrace, String param, String code) {
            this.msg = message;
            this.stackTrace = stackTrace;
            this.param = param;
            this.code = code;
        }

        /**
         * Each frame becomes a tab-indented "Class.method(File:line)" entry, with newlines only
         * between entries; an exception with no frames gives an empty string, not null.
         */
        private static String stackTraceToString(Throwable t) {
            StringBuffer bufStackTrace = new StringBuffer();
            for (StackTraceElement elem : t.getStackTrace()) {
                if (bufStackTrace.length() > 0) {
                    bufStackTrace.append("\n");
                }
                bufStackTrace.append("\t" + elem.getClassName() + "." + elem.getMethodName() + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")");
            }
            return bufStackTrace.toString();
        }

        /**
         * Overloads are chosen by the argument's static type, so a CardException held in a
         * Throwable variable lands here and loses its parameter and code.
         */
        public static ChargeError ofException(Throwable t) {
            return new ChargeError(t);
        }

        public static ChargeError ofException(InvalidRequestException e) {
            return new ChargeError(e);
        }
        
        public static ChargeError ofException(CardException e) {
            return new ChargeError(e);
        }

        public static ChargeError fromCharge(Charge charge) {
            return new ChargeError(charge);
        }

        @Override
        public String toString() {
            // Each part is skipped when null; with code "card_declined", no param and msg
            // "Declined" this gives "Error with this card: (card_declined) , full trace:
            // Declined".
            return "Error with this card: "
            + ((code != null) ? ("("+code+") ") : "")
            + ((param != null) ? (param) : "")
            + ((msg != null) ? (", full trace: "+msg) : "")
            + ((stackTrace != null) ? ("\n"+stackTrace) : "");
        }
    }

}
