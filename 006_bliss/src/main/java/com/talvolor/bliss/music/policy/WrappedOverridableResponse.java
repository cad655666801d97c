/*
 * Decorates an existing Response so that single properties and the execution behaviour can be
 * replaced without changing the wrapped instance. Each with-method copies every current override
 * into a new instance and sets one more, so calls can be chained and instances stay unchanged
 * apart from the executor field. Each overridable getter returns its override when one is set and
 * otherwise delegates to the wrapped response. execute runs an optional pre-step, then either the
 * override executor or the wrapped one, then an optional customiser on the result. Serialization
 * goes through a proxy that replaces the Optional fields, which java.util.Optional cannot
 * serialize, with nullable values.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.lang.Self;
import com.google.common.collect.ImmutableSet;

import io.vavr.API;
import io.vavr.CheckedFunction0;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public class WrappedOverridableResponse<R extends WrappedOverridableResponse<R>> implements Response, Serializable, Self<R> {
	private final Response wrapped;
	/**
	 * The outer Optional says whether the thumbnail is overridden at all; an inner empty Optional
	 * is an override that makes getThumbnailLocation return null.
	 */
	private final Optional<Optional<URL>> overrideThumbnail;
	private final Optional<Boolean> overrideRequiresConfirmation;
	private final Optional<String> overrideDesc;
	private final Optional<String> overrideDescriptor;
	private final Optional<String> overrideToString;
	private final Optional<String> overrideTitle;
	private final Optional<BiConsumer<ActivityLog, Platform>> preExecutor;
	/**
	 * Protected and not final, unlike the other overrides, so subclasses can assign it after
	 * construction; when empty, execute falls back to the wrapped response.
	 */
	protected Optional<BiFunction<ActivityLog, Platform, Execution>> overrideExecutor;
	private final Optional<Double> overrideProbability;
	private final Optional<Function<Execution, Execution>> overrideExecution;

	/**
	 * With every override empty, each getter and execute delegates straight to the given response.
	 */
	public WrappedOverridableResponse(final Response response) {
		this(response, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
				Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
	}

	private WrappedOverridableResponse(Response response, Optional<Optional<URL>> overrideThumbnail,
			Optional<Boolean> requiresConfirmation, Optional<String> desc, Optional<String> descriptor,
			Optional<String> toString, Optional<String> title,
			Optional<BiConsumer<ActivityLog, Platform>> preExecutor,
			Optional<BiFunction<ActivityLog, Platform, Execution>> executor, Optional<Double> probability,
			Optional<Function<Execution, Execution>> execCustomiser) {
		this.wrapped = response;
		this.overrideThumbnail = overrideThumbnail;
		this.overrideRequiresConfirmation = requiresConfirmation;
		this.overrideDesc = desc;
		this.overrideDescriptor = descriptor;
		this.overrideToString = toString;
		this.overrideTitle = title;
		this.preExecutor = preExecutor;
		this.overrideExecutor = executor;
		this.overrideProbability = probability;
		this.overrideExecution = execCustomiser;
	}

	/**
	 * Serialization writes the proxy instead of this object, and the proxy's readResolve builds a
	 * WrappedOverridableResponse again when reading.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new WrappedOverridableResponseSerializationProxy<>(this);
	}

	/**
	 * @param <R> The subclass R that extends this class
	 */
	protected static class WrappedOverridableResponseSerializationProxy<R extends WrappedOverridableResponse<R>> implements Serializable {
		protected final Response wrapped;
		/**
		 * Holds the thumbnail override as a serializable lambda over an ImmutableSet instead of
		 * the nested Optional.
		 */
		private final Supplier<Optional<Optional<URL>>> overrideThumbnailSupp;
		/**
		 * Stores the resolved value of requiresConfirmation(), which falls back to the wrapped
		 * response, so a deserialized copy always carries an explicit confirmation override.
		 */
		private final boolean requiresConfirmation;
		private final String desc;
		private final String descriptor;
		private final String toString;
		private final String title;
		private final BiConsumer<ActivityLog, Platform> preExecutor;
		private final BiFunction<ActivityLog, Platform, Execution> executor;
		private final Double probability;
		private final Function<Execution, Execution> executionCustomiser;

		protected WrappedOverridableResponseSerializationProxy(WrappedOverridableResponse<R> resp) {
			wrapped = resp.wrapped;
			// Encodes the three thumbnail states: null when not overridden, an empty set for an
			// override with no URL, and a one-element set for an override URL; for example
			// Optional.of(Optional.of(u)) becomes {u}.
			ImmutableSet<URL> o = resp.overrideThumbnail.map(o1 -> o1.map(ImmutableSet::of).orElseGet(ImmutableSet::of)).orElse(null);
			// The intersection cast makes the lambda itself serializable; findFirst turns the set
			// back into the inner Optional, so {u} yields Optional.of(Optional.of(u)) and an empty
			// set yields Optional.of(Optional.empty()).
			this.overrideThumbnailSupp = (Supplier<Optional<Optional<URL>>> & Serializable) () -> o == null ? Optional.empty() : Optional.of(o.stream().findFirst());
			requiresConfirmation = resp.requiresConfirmation();
			desc = resp.overrideDesc.orElse(null);
			descriptor = resp.overrideDescriptor.orElse(null);
			toString = resp.overrideToString.orElse(null);
			title = resp.overrideTitle.orElse(null);
			preExecutor = resp.preExecutor.orElse(null);
			executor = resp.overrideExecutor.orElse(null);
			probability = resp.overrideProbability.orElse(null);
			executionCustomiser = resp.overrideExecution.orElse(null);
		}

		/**
		 * Goes through the private constructor and turns each null back into an empty Optional, so
		 * overrides that were never set keep delegating to the wrapped response.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new WrappedOverridableResponse<>(wrapped, overrideThumbnailSupp.get(),
					Optional.ofNullable(requiresConfirmation), Optional.ofNullable(desc), Optional.ofNullable(descriptor), Optional.ofNullable(toString),
					Optional.ofNullable(title), Optional.ofNullable(preExecutor),
					Optional.ofNullable(executor), Optional.ofNullable(probability), Optional.ofNullable(executionCustomiser));
		}
	}

	/**
	 * Same as the public constructor, with the type parameter inferred at the call site.
	 */
	public static <R extends WrappedOverridableResponse<R>> WrappedOverridableResponse<R> wrap(Response resp) {
		return new WrappedOverridableResponse<>(resp);
	}

	/**
	 * Passing Optional.empty() still sets an override, one that hides the wrapped thumbnail and
	 * yields null.
	 */
	public WrappedOverridableResponse withThumbnail(Optional<URL> url) {
		return new WrappedOverridableResponse<>(wrapped, Optional.of(url), overrideRequiresConfirmation, overrideDesc, overrideDescriptor, overrideToString, overrideTitle,
				preExecutor, overrideExecutor, overrideProbability, overrideExecution);
	}

	/**
	 * The primitive is boxed, so ofNullable always yields a present override here.
	 */
	public WrappedOverridableResponse requiresConfirmation(boolean requiresConfirmation) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, Optional.ofNullable(requiresConfirmation), overrideDesc, overrideDescriptor, overrideToString, overrideTitle,
				preExecutor, overrideExecutor, overrideProbability, overrideExecution);
	}

	public WrappedOverridableResponse withDescription(String desc) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, overrideRequiresConfirmation, Optional.ofNullable(desc), overrideDescriptor, overrideToString, overrideTitle,
				preExecutor, overrideExecutor, overrideProbability, overrideExecution);
	}

	public WrappedOverridableResponse withDescriptor(String descriptor) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, overrideRequiresConfirmation, overrideDesc, Optional.ofNullable(descriptor), overrideToString, overrideTitle,
				preExecutor, overrideExecutor, overrideProbability, overrideExecution);
	}

	public WrappedOverridableResponse withToString(String toString) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, overrideRequiresConfirmation, overrideDesc, overrideDescriptor, Optional.ofNullable(toString), overrideTitle,
				preExecutor, overrideExecutor, overrideProbability, overrideExecution);
	}

	public WrappedOverridableResponse withTitle(String title) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, overrideRequiresConfirmation, overrideDesc, overrideDescriptor, overrideToString, Optional.ofNullable(title),
				preExecutor, overrideExecutor, overrideProbability, overrideExecution);
	}

	/**
	 * As with requiresConfirmation, the boxed double is never null, so the override is always set.
	 */
	public WrappedOverridableResponse withProbability(double probability) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, overrideRequiresConfirmation, overrideDesc, overrideDescriptor, overrideToString, overrideTitle,
				preExecutor, overrideExecutor, Optional.ofNullable(probability), overrideExecution);
	}

	/**
	 * Replaces the wrapped execute entirely; the pre-executor and execution customiser, if set,
	 * still run around it.
	 */
	public WrappedOverridableResponse withExecutor(BiFunction<ActivityLog, Platform, Execution> executor) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, overrideRequiresConfirmation, overrideDesc, overrideDescriptor, overrideToString, overrideTitle,
				preExecutor, Optional.ofNullable(executor), overrideProbability, overrideExecution);
	}

	public WrappedOverridableResponse withPreExecutor(BiConsumer<ActivityLog, Platform> preExecutor) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, overrideRequiresConfirmation, overrideDesc, overrideDescriptor, overrideToString, overrideTitle,
				Optional.ofNullable(preExecutor), overrideExecutor, overrideProbability, overrideExecution);
	}

	/**
	 * The customiser receives the Execution from whichever executor ran, and its return value
	 * becomes the result of execute.
	 */
	public WrappedOverridableResponse withExecutionCustomiser(Function<Execution, Execution> execCustomiser) {
		return new WrappedOverridableResponse<>(wrapped, overrideThumbnail, overrideRequiresConfirmation, overrideDesc, overrideDescriptor, overrideToString, overrideTitle,
				preExecutor, overrideExecutor, overrideProbability, Optional.ofNullable(execCustomiser));
	}

	public Response getWrapped() {
		return wrapped;
	}

	@Override
	public String getDescription() {
		return overrideDesc.orElseGet(wrapped::getDescription);
	}

	@Override
	public URL getImageLocation() {
		return wrapped.getImageLocation();
	}

	@Override
	public URL getThumbnailLocation() {
		// Present means an override was set, even one without a URL, so the wrapped thumbnail is
		// consulted only when no override exists.
		if (overrideThumbnail.isPresent()) {
			return overrideThumbnail.get().orElse(null); // Can be null
		}
		return wrapped.getThumbnailLocation();
	}

	@Override
	public String getTitle() {
		return overrideTitle.orElseGet(wrapped::getTitle);
	}

	@Override
	public double getProbability() {
		return overrideProbability.orElseGet(wrapped::getProbability);
	}

	@Override
	public Execution execute(ActivityLog activityLog, Platform platform) throws InterruptedException {
		// Runs before either executor, so its effects on the activity log or platform are in place
		// when they run.
		preExecutor.ifPresent(preExec -> preExec.accept(activityLog, platform));
		// The wrapped execute is deferred inside orElseGet so it runs only when no override
		// executor is set; API.unchecked lets its checked InterruptedException propagate through
		// the Supplier.
		Execution execution = overrideExecutor.map(exec -> exec.apply(activityLog, platform)).orElseGet(API.unchecked((CheckedFunction0<Execution> & Serializable) () -> wrapped.execute(activityLog, platform)));
		// Without a customiser the execution is returned unchanged.
		return overrideExecution.map(executionCustomiser -> executionCustomiser.apply(execution)).orElse(execution);
	}

	@Override
	public String getDescriptor() {
		return overrideDescriptor.orElseGet(wrapped::getDescriptor);
	}

	@Override
	public String toString() {
		// The default form is the simple class name followed by the wrapped response's toString in
		// brackets.
		return overrideToString.orElseGet(() -> getClass().getSimpleName() + "[" + wrapped.toString() + "]");
	}

	@Override
	public PreExecutionAssessment canExecute() {
		// Image location and executability have no override and always come from the wrapped
		// response.
		return wrapped.canExecute();
	}

	@Override
	public boolean requiresConfirmation() {
		return overrideRequiresConfirmation.orElseGet(wrapped::requiresConfirmation);
	}
}
