/*
 * Defines the cover-art compliance result and the builders that create it. A builder collects a
 * policy descriptor, a state, an optional description, id and storage installer, and a function
 * that turns a ResponseBroker into response holders; build() validates these and hands the builder
 * itself to DefaultCoverArtCompliance, which stores the function and applies it on each
 * getResponses call. SerializableFunctions wraps fixed responses or per-context creators as
 * serializable lambdas resolved through the broker's CoverArtPolicyContext. Serialisation goes
 * through a proxy that rebuilds the object from a fresh builder, and the image-location builders
 * merge targeted responses, one per response and location pair, into the response function at
 * build time.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.compliance;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.AggregatedFacadeCompliance;
import com.talvolor.bliss.music.policy.ContextualResponse;
import com.talvolor.bliss.music.policy.ContextualResponseDecorator;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolderFunctions;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy;
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicyContext;
import com.talvolor.bliss.music.policy.coverartpolicy.StorageStrategyInstaller;
import com.talvolor.bliss.music.policy.coverartpolicy.response.ResponseContexts;
import com.talvolor.google.collections.Functions;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.lang.Self;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import io.vavr.API;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface CoverArtCompliance extends Compliance {
	void accept(AssessmentVisitor visitor);

	public static BiFunction<PolicyDescriptor, Collection<CoverArtCompliance>, CoverArtCompliance> aggregateResponses() {
		// Each call of the returned combiner wraps the descriptor and the child compliances in a
		// new aggregated facade tagged with the AGGREGATED_FACADE marker.
		return (pd, childParts) -> new AggregatedFacadeCoverArtCompliance<>(pd, childParts, AggregatedFacadeCompliance.AGGREGATED_FACADE);
	}

	public static BuilderImpl builder() {
		return new BuilderImpl();
	}

	/**
	 * Each lambda here is cast to an intersection with Serializable so it can be written out with
	 * the compliance that holds it; Java then serialises the captured values too, so they must be
	 * serializable as well.
	 */
	public static class SerializableFunctions implements Serializable {
		private static Function<CoverArtPolicyContext, Iterable<Response>> responses(Response... responses) {
			// The varargs array is copied into an immutable list, so later changes to the caller's
			// array do not alter the responses, and a null element is rejected by
			// ImmutableList.copyOf.
			return responses(ImmutableList.copyOf(responses));
		}

		private static Function<CoverArtPolicyContext, Iterable<Response>> responses(Iterable<Response> responses) {
			// The context is ignored, so every call returns the same iterable.
			return ((Function<CoverArtPolicyContext, Iterable<Response>> & Serializable) ctx -> responses);
		}

		public static Function<ResponseBroker, Iterable<ResponseHolder>> responseHolderForEachResponse(
				Function<CoverArtPolicyContext, Iterable<Response>> responseCreator) {

			// The broker resolves the CoverArtPolicyContext, the creator runs on it, and
			// Iterables.transform wraps each response in a holder lazily, only as the result is
			// iterated.
			return ((Function<ResponseBroker, Iterable<ResponseHolder>> & Serializable) rb -> rb.returnFromContext(
					CoverArtPolicyContext.class, new com.google.common.base.Function<CoverArtPolicyContext, Iterable<ResponseHolder>>() {
						@Override
						public Iterable<ResponseHolder> apply(CoverArtPolicyContext ctx) {
							return Iterables.transform(responseCreator.apply(ctx), ResponseHolderFunctions.RESPONSE_HOLDER);
						}
					}));
		}

		public static Function<ResponseBroker, Iterable<ResponseHolder>> lazyResponseHolders(String rhDescriptor,
				Function<CoverArtPolicyContext, Iterable<Response>> responseCreator) {
			// Unlike responseHolderForEachResponse, this yields exactly one holder carrying the
			// descriptor, and the creator runs only when that holder's supplier is invoked.
			return ((Function<ResponseBroker, Iterable<ResponseHolder>> & Serializable) rb -> rb.returnFromContext(
					CoverArtPolicyContext.class, new com.google.common.base.Function<CoverArtPolicyContext, Iterable<ResponseHolder>>() {
						@Override
						public Iterable<ResponseHolder> apply(CoverArtPolicyContext ctx) {
							return ImmutableList.of(ResponseHolders.of(rhDescriptor, () -> responseCreator.apply(ctx)));
						}
					}));
		}
	}

	/**
	 * B is the concrete builder type, so every chained setter returns the subclass via getThis and
	 * subclass methods stay reachable after calling a setter declared here.
	 */
	public static abstract class Builder<C extends CoverArtCompliance, B extends Builder<C, B>> implements Self<B> {
		protected ComplianceState state;
		protected PolicyDescriptor pd;
		protected String desc;
		protected Consumer<CoverArtCompliance.AssessmentVisitor> visitorGuide = (v) -> {};
		/**
		 * Left empty, the built compliance answers getResponses with an empty list.
		 */
		protected Optional<Function<ResponseBroker, Iterable<ResponseHolder>>> respFunction = Optional.empty();
		protected Optional<ComplianceAssessmentIdentification> id = Optional.empty();
		protected Optional<StorageStrategyInstaller> ssi = Optional.empty();

		public B is(ComplianceState state) {
			this.state = state;
			return getThis();
		}

		public B policyDescription(PolicyDescriptor pd) {
			this.pd = pd;
			return getThis();
		}

		public B id(ComplianceAssessmentIdentification id) {
			// A null id is stored as an empty Optional instead of a null field.
			this.id = Optional.ofNullable(id);
			return getThis();
		}

		public B installer(StorageStrategyInstaller installer) {
			ssi = Optional.ofNullable(installer);
			return getThis();
		}

		public B noInstaller() {
			ssi = Optional.empty();
			return getThis();
		}

		public B responses(Function<ResponseBroker, Iterable<ResponseHolder>> respFunc) {
			// All responses overloads end here, so only the last call counts: responses(a)
			// followed by responsesFromCreator(f) keeps only f.
			respFunction = Optional.ofNullable(respFunc);
			return getThis();
		}

		public B responsesFromCreator(Function<CoverArtPolicyContext, Iterable<Response>> responseCreator) {
			return responses(SerializableFunctions.responseHolderForEachResponse(responseCreator));
		}

		public B responses(Iterable<Response> responses) {
			return responses(SerializableFunctions.responseHolderForEachResponse(SerializableFunctions.responses(responses)));
		}

		public B responses(Response... responses) {
			return responses(ImmutableList.copyOf(responses));
		}

		public B description(String desc) {
			this.desc = desc;
			return getThis();
		}

		protected void validate() {
			// Only descriptor and state are mandatory; a missing description is replaced in the
			// constructor.
			if (pd == null) { throw new IllegalArgumentException("pd cannot be null"); }
			if (state == null) { throw new IllegalArgumentException("state cannot be null"); }
			if (ssi == null) { throw new IllegalArgumentException("installer cannot be null"); }
		}

		public abstract C build();
	}

	public static class BuilderImpl extends Builder<CoverArtCompliance, BuilderImpl> {
		@Override
		public CoverArtCompliance build() {
			validate();
			// The constructor reads the builder's fields directly, so changing the builder
			// afterwards does not affect this instance.
			return new DefaultCoverArtCompliance(this);
		}
	}

	public static class DefaultCoverArtCompliance extends DefaultComplianceAssessmentPart implements CoverArtCompliance, Serializable {
		protected Function<ResponseBroker, Iterable<ResponseHolder>> respFunc;

		public DefaultCoverArtCompliance(Builder<?, ?> builder) {
			// A null or blank description falls back to the lowercased state name, so a state
			// whose name() is FAILED gives the description "failed".
			super(CoverArtPolicy.createSource(builder.pd), builder.state,
					Optional.ofNullable(builder.desc).filter(StringPredicates.nonBlankString()).orElse(builder.state.name().toLowerCase()),
					Optional.empty(), builder.id);
			// Substituting a constant empty list means respFunc is not null after construction.
			this.respFunc = builder.respFunction.orElseGet(() -> Functions.constant(ImmutableList.of()));
		}

		// Serialised via a proxy which rebuilds the compliance through a builder on deserialisation
		private Object writeReplace() throws ObjectStreamException {
			return new DefaultCoverArtComplianceSerialisationProxy(this);
		}

		protected static class DefaultCoverArtComplianceSerialisationProxy extends DefaultComplianceAssessmentPartSerialisationProxy {
			private Function<ResponseBroker, Iterable<ResponseHolder>> respFunc;
			private Collection<ImageLocation> imgLocs;

			public DefaultCoverArtComplianceSerialisationProxy(DefaultCoverArtCompliance part) {
				super(part);
				respFunc = part.respFunc;
			}

			private Object readResolve() throws ObjectStreamException {
				// The proxy's captured fields are copied into a new BuilderImpl and passed
				// straight to the constructor rather than through build(), so validate is not run
				// here.
				return new DefaultCoverArtCompliance(builder(CoverArtCompliance.builder()));
			}

			@SuppressWarnings("unchecked")
			protected <C extends CoverArtCompliance, B extends Builder<C, B>> B builder(Builder<C, B> builderImpl) {
				// Copies the captured id, policy descriptor, state, description and response
				// function, leaving the installer at its empty default.
				return builderImpl.id(id).policyDescription(source.getPolicyDescriptor()).is(complianceState)
						.description(resultDescription).responses(respFunc);
			}
		}

		@Override
		public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
			// The stored function runs again on every call, so each broker gets freshly resolved
			// holders.
			return respFunc.apply(broker);
		}

		@Override
		public void accept(AssessmentVisitor visitor) {
			visitor.visit(this);
		}

		@Override
		public String toString() {
			MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this).addValue(getSource().getPolicyDescriptor().getValue())
					.addValue(getState());
			// Trimming never empties the Optional, so any non-null detail is appended, including
			// one that is only whitespace.
			if (Optional.ofNullable(getDetail()).map(String::trim).isPresent()) {
				toStringHelper = toStringHelper.add("detail", getDetail());
			}
			return addToToString(toStringHelper).toString();
		}

		/**
		 * Subclasses override this to append their own fields after detail.
		 */
		protected MoreObjects.ToStringHelper addToToString(MoreObjects.ToStringHelper toStringHelper) {
			return toStringHelper;
		}

		@SuppressWarnings("unchecked")
		protected <C extends CoverArtCompliance, B extends Builder<C, B>> B populateBuilder(B builder) {
			// The copied response function calls this instance's getResponses, so the new
			// compliance keeps delegating to this object, which is captured in the serializable
			// method reference.
			return (B) builder.description(getSummary()).id(getId()).is(getState()).policyDescription(getSource().getPolicyDescriptor())
					.responses((Function<ResponseBroker, Iterable<ResponseHolder>> & Serializable) this::getResponses);
		}

	}

	public static abstract class CoverArtComplianceWithLocations<C extends Compliance> extends DefaultCoverArtCompliance {
		private final Collection<ImageLocation> imageLocations;

		public CoverArtComplianceWithLocations(WithImageLocations.Builder<?, ?> builder) {
			super(builder);
			// This is the builder's immutable list, either an empty default or a copy made by
			// in(...).
			this.imageLocations = builder.imageLocations;
		}

		protected static class CoverArtComplianceWithLocationsSerialisationProxy
				extends DefaultCoverArtCompliance.DefaultCoverArtComplianceSerialisationProxy {
			protected final Collection<ImageLocation> imageLocations;

			public CoverArtComplianceWithLocationsSerialisationProxy(CoverArtComplianceWithLocations<?> part) {
				super(part);
				this.imageLocations = part.imageLocations;
			}
		}

		public Collection<ImageLocation> getImageLocations() {
			return imageLocations;
		}

	}

	public static interface WithTargetedResponses<C extends Compliance, CTX> extends WithImageLocations<C> {

		public CTX getResponseContext(ImageLocation il);

		public Collection<ContextualResponse<CTX>> getTargetedResponses();

		public static abstract class Builder<C extends CoverArtCompliance, CTX, B extends WithImageLocations.Builder<C, B>>
				extends WithImageLocations.Builder<C, B> implements CoverArtCompliance.WithResponseContext<CTX> {
			/**
			 * An empty default makes addTargetedResponses return the builder unchanged.
			 */
			private Collection<ContextualResponse<CTX>> targetedResponses = ImmutableList.of();

			@Override
			protected void validate() {
				super.validate();
				if (imageLocations == null) { throw new IllegalStateException("imageLocations cannot be null"); }
			}

			@SuppressWarnings("unchecked")
			public B responses(ContextualResponse<CTX>... responses) {
				// Replaces any earlier targeted responses rather than adding to them; copyOf
				// throws on a null element.
				this.targetedResponses = ImmutableList.copyOf(responses);
				return getThis();
			}

			// Pairs each targeted response with the context of every image location and appends the result to any existing responses
			protected B addTargetedResponses(WithTargetedResponses.Builder<C, CTX, B> builderToPopulate) {
				if (targetedResponses.isEmpty()) { return (B) builderToPopulate; }
				// Every targeted response is paired with the context of every image location,
				// ordered by response then location: 2 responses and 3 locations give 6 (context,
				// response) tuples, and an album-wide empty location list gives none while still
				// building a decorator.
				ContextualResponseDecorator<CTX> resp = ContextualResponseDecorator.<CTX> builder()
						.responsesWithContexts(targetedResponses.stream()
								.flatMap(tr -> imageLocations.stream().map(il -> { CTX ctx = getResponseContext(il, builderToPopulate.ssi);
								return API.Tuple(ctx, tr); })).collect(Collectors.toList()))
						.build();
				// With an existing function the new one appends a single decorator holder after
				// its holders; without one the decorator becomes the only response, and either way
				// the builder's response function is replaced.
				return builderToPopulate.responses(builderToPopulate.respFunction
						.map(respFunc -> (Function<ResponseBroker, Iterable<ResponseHolder>>) (Function<ResponseBroker, Iterable<ResponseHolder>> & Serializable) rb ->
								ImmutableList.<ResponseHolder> builder().addAll(respFunc.apply(rb)).add(ResponseHolders.of(resp)).build())
						.orElseGet(() -> SerializableFunctions.responseHolderForEachResponse(SerializableFunctions.responses(resp))));
			}

			protected C build(Function<B, C> instantiator) {
				// Validation runs before the merge, and because the merge replaces this builder's
				// response function, a second build call appends the decorator holder again.
				validate();
				B withTargetedResponses = addTargetedResponses(this);
				return instantiator.apply(withTargetedResponses);
			}
		}
	}

	public static interface WithReinstallResponses<C extends Compliance> extends WithResponseContext<ResponseContexts.InstallPredeterminedImageContext> {

		@Override
		default public ResponseContexts.InstallPredeterminedImageContext getResponseContext(ImageLocation il, Optional<StorageStrategyInstaller> ssi) {
			// An absent installer is rejected because the install context needs it.
			if (!ssi.isPresent()) { throw new IllegalArgumentException(StorageStrategyInstaller.class.getSimpleName() + " cannot be null"); }
			// The art to install is the location of the first image at il; a location with no
			// images makes get() throw NoSuchElementException.
			return ResponseContexts.InstallPredeterminedImageContext.builder().with(ssi.get()).at(il)
					.artToInstall(il.getImages().stream().map(ii -> ii.getLocation()).findFirst().get()).build();
		}
	}

	public static interface WithImageLocations<C extends Compliance> {
		public static abstract class Builder<C extends CoverArtCompliance, B extends Builder<C, B>> extends CoverArtCompliance.Builder<C, B> {
			/**
			 * An empty list marks an album-wide assessment, the same state isAlbumWideAssessment
			 * sets.
			 */
			protected Collection<ImageLocation> imageLocations = ImmutableList.of();

			@Override
			protected void validate() {
				super.validate();
			}

			@SuppressWarnings("unchecked")
			public B in(Collection<ImageLocation> locations) {
				// The locations are copied, so later changes to the caller's collection do not
				// reach the builder; null elements are rejected.
				this.imageLocations = ImmutableList.copyOf(locations);
				return getThis();
			}

			@SuppressWarnings("unchecked")
			public B in(ImageLocation... location) {
				return in(Arrays.asList(location));
			}

			@SuppressWarnings("unchecked")
			public B isAlbumWideAssessment() {
				// Clears any locations set earlier by in(...).
				this.imageLocations = ImmutableList.of();
				return getThis();
			}
		}

		public static class BuilderImpl<C extends CoverArtCompliance> extends Builder<C, BuilderImpl<C>> {
			@Override
			public C build() {
				return null;
			}
		}

		public Collection<ImageLocation> getImageLocations();

		@SuppressWarnings("unchecked")
		public static <C extends CoverArtCompliance> Builder<C, ?> builder() {
			return new BuilderImpl<C>();
		}
	}

	public static interface WithResponseContext<CTX> {
		/**
		 * Implementations derive one context per image location, given an installer that may be
		 * absent.
		 */
		public CTX getResponseContext(ImageLocation il, Optional<StorageStrategyInstaller> installer);
	}

}
