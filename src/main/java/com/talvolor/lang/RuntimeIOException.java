package com.talvolor.lang;

import java.io.IOException;

/**
 * Carries an IOException through code that cannot throw checked exceptions; callers unwrap it
 * with {@link #getCause()}.
 */
public class RuntimeIOException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RuntimeIOException(IOException cause) {
		super(cause);
	}

	public RuntimeIOException(String message, IOException cause) {
		super(message, cause);
	}

	@Override
	public synchronized IOException getCause() {
		return (IOException) super.getCause();
	}
}
