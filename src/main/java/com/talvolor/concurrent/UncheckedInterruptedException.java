package com.talvolor.concurrent;

/**
 * Reports an interruption from code that cannot throw InterruptedException.
 */
public class UncheckedInterruptedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedInterruptedException() {
		super("Interrupted");
	}

	public UncheckedInterruptedException(InterruptedException cause) {
		super(cause);
	}
}
