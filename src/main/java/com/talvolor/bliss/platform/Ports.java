package com.talvolor.bliss.platform;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ports the web UI and the debug server listen on. Built as
 * {@code Ports.uiPort(3220).debugPort(3221)}.
 */
public final class Ports {

	/** Binding annotation for the web UI port. */
	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface UiPort {
	}

	/** Binding annotation for the debug server port. */
	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface DebugPort {
	}

	public final int uiPort;
	public final int debugPort;

	private Ports(int uiPort, int debugPort) {
		this.uiPort = uiPort;
		this.debugPort = debugPort;
	}

	public static Builder uiPort(int uiPort) {
		return new Builder(uiPort);
	}

	public static final class Builder {
		private final int uiPort;

		private Builder(int uiPort) {
			this.uiPort = uiPort;
		}

		public Ports debugPort(int debugPort) {
			return new Ports(uiPort, debugPort);
		}
	}
}
