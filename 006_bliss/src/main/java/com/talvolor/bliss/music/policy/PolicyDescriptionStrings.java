/*
 * Supplies the user-facing text for a policy (title, summary, help, description, fix and fixed
 * summaries, and a no-responses summary) from a ResourceBundle, from hard-coded suppliers, or
 * through a wrapper whose getters can be overridden one by one. Every implementation extends
 * WrappingPolicyDescriptionStrings, which forwards getObject and
 * getAlbumObjectNonComplianceDescription to an ExecutionOnlyPolicyDescriptionStrings it holds. The
 * bundle implementation treats title, summary and description as required, and throws a
 * MissingResourceException naming the bundle when one is absent. Help, fix, fixed and no-responses
 * text are optional there and fall back quietly. When no fix or fixed summary is given, both the
 * builder and the bundle implementation derive one from the title.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.util.Internationalisation;

import io.vavr.API;
import io.vavr.CheckedFunction0;
import io.vavr.Predicates;
import io.vavr.control.Try;

import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The strings used to describe a policy to users: its title, summary, help text, description, and the summaries
 * shown for fixing it and for having fixed it.
 *
 * The keys used to look these up in a {@link ResourceBundle} are defined by the constants in this interface.
 *
 * @param <CAP> -- the {@link Compliance} type for the target this policy refers to
 * @see #forBundle(ResourceBundle, String[])
 */
public interface PolicyDescriptionStrings<CAP extends Compliance>
        extends ExecutionOnlyPolicyDescriptionStrings<CAP>
{
    /**
     * defaultMessageBundleName appends this to a descriptor's value to form a bundle name.
     */
    String MESSAGES_BUNDLE_SUFFIX    = "_MessagesBundle";
    /**
     * The bundle implementation looks up these two keys optionally, and uses the wrapped
     * execution-only strings when a lookup fails.
     */
    String OBJECT_TITLE                                  = "_pd.object.title";
    String ALBUM_OBJECT_NONCOMPLIANT_DESCRIPTION         = "_pd.album.object.noncompliant.description";
    /**
     * The bundle implementation requires title, summary and description; a missing key throws
     * rather than falling back.
     */
    String POLICY_TITLE                                  = "_pd.title";
    String POLICY_SUMMARY = "_pd.summary";
    /**
     * Optional key: if the lookup fails, getHelp returns an empty Optional.
     */
    String POLICY_HELP = "_pd.help";
    String POLICY_DESCRIPTION = "_pd.description";
    /**
     * Optional keys: if a lookup fails, the text becomes "Fix " or "Fixed " followed by the title
     * with its first character lowercased.
     */
    String POLICY_FIX_SUMMARY = "_pd.fix-summary";
    String POLICY_FIXED_SUMMARY = "_pd.fixed-summary";
    /**
     * Optional key: HardcodedPolicyDescriptionStrings always reports this as empty, and the bundle
     * implementation returns empty when the lookup fails.
     */
    String POLICY_NO_RESPONSES_SUMMARY = "_pd.no-responses-summary";

    Optional<String> getHelp();

    String getTitle();

    String getSummary();

    String getDescription();

    String getFixSummary();

    String getFixedSummary();

    Optional<String> getNoResponsesSummary();

    static <CAP extends Compliance> PolicyDescriptionStrings<CAP> forBundle(ResourceBundle bundle)
    {
        // Passes an empty array rather than null, so the bundle implementation always holds a
        // parameters array.
        return forBundle(bundle, new String[0]);
    }

    /**
     * Returns a {@link PolicyDescriptionStrings} implemented using a {@link ResourceBundle}, that will look
     * up the keys defined in the constants in this interface.
     *
     * A <em>parameters</em> array allows for values to be specified into the strings in the {@link ResourceBundle}.
     *
     * NOTE -- there's a {@link OverridableWrappingPolicyDescriptionStrings} to allow for full customisation of these
     * strings.
     *
     * @param bundle -- the {@link ResourceBundle} to use to grab all the strings.
     * @param parameters -- a list of parameters to be substituted into the strings. See {@link Internationalisation}
     * @param <CAP> -- the {@link Compliance} assessment part type.
     * @return a populated {@link PolicyDescriptionStrings} based on the supplied {@link ResourceBundle}.
     * @see {@link Internationalisation}
     */
    static <CAP extends Compliance> PolicyDescriptionStrings<CAP> forBundle(ResourceBundle bundle, String[] parameters)
    {
        // The default execution-only strings are wrapped here; they serve getObject and the album
        // description whenever their bundle keys cannot be loaded.
        return new PolicyDescriptionStringsForResourceBundle<>(ExecutionOnlyPolicyDescriptionStrings.complianceAssessmentPartStrings(), bundle, parameters);
    }

    /**
     * Wraps the supplied {@link PolicyDescriptionStrings} (from {@link #forBundle(ResourceBundle)} with
     * a {@link OverridableWrappingPolicyDescriptionStrings} to allow individual attributes to be overridden.
     *
     * @return -- a wrapped {@link PolicyDescriptionStrings} but its getter methods can be overridden.
     */
    static <CAP extends Compliance> OverridableWrappingPolicyDescriptionStrings<CAP> wrapDefaultCap(ResourceBundle bundle)
    {
        // With no overrides set yet, every getter of the returned wrapper delegates to the
        // bundle-backed strings until a with-method replaces one.
        return new OverridableWrappingPolicyDescriptionStrings<>(forBundle(bundle));
    }

    /**
     * Wraps the supplied {@link PolicyDescriptionStrings} (from {@link #forBundle(ResourceBundle, String[])} with
     * a {@link OverridableWrappingPolicyDescriptionStrings} to allow individual attributes to be overridden.
     *
     * @return -- a wrapped {@link PolicyDescriptionStrings} but its getter methods can be overridden.
     */
    static <CAP extends Compliance> OverridableWrappingPolicyDescriptionStrings<CAP> wrapDefaultCap(ResourceBundle bundle, String[] parameters)
    {
        return new OverridableWrappingPolicyDescriptionStrings<>(forBundle(bundle, parameters));
    }
    
    static <CAP extends Compliance> Builder<CAP> builder()
    {
        return new Builder<>();
    }

    /**
     * Title, summary and description are required when build is called. Help and fix summary are
     * optional. No method sets getFixedSummary, so it stays empty and build always derives the
     * fixed summary from the title.
     */
    static class Builder<CAP extends Compliance>
    {
        private Supplier<String> getTitle;
        private Supplier<String> getSummary;
        /**
         * The optional fields start as Optional.empty rather than null, so build can call orElse
         * on them without null checks.
         */
        private Optional<Supplier<String>> getHelp = Optional.empty();
        private Optional<Supplier<String>> getFixSummary = Optional.empty();
        private Optional<Supplier<String>> getFixedSummary = Optional.empty();
        private Supplier<String> getDescription;

        public Builder<CAP> withTitle(Supplier<String> getTitle)
        {
            this.getTitle = getTitle;
            return this;
        }

        public Builder<CAP> withSummary(Supplier<String> getSummary)
        {
            this.getSummary = getSummary;
            return this;
        }

        public Builder<CAP> withHelp(Supplier<String> getHelp)
        {
            // ofNullable means passing null puts help back to empty.
            this.getHelp = Optional.ofNullable(getHelp);
            return this;
        }

        public Builder<CAP> withDescription(Supplier<String> getDescription)
        {
            this.getDescription = getDescription;
            return this;
        }

        public Builder<CAP> withFixSummary(Supplier<String> getFixSummary)
        {
            this.getFixSummary = Optional.ofNullable(getFixSummary);
            return this;
        }

        /**
         * Null checks happen only here, so setters can be called in any order or repeated, and the
         * last value wins.
         */
        public PolicyDescriptionStrings<CAP> build()
        {
            if (null == getTitle)
            {
                throw new IllegalArgumentException("getTitle cannot be null");
            }
            if (null == getSummary)
            {
                throw new IllegalArgumentException("getSummary cannot be null");
            }
            if (null == getDescription)
            {
                throw new IllegalArgumentException("getDescription cannot be null");
            }
            // Each default is a lambda that calls getTitle.get() on every use, so it follows the
            // title supplier. For example, the title "Missing Artwork" gives "Fix missing
            // Artwork"; uncapitalize changes only the first character.
            return new HardcodedPolicyDescriptionStrings<>(
                ExecutionOnlyPolicyDescriptionStrings.complianceAssessmentPartStrings(),
                getTitle, getSummary, getHelp, getDescription,
                getFixSummary.orElse(() -> "Fix " + StringUtils.uncapitalize(getTitle.get())),
                getFixedSummary.orElse(() -> "Fixed " + StringUtils.uncapitalize(getTitle.get()))
            );
        }
    }

    /**
     * Each getter calls its supplier every time it is used, so nothing is cached and the text can
     * change between calls.
     */
    static class HardcodedPolicyDescriptionStrings<CAP extends Compliance> extends WrappingPolicyDescriptionStrings<ExecutionOnlyPolicyDescriptionStrings<CAP>, CAP>
    {
        private final Supplier<String> getTitle;
        private final Supplier<String> getSummary;
        private final Optional<Supplier<String>> getHelp;
        private final Supplier<String> getDescription;
        private final Supplier<String> getFixSummary;
        private final Supplier<String> getFixedSummary;

        public HardcodedPolicyDescriptionStrings(ExecutionOnlyPolicyDescriptionStrings<CAP> wrapped,
                                                 Supplier<String> getTitle, Supplier<String> getSummary, Optional<Supplier<String>> getHelp, Supplier<String>
                                                     getDescription, Supplier<String> getFixSummary,
                                                 Supplier<String> getFixedSummary
        )
        {
            super(wrapped);
            this.getTitle = getTitle;
            this.getSummary = getSummary;
            this.getHelp = getHelp;
            this.getDescription = getDescription;
            this.getFixSummary = getFixSummary;
            this.getFixedSummary = getFixedSummary;
        }

        @Override
        public Optional<String> getHelp()
        {
            // The result is empty when no help supplier was given, and also when the supplier
            // returns null, because Optional.map turns a null result into empty.
            return getHelp.map(Supplier::get);
        }

        @Override
        public String getTitle()
        {
            return getTitle.get();
        }

        @Override
        public String getSummary()
        {
            return getSummary.get();
        }

        @Override
        public String getDescription()
        {
            return getDescription.get();
        }

        @Override
        public String getFixSummary()
        {
            return getFixSummary.get();
        }

        @Override
        public String getFixedSummary()
        {
            return getFixedSummary.get();
        }

        @Override
        public Optional<String> getNoResponsesSummary()
        {
            return Optional.empty();
        }
    }

    static class PolicyDescriptionStringsForResourceBundle<CAP extends Compliance>
        extends WrappingPolicyDescriptionStrings<ExecutionOnlyPolicyDescriptionStrings<CAP>, CAP> {

        /**
         * Logs, at info level, each optional key that fails to load.
         */
        private static final Logger LOG = Logger.getLogger(PolicyDescriptionStringsForResourceBundle.class);

        private final ResourceBundle bundle;
        private final String[] parameters;

        public PolicyDescriptionStringsForResourceBundle(
            ExecutionOnlyPolicyDescriptionStrings<CAP> wrapped,
            ResourceBundle bundle, String[] parameters) {
            super(wrapped);
            this.bundle = bundle;
            this.parameters = parameters;
        }

        @Override
        public String getObject(CAP cap)
        {
            // The lookup key does not depend on cap; cap is only used by the fallback when the
            // bundle lacks the key.
            return lookupOrFallback(OBJECT_TITLE, () -> super.getObject(cap));
        }

        @Override
        public String getAlbumObjectNonComplianceDescription(CAP cap)
        {
            return lookupOrFallback(ALBUM_OBJECT_NONCOMPLIANT_DESCRIPTION, () -> super.getAlbumObjectNonComplianceDescription(cap));
        }

        /**
         * The fallback supplier runs only when the lookup fails, so the wrapped strings are not
         * consulted when the bundle supplies the key.
         */
        private String lookupOrFallback(String key, Supplier<? extends String> fallback)
        {
            return tryGetString(key).getOrElse(fallback);
        }

        @Override
        public String getTitle()
        {
            // Reads the raw bundle string without the parameters, unlike the description. The
            // intersection cast makes the lambda both a CheckedFunction0 and Serializable.
            return rethrowWithBundleName((CheckedFunction0<String> & Serializable) () -> bundle.getString(POLICY_TITLE));
        }

        @Override
        public String getSummary()
        {
            return rethrowWithBundleName((CheckedFunction0<String> & Serializable) () -> bundle.getString(POLICY_SUMMARY));
        }

        @Override
        public Optional<String> getHelp()
        {
            // Both a failed lookup and a successful null result come out as Optional.empty().
            return tryGetString(POLICY_HELP).map(Optional::ofNullable).getOrElse(Optional.empty());
        }

        @Override
        public String getDescription()
        {
            // The only required key that is passed through Internationalisation.parameterised with
            // the parameters array.
            return rethrowWithBundleName((CheckedFunction0<String> & Serializable) () -> Internationalisation.parameterised(bundle, POLICY_DESCRIPTION, parameters));
        }

        /**
         * Every failure is logged with the key and the bundle's base name, then returned as a
         * failed Try so callers can pick their own fallback.
         */
        private Try<String> tryGetString(String key)
        {
            Try<String> tryGetString = Try.of((CheckedFunction0<String> & Serializable) () -> Internationalisation.parameterised(bundle, key, parameters))
                                          .onFailure(t -> LOG.info("Failed to load " + key + " from " + bundle.getBaseBundleName()));
            return tryGetString;
        }

        // Rethrows a missing resource with the bundle's name in the message
        private <T> T rethrowWithBundleName(CheckedFunction0<? extends T> supplier)
        {
            // On success the value is returned. A MissingResourceException is replaced by a new
            // one whose message names the key and the bundle's base name, keeping the original
            // class name and key. That is the only case matched.
            return Try
                    .of(supplier)
                    .getOrElseThrow(x -> API.Match(x).of(
                            API.Case(
                                    API.$(Predicates.instanceOf(MissingResourceException.class)),
                                    t -> new MissingResourceException("Couldn't find " + t.getKey() + " inside " + bundle.getBaseBundleName(), t.getClassName(), t.getKey())
                            )
                    ));
        }

        @Override
        public String getFixSummary()
        {
            // getOrElse takes a plain value here, so the fallback text, and therefore getTitle, is
            // evaluated before the lookup result is checked. The title key must be present even
            // when fix-summary exists.
            return tryGetString(POLICY_FIX_SUMMARY).getOrElse("Fix " + StringUtils.uncapitalize(getTitle()));
        }

        @Override
        public String getFixedSummary()
        {
            // Same eager fallback as getFixSummary: the title is fetched on every call.
            return tryGetString(POLICY_FIXED_SUMMARY).getOrElse("Fixed " + StringUtils.uncapitalize(getTitle()));
        }

        @Override
        public Optional<String> getNoResponsesSummary()
        {
            // A failed lookup turns into Optional.empty().
            return tryGetString(POLICY_NO_RESPONSES_SUMMARY).toJavaOptional();
        }
    }

    /**
     * Because the constructor is private, only classes nested inside this interface can extend
     * this class. Each subclass inherits the forwarding of the two cap-based getters.
     */
    static abstract class WrappingPolicyDescriptionStrings<PDS extends ExecutionOnlyPolicyDescriptionStrings<CAP>, CAP extends Compliance>
        implements PolicyDescriptionStrings<CAP>
    {
        /**
         * Protected so that subclasses can delegate their other getters directly to the same
         * instance.
         */
        protected final PDS wrapped;

        private WrappingPolicyDescriptionStrings(PDS wrapped)
        {
            this.wrapped = wrapped;
        }

        @Override
        public String getObject(CAP cap)
        {
            return wrapped.getObject(cap);
        }

        @Override
        public String getAlbumObjectNonComplianceDescription(CAP cap)
        {
            return wrapped.getAlbumObjectNonComplianceDescription(cap);
        }
    }

    /**
     * Each override is an Optional; an empty one delegates to the wrapped strings. getHelp and
     * getNoResponsesSummary always delegate. Fix and fixed summaries can be overridden only
     * through the full constructor, since no with-method sets them.
     */
    static class OverridableWrappingPolicyDescriptionStrings<CAP extends Compliance> extends WrappingPolicyDescriptionStrings<PolicyDescriptionStrings<CAP>, CAP>
    {
        private final Optional<Function<CAP, String>> getObject;
        private final Optional<Function<CAP, String>> getAlbumObjectNonComplianceDescription;
        private final Optional<Supplier<String>> getTitle;
        private final Optional<Supplier<String>> getSummary;
        private final Optional<Supplier<String>> getDescription;
        private final Optional<Supplier<String>> getFixSummary;
        private final Optional<Supplier<String>> getFixedSummary;

        /**
         * With every override empty, this instance passes every call straight through to the
         * wrapped strings.
         */
        public OverridableWrappingPolicyDescriptionStrings(PolicyDescriptionStrings<CAP> wrapped)
        {
            this(wrapped,
                    Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty(),
                    Optional.empty()
            );
        }

        /**
         * The parameter order (title and summary before object) differs from the field declaration
         * order. Because several arguments share a type, swapped arguments would still compile.
         */
        public OverridableWrappingPolicyDescriptionStrings(PolicyDescriptionStrings<CAP> wrapped,
                                                           Optional<Supplier<String>> getTitle,
                                                           Optional<Supplier<String>> getSummary,
                                                           Optional<Function<CAP, String>> getObject,
                                                           Optional<Function<CAP, String>> getAlbumObjectNonComplianceDescription,
                                                           Optional<Supplier<String>> getDescription,
                                                           Optional<Supplier<String>> getFixSummary,
                                                           Optional<Supplier<String>> getFixedSummary)
        {
            super(wrapped);
            this.getTitle = getTitle;
            this.getSummary = getSummary;
            this.getObject = getObject;
            this.getAlbumObjectNonComplianceDescription = getAlbumObjectNonComplianceDescription;
            this.getDescription = getDescription;
            this.getFixSummary = getFixSummary;
            this.getFixedSummary = getFixedSummary;
        }

        /**
         * Each with-method builds a new instance carrying all current overrides plus the changed
         * one, and leaves the receiver unchanged. Passing null removes that override.
         */
        public OverridableWrappingPolicyDescriptionStrings<CAP> withGetObject(Function<CAP, String> getObject)
        {
            return new OverridableWrappingPolicyDescriptionStrings<>(wrapped,
                    getTitle, getSummary,
                    Optional.ofNullable(getObject), getAlbumObjectNonComplianceDescription,
                    getDescription,
                    getFixSummary, getFixedSummary);
        }

        public OverridableWrappingPolicyDescriptionStrings<CAP> withGetAlbumObjectNonComplianceDescription(Function<CAP, String> getAlbumObjectNonComplianceDescription)
        {
            return new OverridableWrappingPolicyDescriptionStrings<>(wrapped,
                    getTitle, getSummary,
                    getObject, Optional.ofNullable(getAlbumObjectNonComplianceDescription),
                    getDescription,
                    getFixSummary, getFixedSummary);
        }

        public OverridableWrappingPolicyDescriptionStrings<CAP> withTitle(Supplier<String> getTitle)
        {
            return new OverridableWrappingPolicyDescriptionStrings<>(wrapped,
                    Optional.ofNullable(getTitle), getSummary,
                    getObject, getAlbumObjectNonComplianceDescription,
                    getDescription,
                    getFixSummary, getFixedSummary);
        }

        public OverridableWrappingPolicyDescriptionStrings<CAP> withSummary(Supplier<String> getSummary)
        {
            return new OverridableWrappingPolicyDescriptionStrings<>(wrapped,
                    getTitle, Optional.ofNullable(getSummary),
                    getObject, getAlbumObjectNonComplianceDescription,
                    getDescription,
                    getFixSummary, getFixedSummary);
        }

        public OverridableWrappingPolicyDescriptionStrings<CAP> withDescription(Supplier<String> getDescription)
        {
            return new OverridableWrappingPolicyDescriptionStrings<>(wrapped,
                    getTitle, getSummary,
                    getObject, getAlbumObjectNonComplianceDescription,
                    Optional.ofNullable(getDescription),
                    getFixSummary, getFixedSummary);
        }

        @Override
        public String getObject(CAP cap)
        {
            // super::getObject resolves to the base class method, which calls wrapped.getObject,
            // so the fallback does not recurse into this override.
            return optFuncOrWrapped(cap, getObject, super::getObject);
        }

        @Override
        public String getAlbumObjectNonComplianceDescription(CAP cap)
        {
            return optFuncOrWrapped(cap, getAlbumObjectNonComplianceDescription, super::getAlbumObjectNonComplianceDescription);
        }

        @Override
        public Optional<String> getHelp()
        {
            return wrapped.getHelp();
        }

        @Override
        public String getTitle()
        {
            // An override supplier is called on each use; otherwise the call goes to the wrapped
            // strings.
            return getTitle.map(f -> f.get())
                           .orElseGet(wrapped::getTitle);
        }

        @Override
        public String getSummary()
        {
            return getSummary.map(f -> f.get())
                             .orElseGet(wrapped::getSummary);
        }

        @Override
        public String getDescription()
        {
            return getDescription.map(f -> f.get())
                                 .orElseGet(wrapped::getDescription);
        }

        @Override
        public String getFixSummary()
        {
            return getFixSummary.map(f -> f.get())
                                .orElseGet(wrapped::getFixSummary);
        }

        /**
         * The fallback function is applied only when no override is present, so the wrapped
         * strings are not touched when an override exists.
         */
        private String optFuncOrWrapped(CAP cap, Optional<Function<CAP, String>> optFunc, Function<CAP, String> fallbackFunc)
        {
            return optFunc.map(f -> f.apply(cap))
                          .orElseGet(() -> fallbackFunc.apply(cap));
        }

        @Override
        public String getFixedSummary()
        {
            return getFixedSummary.map(Supplier::get)
                                  .orElseGet(wrapped::getFixedSummary);
        }

        @Override
        public Optional<String> getNoResponsesSummary()
        {
            return wrapped.getNoResponsesSummary();
        }
    }

    /**
     * For example, a descriptor whose getValue() returns "Foo" gives the bundle name
     * "Foo_MessagesBundle".
     */
    static String defaultMessageBundleName(PolicyDescriptor descriptor) {
        return descriptor.getValue() + MESSAGES_BUNDLE_SUFFIX;
    }
}
