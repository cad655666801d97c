/*
 * Policy descriptions combine a descriptor and context with a fixed set of user-editable inputs,
 * an automation choice and factories for assessors, remediation strategies and localized strings.
 * PolicyDescription.builder returns a NoInputBuilder. addInput, inputs or addInputs then move to a
 * builder for a given arity, tuple or list. Next come executeWithAssessors, allowAutomation and
 * the string setters, and build produces the matching description class. The concrete descriptions
 * don't change themselves when edited: updateValueFromString, setAutomation and delete each run a
 * fresh builder chain over the current pieces. createAssessorsAndRemediators applies the assessor
 * factory to the current inputs and pairs each assessor with a remediation strategy and the shared
 * response chooser.
 */
package com.talvolor.bliss.music.policy;

import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.policy.PolicyInput.Input;
import com.talvolor.bliss.music.policy.PolicyInput.InputValue;
import com.talvolor.bliss.music.policy.PolicyInput.ListInput;
import com.talvolor.bliss.music.policy.RemediatingComplianceAssessorExecutor.RemediatingComplianceAssessorExecutorImpl;
import com.talvolor.concurrent.Threads;
import com.talvolor.util.Internationalisation;
import com.talvolor.util.Optionals;
import com.talvolor.util.function.MoreFunctions;
import com.talvolor.util.function.MoreFunctions.Function2;
import com.talvolor.util.function.MoreFunctions.Function3;
import com.talvolor.util.function.MoreFunctions.Function4;
import com.talvolor.util.function.MoreFunctions.Function5;
import com.talvolor.util.function.MoreFunctions.Function6;
import com.talvolor.util.function.MoreFunctions.Function7;
import com.talvolor.util.function.MoreFunctions.Function8;
import com.talvolor.util.function.MoreFunctions.Function9;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;

import io.vavr.Tuple;
import io.vavr.Tuple0;
import io.vavr.Tuple1;
import io.vavr.Tuple2;
import io.vavr.collection.Seq;
import io.vavr.control.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * CAP is the compliance type the policy's assessors produce. It ties getStrings(Locale, CAP) and
 * the executors from createAssessorsAndRemediators to one result type. The implementations below
 * treat instances as values: each edit method returns a replacement description built from
 * scratch.
 */
public interface PolicyDescription<CAP extends Compliance>
{
    /**
     * Shared logger. Builder.allowAutomation uses it to warn when a mode has no remediation
     * strategy or when a configured mode can't be parsed.
     */
    static final Logger LOG = Logger.getLogger(PolicyDescription.class);

    /**
     * The two modes a policy can run in. The automation inputs read and write them as text through
     * name() and Automation::valueOf. MANUAL is the fallback whenever a configured value is
     * missing or unparseable.
     */
    enum Automation
    {
        MANUAL, AUTOMATIC
    } // Don't rename, value is stored in user config file

    /**
     * Single MANUAL option entry, reused by MANUAL_ONLY_INPUT, AUTO_INPUT and autoInput, so every
     * automation list offers the same manual choice described as "Manual".
     */
    public static InputValue<Automation> IV_MANUAL = InputValue.withValueAndDescription(Automation.MANUAL, "Manual");

    /**
     * Automation input with only the manual option. AbstractImpl falls back to it when a builder
     * never got an automation input, so such a description offers no automatic mode. Its key is
     * "automate" and values parse with Automation::valueOf.
     */
    public static ListInput.Impl<Automation> MANUAL_ONLY_INPUT = ListInput
            .<Automation> builder("automate", Automation::valueOf)
            .values(ImmutableList.of(IV_MANUAL))
            .build();

    /**
     * Automation input listing both modes. Unlike the inputs built by autoInput, it has no current
     * value and no config updater.
     */
    public static ListInput.Impl<Automation> AUTO_INPUT = ListInput
            .<Automation> builder("automate", Automation::valueOf)
            .values(ImmutableList.of(IV_MANUAL, InputValue.withValueAndDescription(Automation.AUTOMATIC, "Automatic")))
            .build();

    /**
     * Context given to the builder. In AbstractImpl, this and the descriptor are the only fields
     * compared by equals and hashCode.
     */
    PolicyDescriptionContext getContext();

    PolicyDescriptor getDescriptor();

    /**
     * Policy-level strings for a locale. The concrete descriptions compute them on each call from
     * the current inputs, so an edited description yields strings for its new values.
     */
    PolicyDescriptionStrings<CAP> getStrings(Locale l);

    /**
     * Strings for one compliance result in a locale. AbstractImpl delegates to the function set by
     * Builder.withComplianceStrings, which defaults to hardcoded strings.
     */
    ComplianceStrings getStrings(Locale l, CAP c);

    /**
     * Inputs in declared order. The typed descriptions return exactly their N inputs, and a
     * description from the no-input path returns an empty list.
     */
    List<? extends Input<? extends Object, ?>> getInputs();

    /**
     * The automation choice as a list input. For AbstractImpl subclasses it is never null, because
     * a missing builder value becomes MANUAL_ONLY_INPUT.
     */
    ListInput.Impl<Automation> getAutomationInput();

    /**
     * The shown implementations pass automation.name() to the automation input's
     * updateValueFromString. The new mode therefore goes through the same text parsing as a user
     * edit, and the other inputs are reused unchanged.
     */
    PolicyDescription<CAP> setAutomation(Automation automation);

    /**
     * Returns a description in which the input equal to the given one has been re-parsed from
     * newValue. The typed and tupled implementations leave other inputs alone and accept an input
     * they don't hold. The untyped one throws IllegalArgumentException instead.
     */
    public <T> PolicyDescription<CAP> updateValueFromString(Input<T, ?> input, String newValue);

    /**
     * The shown implementations rebuild the description from each input's delete() result and keep
     * the current automation input.
     */
    public PolicyDescription<CAP> delete();

    /**
     * Entry point for obtaining runnable executors. AbstractImpl routes it to createAssessors, the
     * method subclasses override.
     */
    public List<? extends RemediatingComplianceAssessorExecutor<CAP>> createAssessorsAndRemediators();

    /**
     * AbstractImpl builds a new ResponseChooserResponseRecommender around its response chooser on
     * every call.
     */
    ResponseRecommender<CAP> getResponseRecommender();

    /**
     * Start of every builder chain. Defaults are no assessors, no remediation, no automation input
     * and no response chooser. Policy strings come from the descriptor's default bundle with no
     * parameters. Add inputs first, because each addInput step resets assessors and remediation.
     */
    public static <C extends Compliance> NoInputBuilder<C> builder(PolicyDescriptor descriptor,
            PolicyDescriptionContext ctx)
    {
        // Resolved once, when the builder is created, and captured. The strings lambda below may
        // run much later and from other callers.
        String callerClassName = Threads.getCallerClassName(1);
        // Arguments in NoInputBuilder constructor order: descriptor, context, assessor supplier,
        // automation input, remediation factory, response chooser and locale-to-strings function.
        return new NoInputBuilder<>(descriptor, ctx,
                () -> ImmutableList.of(),
                Optional.empty(),
                (iAuto, inputs) -> ComplianceRemediationStrategy.noRemediation(),
                Optional.empty(),
                l -> PolicyDescriptionStrings
                        .forBundle(Internationalisation.getBundle(PolicyDescriptionStrings.defaultMessageBundleName(descriptor), callerClassName, l)));
    }

    /**
     * Builds the automation list input. It offers only the modes in allowedAutomations, preselects
     * currentValue and saves changes through configUpdater. Example: allowed {MANUAL, AUTOMATIC}
     * keeps both entries, allowed {AUTOMATIC} leaves only "Automatic", and an empty collection
     * leaves no entries.
     */
    static ListInput.Impl<Automation> autoInput(Collection<Automation> allowedAutomations, Automation currentValue,
            Input.ConfigUpdater<Automation> configUpdater)
    {
        // The filter runs over a fixed MANUAL-then-AUTOMATIC list, so the options keep that order
        // whatever order allowedAutomations iterates in.
        List<InputValue<Automation>> inputValues = ImmutableList.of(
                IV_MANUAL,
                InputValue.withValueAndDescription(Automation.AUTOMATIC, "Automatic"))
                .stream()
                .filter(Predicates.compose(Predicates.in(allowedAutomations), InputValue::getValue)).collect(toList());
        // Uses the same "automate" key and valueOf parser as the constant inputs, so stored values
        // are exactly the enum names.
        return ListInput.<Automation> builder("automate", Automation::valueOf)
                .values(inputValues)
                .withConfigUpdater(configUpdater)
                .currentValue(currentValue)
                .build();
    }

    /**
     * Collects the present value descriptions of the inputs, in argument order, into the parameter
     * array used to format bundle messages. Inputs without a description are dropped rather than
     * left as gaps, so later positions shift. Example: inputs describing to "5", nothing and "MB"
     * give ["5", "MB"], not three entries.
     */
    static String[] describeInputs(Input<?, ?>... inputs)
    {
        return io.vavr.collection.List.of(inputs).map(Input::describeValue).flatMap(Option::ofOptional)
                .toJavaArray(String[]::new);
    }

    /**
     * Tuple counterpart of describeInputs. Every tuple element is cast to Input, so a non-Input
     * element throws ClassCastException. A Tuple0 yields an empty array.
     */
    static String[] describeInputTuple(io.vavr.Tuple tuple)
    {
        return (String[]) tuple.toSeq().map(o -> Input.class.cast(o)).map(Input::describeValue)
                .flatMap(Option::ofOptional)
                .toJavaArray(String[]::new);
    }

    /**
     * Gets a policy from the supplier, applies config and returns its active descriptions. The
     * configuration must be applied before describePolicies so the descriptions reflect it.
     */
    public static <PC extends PolicyContext, C extends Compliance, PD extends PolicyDescription<C>> List<PD> policyDescriptionsForPolicy(
            MusicPolicyConfiguration config, Supplier<CachedDescriptionsMusicPolicy<PC, C, PD>> pSupp)
    {
        CachedDescriptionsMusicPolicy<PC, C, PD> p = pSupp.get();
        p.updateConfiguration(config);
        return p.describePolicies().activePolicies();
    }

    /**
     * Adapters that turn the value descriptions of inputs into one string, passing on only the
     * descriptions that are present.
     */
    public static class ValueDescribers
    {
        /**
         * One-input describer. An absent description is filtered out before stringArrayFunc runs,
         * so the array it receives has one element or none.
         */
        public static <I1 extends Input.Impl<?, ?>> Function<I1, String> defaultStringArray1(
                Function<String[], String> stringArrayFunc)
        {
            return i1 -> stringArrayFunc
                    .apply(Optionals.flattenedStream(i1.describeValue()).toArray(String[]::new));
        }

        /**
         * Two-input describer. Present descriptions keep input order: an absent first description
         * and "x" for the second give ["x"].
         */
        public static <I1 extends Input.Impl<?, ?>, I2 extends Input.Impl<?, ?>> MoreFunctions.Function2<I1, I2, String> defaultStringArray2(
                Function<String[], String> stringArrayFunc)
        {
            return (i1, i2) -> stringArrayFunc
                    .apply(Optionals.flattenedStream(i1.describeValue(), i2.describeValue()).toArray(String[]::new));
        }

        /**
         * Joins only the present values with delim. Example: [Optional.of("a"), empty,
         * Optional.of("b")] with ", " gives "a, b".
         */
        public static Function<List<Optional<String>>, String> joinPresentValueDescriber(String delim)
        {
            return l -> l.stream().filter(Optional::isPresent).map(Optional::get)
                    .collect(Collectors.joining(delim));
        }

    }

    /**
     * Wraps a vavr tuple of inputs so a tupled description can delete or update inputs without
     * knowing the arity. The one- and two-element wrappers return new wrappers around new tuples,
     * and the empty wrapper returns itself.
     */
    public static interface TupleWrapper<T extends Tuple>
    {
        public T tuple();

        public TupleWrapper<T> delete();

        public <IT> TupleWrapper<T> updateValueFromString(Input<IT, ?> input, String newValue);

        /**
         * Builds the per-element mapper for the wrappers' updateValueFromString. An element equal
         * to input is re-parsed from newValue, and any other element passes through. Matching uses
         * equals, so every equal element is updated, not just the first.
         */
        default public Function<? super Input, ? extends Input<? extends Object, ?>> updateIfEquals(
                Input<? extends Object, ?> input,
                String newValue)
        {
            return i1 -> {
                if (i1.equals(input))
                {
                    return i1.updateValueFromString(newValue);
                }
                else
                {
                    return i1;
                }
            };
        }

        /**
         * Exposes the tuple's elements as a Java list in tuple order. The cast is unchecked and
         * relies on every element being an Input, which the Input bounds on TupleWrapper1 and
         * TupleWrapper2 ensure.
         */
        default public List<? extends Input<? extends Object, ?>> getInputs()
        {
            Seq<? extends Input<? extends Object, ?>> seq = (Seq<? extends Input<? extends Object, ?>>) tuple().toSeq();
            return seq.asJava();
        }
    }

    /**
     * Shared state for the concrete descriptions: everything except the inputs and the factories
     * that read them. Subclasses supply getInputs, getStrings(Locale), the edit methods and
     * createAssessors.
     */
    public abstract static class AbstractImpl<C extends Compliance> implements PolicyDescription<C>
    {
        protected final PolicyDescriptor descriptor;
        protected final PolicyDescriptionContext context;
        /**
         * Automation choice shown to the user. createAssessors hands it to the remediation factory
         * so the chosen mode can select a strategy.
         */
        protected final ListInput.Impl<Automation> autoInput;
        /**
         * Passed unchanged to every executor that createAssessors produces.
         */
        protected final RemediatingResponseChooser<C> responseChooser;
        /**
         * Function from locale and compliance result to strings, copied from the builder. It
         * defaults to hardcoded strings.
         */
        protected final BiFunction<Locale, C, ComplianceStrings> compStrings;

        /**
         * Reads the shared builder fields and unwraps the builder's Optionals, so subclasses never
         * handle an absent automation input or chooser.
         */
        public AbstractImpl(Builder<C, ?> builder)
        {
            this.descriptor = builder.descriptor;
            this.context = builder.context;
            // A builder without automation gives MANUAL_ONLY_INPUT, so the description can still
            // show a one-option automation list.
            this.autoInput = builder.autoInput.orElse(MANUAL_ONLY_INPUT);
            // Falls back to RemediatingResponseChooser.none(), so createAssessors always has a
            // chooser to hand on.
            this.responseChooser = builder.responseChooser.orElse(RemediatingResponseChooser.none());
            this.compStrings = builder.compStrings;
        }

        @Override
        public PolicyDescriptionContext getContext()
        {
            return context;
        }

        @Override
        public PolicyDescriptor getDescriptor()
        {
            return descriptor;
        }

        /**
         * Builds a new recommender on every call instead of caching one. The chooser inside is the
         * same object each time.
         */
        @Override
        public ResponseRecommender getResponseRecommender()
        {
            return new ResponseChooserResponseRecommender<>(responseChooser);
        }

        /**
         * Executors come only from createAssessors. Subclasses override that method rather than
         * this one.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessorsAndRemediators()
        {
            return createAssessors();
        }

        /**
         * Default for descriptions without assessor factories, such as NoInputs subclasses that
         * don't override it: nothing to run.
         */
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return ImmutableList.of();
        }

        @Override
        public ListInput.Impl<Automation> getAutomationInput()
        {
            return autoInput;
        }

        @Override
        public ComplianceStrings getStrings(Locale l, C c)
        {
            return compStrings.apply(l, c);
        }

        /**
         * Equality looks only at descriptor and context. Two descriptions of one policy with
         * different input values or automation compare equal. The instanceof check accepts any
         * AbstractImpl, so different subclasses can be equal.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof AbstractImpl))
            {
                return false;
            }
            // Unchecked cast. The type argument is erased, and only the two untyped fields are
            // read.
            AbstractImpl<C> compare = (AbstractImpl<C>) obj;
            return new EqualsBuilder()
                    .append(descriptor, compare.descriptor)
                    .append(context, compare.context)
                    .isEquals();
        }

        /**
         * Built from the same two fields as equals, so equal descriptions hash alike.
         */
        @Override
        public int hashCode()
        {
            return new HashCodeBuilder()
                    .append(descriptor)
                    .append(context)
                    .toHashCode();
        }

        /**
         * Shows context and descriptor only. Input values and automation don't appear.
         */
        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .addValue(getContext())
                    .addValue(getDescriptor())
                    .toString();
        }
    }

    /**
     * Base for hand-written descriptions with no inputs. Its constructor accepts only a
     * NoInputBuilder, so its shared fields come from the start of a chain.
     */
    public static abstract class NoInputs<C extends Compliance> extends AbstractImpl<C>
    {
        public NoInputs(NoInputBuilder<C> builder)
        {
            super(builder);
        }

        /**
         * Always empty, whatever list the builder held.
         */
        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            return ImmutableList.of();
        }
    }

    /**
     * Forwards each PolicyDescription method to the wrapped instance, so subclasses can override
     * selected ones. The edit methods return the wrapped description's result directly, and that
     * result is not wrapped again.
     */
    public static class PolicyDescriptionWrapper<PD extends PolicyDescription<C>, C extends Compliance>
            implements PolicyDescription<C>
    {
        private final PD wrapped;

        public PolicyDescriptionWrapper(PD wrapped)
        {
            this.wrapped = wrapped;
        }

        /**
         * Gives access to the underlying description, for example to reach
         * PolicyDescription2.withInputs on a concrete type.
         */
        public PD getWrapped()
        {
            return wrapped;
        }

        @Override
        public PolicyDescriptionContext getContext()
        {
            return wrapped.getContext();
        }

        @Override
        public PolicyDescriptor getDescriptor()
        {
            return wrapped.getDescriptor();
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            return wrapped.getInputs();
        }

        @Override
        public <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return wrapped.updateValueFromString(input, newValue);
        }

        @Override
        public PolicyDescription<C> delete()
        {
            return wrapped.delete();
        }

        @Override
        public ListInput.Impl<Automation> getAutomationInput()
        {
            return wrapped.getAutomationInput();
        }

        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return wrapped.setAutomation(automation);
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return wrapped.getStrings(l);
        }

        @Override
        public ComplianceStrings getStrings(Locale l, C c)
        {
            return wrapped.getStrings(l, c);
        }

        @Override
        public ResponseRecommender getResponseRecommender()
        {
            return wrapped.getResponseRecommender();
        }

        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessorsAndRemediators()
        {
            return wrapped.createAssessorsAndRemediators();
        }
    }

    /**
     * Description with eight typed inputs. Values sit in final fields, and the three factories
     * compute strings, assessors and remediation from them on demand. A changed value therefore
     * takes effect only through the new instance an edit method returns.
     */
    public static class PolicyDescription8<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>, I5 extends Input<?, ?>, I6 extends Input<?, ?>, I7 extends Input<?, ?>, I8 extends Input<?, ?>>
            extends AbstractImpl<C>
    {
        /**
         * Receives the locale and all eight inputs, and is invoked on every getStrings call.
         */
        private final Function9<Locale, I1, I2, I3, I4, I5, I6, I7, I8, PolicyDescriptionStrings> stringsCreator;
        /**
         * Turns the current inputs into the assessors to run. createAssessors calls it once per
         * call.
         */
        private final Function8<I1, I2, I3, I4, I5, I6, I7, I8, List<? extends ComplianceAssessor<C>>> assessorCreator;
        /**
         * Receives the automation input before the inputs, so the strategy can depend on the
         * chosen mode as well as on the values.
         */
        private final Function9<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, I7, I8, ComplianceRemediationStrategy> remediatorCreator;
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;
        private final I7 input7;
        private final I8 input8;

        /**
         * Copies the builder's inputs and factories. Changing the builder's strings function after
         * build doesn't affect this description, because the reference was read here.
         */
        public PolicyDescription8(Builder8<C, I1, I2, I3, I4, I5, I6, I7, I8> builder)
        {
            super(builder);
            this.input1 = builder.input1;
            this.input2 = builder.input2;
            this.input3 = builder.input3;
            this.input4 = builder.input4;
            this.input5 = builder.input5;
            this.input6 = builder.input6;
            this.input7 = builder.input7;
            this.input8 = builder.input8;
            this.stringsCreator = builder.stringsCreator;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Order follows input1 to input8. ImmutableList.of throws NullPointerException for a
            // null element, so every input must be set.
            return ImmutableList.of(input1, input2, input3, input4, input5, input6, input7, input8);
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, input1, input2, input3, input4, input5, input6, input7, input8);
        }

        /**
         * Final, so subclasses can't change how a delete is rebuilt. Each input is replaced by its
         * delete() result. The casts back to I1..I8 are unchecked and assume delete returns an
         * input of the same type.
         */
        @Override
        public final PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    (I1) input1.delete(),
                    (I2) input2.delete(),
                    (I3) input3.delete(),
                    (I4) input4.delete(),
                    (I5) input5.delete(),
                    (I6) input6.delete(),
                    (I7) input7.delete(),
                    (I8) input8.delete());
        }

        /**
         * Compares the given input with each of the eight using equals and re-parses every match
         * from newValue, passing the rest through. With no match, the result is an equivalent
         * rebuilt description. Example: input3 with "10" rebuilds with
         * input3.updateValueFromString("10") and seven unchanged inputs.
         */
        @Override
        public final <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput,
                    (I1) (input1.equals(input) ? input1.updateValueFromString(newValue) : input1),
                    (I2) (input2.equals(input) ? input2.updateValueFromString(newValue) : input2),
                    (I3) (input3.equals(input) ? input3.updateValueFromString(newValue) : input3),
                    (I4) (input4.equals(input) ? input4.updateValueFromString(newValue) : input4),
                    (I5) (input5.equals(input) ? input5.updateValueFromString(newValue) : input5),
                    (I6) (input6.equals(input) ? input6.updateValueFromString(newValue) : input6),
                    (I7) (input7.equals(input) ? input7.updateValueFromString(newValue) : input7),
                    (I8) (input8.equals(input) ? input8.updateValueFromString(newValue) : input8));
        }

        /**
         * Only the automation input changes. AUTOMATIC is applied as the text "AUTOMATIC", and all
         * eight inputs are reused as they are.
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()),
                    input1,
                    input2,
                    input3,
                    input4,
                    input5,
                    input6,
                    input7,
                    input8);
        }

        /**
         * Rebuilds through the public builder chain, so the new instance is wired like a freshly
         * built one. Order matters. Each addInput resets assessors and remediation to no-ops.
         * executeWithAssessors restores the assessor factory and chooser. allowAutomation installs
         * the automation input and a remediation factory bound to the new i1..i8.
         * withComplianceStrings comes last because every new builder starts with hardcoded
         * compliance strings.
         */
        private PolicyDescription<C> recreate(ListInput.Impl<Automation> autoInput,
                I1 i1, I2 i2, I3 i3, I4 i4, I5 i5, I6 i6, I7 i7, I8 i8)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInput(i1)
                    .addInput(i2)
                    .addInput(i3)
                    .addInput(i4)
                    .addInput(i5)
                    .addInput(i6)
                    .addInput(i7)
                    .addInput(i8)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, i1, i2, i3, i4, i5, i6, i7, i8))
                    .withPolicyDescriptionStringsFromInputs(stringsCreator)
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * Builds one executor per assessor. The remediation factory is called once per assessor
         * with the current automation input and inputs, and all executors share the response
         * chooser. An empty assessor list gives an empty result.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(input1, input2, input3, input4, input5, input6, input7, input8)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, input1, input2, input3, input4, input5, input6, input7, input8),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Seven-input description. Its fields, rebuild rules and factory calls match the eight-input
     * class, one input fewer.
     */
    public static class PolicyDescription7<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>, I5 extends Input<?, ?>, I6 extends Input<?, ?>, I7 extends Input<?, ?>>
            extends AbstractImpl<C>
    {
        private final Function8<Locale, I1, I2, I3, I4, I5, I6, I7, PolicyDescriptionStrings> stringsCreator;
        private final Function7<I1, I2, I3, I4, I5, I6, I7, List<? extends ComplianceAssessor<C>>> assessorCreator;
        /**
         * Receives the automation input plus the seven inputs and returns the strategy handed to
         * each executor.
         */
        private final Function8<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, I7, ComplianceRemediationStrategy> remediatorCreator;
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;
        private final I7 input7;

        /**
         * Copies the builder's factories and inputs by reference. Later changes to that builder's
         * strings function leave this instance untouched.
         */
        public PolicyDescription7(Builder7<C, I1, I2, I3, I4, I5, I6, I7> builder)
        {
            super(builder);
            this.input1 = builder.input1;
            this.input2 = builder.input2;
            this.input3 = builder.input3;
            this.input4 = builder.input4;
            this.input5 = builder.input5;
            this.input6 = builder.input6;
            this.input7 = builder.input7;
            this.stringsCreator = builder.stringsCreator;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Seven elements in input order. A null input makes ImmutableList.of throw
            // NullPointerException.
            return ImmutableList.of(input1, input2, input3, input4, input5, input6, input7);
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, input1, input2, input3, input4, input5, input6, input7);
        }

        /**
         * Rebuilds with each input's delete() result, keeping the current automation input. The
         * casts back to I1..I7 are unchecked.
         */
        @Override
        public final PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    (I1) input1.delete(),
                    (I2) input2.delete(),
                    (I3) input3.delete(),
                    (I4) input4.delete(),
                    (I5) input5.delete(),
                    (I6) input6.delete(),
                    (I7) input7.delete());
        }

        /**
         * Every input equal to the given one is re-parsed from newValue, and the others are
         * reused. Example: passing input7 with "on" changes only the seventh. A foreign input
         * changes nothing but still yields a new instance.
         */
        @Override
        public final <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput,
                    (I1) (input1.equals(input) ? input1.updateValueFromString(newValue) : input1),
                    (I2) (input2.equals(input) ? input2.updateValueFromString(newValue) : input2),
                    (I3) (input3.equals(input) ? input3.updateValueFromString(newValue) : input3),
                    (I4) (input4.equals(input) ? input4.updateValueFromString(newValue) : input4),
                    (I5) (input5.equals(input) ? input5.updateValueFromString(newValue) : input5),
                    (I6) (input6.equals(input) ? input6.updateValueFromString(newValue) : input6),
                    (I7) (input7.equals(input) ? input7.updateValueFromString(newValue) : input7));
        }

        /**
         * Applies automation.name() to the automation input and keeps all seven inputs.
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()),
                    input1,
                    input2,
                    input3,
                    input4,
                    input5,
                    input6,
                    input7);
        }

        /**
         * Same builder order as the eight-input recreate: inputs, then assessors and chooser, then
         * automation with a remediation factory bound to the new i1..i7, then strings, with
         * compliance strings last so they aren't reset.
         */
        private PolicyDescription<C> recreate(ListInput.Impl<Automation> autoInput, I1 i1, I2 i2, I3 i3, I4 i4, I5 i5,
                I6 i6, I7 i7)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInput(i1)
                    .addInput(i2)
                    .addInput(i3)
                    .addInput(i4)
                    .addInput(i5)
                    .addInput(i6)
                    .addInput(i7)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, i1, i2, i3, i4, i5, i6, i7))
                    .withPolicyDescriptionStringsFromInputs(stringsCreator)
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * The remediation factory runs once per assessor, so N assessors produce N strategy calls
         * and N executors sharing one chooser.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(input1, input2, input3, input4, input5, input6, input7)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, input1, input2, input3, input4, input5, input6, input7),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Six-input description, built by Builder6. Edits rebuild it through the builder chain instead
     * of changing fields.
     */
    public static class PolicyDescription6<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>, I5 extends Input<?, ?>, I6 extends Input<?, ?>>
            extends AbstractImpl<C>
    {
        private final Function7<Locale, I1, I2, I3, I4, I5, I6, PolicyDescriptionStrings> stringsCreator;
        private final Function6<I1, I2, I3, I4, I5, I6, List<? extends ComplianceAssessor<C>>> assessorCreator;
        /**
         * The remediation factory takes the automation input first and the six inputs after it.
         */
        private final Function7<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, ComplianceRemediationStrategy> remediatorCreator;
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;

        /**
         * Reads all six inputs and three factories from the builder. The super call has already
         * unwrapped automation and chooser defaults.
         */
        public PolicyDescription6(Builder6<C, I1, I2, I3, I4, I5, I6> builder)
        {
            super(builder);
            this.input1 = builder.input1;
            this.input2 = builder.input2;
            this.input3 = builder.input3;
            this.input4 = builder.input4;
            this.input5 = builder.input5;
            this.input6 = builder.input6;
            this.stringsCreator = builder.stringsCreator;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Returns the six inputs in order. Null inputs aren't allowed by ImmutableList.of.
            return ImmutableList.of(input1, input2, input3, input4, input5, input6);
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, input1, input2, input3, input4, input5, input6);
        }

        /**
         * Replaces each of the six inputs with its delete() result through an unchecked cast, then
         * rebuilds.
         */
        @Override
        public final PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    (I1) input1.delete(),
                    (I2) input2.delete(),
                    (I3) input3.delete(),
                    (I4) input4.delete(),
                    (I5) input5.delete(),
                    (I6) input6.delete());
        }

        /**
         * Re-parses whichever of the six inputs equal the given one. If input2 and input5 were
         * equal to each other and to the argument, both would change.
         */
        @Override
        public final <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput,
                    (I1) (input1.equals(input) ? input1.updateValueFromString(newValue) : input1),
                    (I2) (input2.equals(input) ? input2.updateValueFromString(newValue) : input2),
                    (I3) (input3.equals(input) ? input3.updateValueFromString(newValue) : input3),
                    (I4) (input4.equals(input) ? input4.updateValueFromString(newValue) : input4),
                    (I5) (input5.equals(input) ? input5.updateValueFromString(newValue) : input5),
                    (I6) (input6.equals(input) ? input6.updateValueFromString(newValue) : input6));
        }

        /**
         * Only the automation value changes. The six inputs are passed on as they are.
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()),
                    input1,
                    input2,
                    input3,
                    input4,
                    input5,
                    input6);
        }

        /**
         * The addInput steps reset assessors and remediation, so executeWithAssessors and
         * allowAutomation must follow them. The remediation lambda captures the new i1..i6.
         */
        private PolicyDescription<C> recreate(ListInput.Impl<Automation> autoInput, I1 i1, I2 i2, I3 i3, I4 i4, I5 i5,
                I6 i6)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInput(i1)
                    .addInput(i2)
                    .addInput(i3)
                    .addInput(i4)
                    .addInput(i5)
                    .addInput(i6)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, i1, i2, i3, i4, i5, i6))
                    .withPolicyDescriptionStringsFromInputs(stringsCreator)
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * Pairs each assessor from the current inputs with its own remediation factory result and
         * the shared chooser.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(input1, input2, input3, input4, input5, input6)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, input1, input2, input3, input4, input5, input6),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Five-input description produced by Builder5. Values are fixed per instance, and edits return
     * new instances.
     */
    public static class PolicyDescription5<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>, I5 extends Input<?, ?>>
            extends AbstractImpl<C>
    {
        private final Function6<Locale, I1, I2, I3, I4, I5, PolicyDescriptionStrings> stringsCreator;
        private final Function5<I1, I2, I3, I4, I5, List<? extends ComplianceAssessor<C>>> assessorCreator;
        /**
         * Receives the automation input and the five inputs. createAssessors calls it once per
         * assessor.
         */
        private final Function6<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, ComplianceRemediationStrategy> remediatorCreator;
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;

        /**
         * Copies inputs and factories from the builder after the shared fields are set by
         * AbstractImpl.
         */
        public PolicyDescription5(Builder5<C, I1, I2, I3, I4, I5> builder)
        {
            super(builder);
            this.input1 = builder.input1;
            this.input2 = builder.input2;
            this.input3 = builder.input3;
            this.input4 = builder.input4;
            this.input5 = builder.input5;
            this.stringsCreator = builder.stringsCreator;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Five inputs in order. ImmutableList.of rejects nulls.
            return ImmutableList.of(input1, input2, input3, input4, input5);
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, input1, input2, input3, input4, input5);
        }

        /**
         * Deletion is per input: each of the five is replaced by what its delete() returns.
         */
        @Override
        public final PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    (I1) input1.delete(),
                    (I2) input2.delete(),
                    (I3) input3.delete(),
                    (I4) input4.delete(),
                    (I5) input5.delete());
        }

        /**
         * Matches by equals against all five. Example: passing input1 with "3" rebuilds with
         * input1.updateValueFromString("3") and input2..input5 unchanged.
         */
        @Override
        public final <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput,
                    (I1) (input1.equals(input) ? input1.updateValueFromString(newValue) : input1),
                    (I2) (input2.equals(input) ? input2.updateValueFromString(newValue) : input2),
                    (I3) (input3.equals(input) ? input3.updateValueFromString(newValue) : input3),
                    (I4) (input4.equals(input) ? input4.updateValueFromString(newValue) : input4),
                    (I5) (input5.equals(input) ? input5.updateValueFromString(newValue) : input5));
        }

        /**
         * Keeps the five inputs and re-parses only the automation input from the enum name.
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()),
                    input1,
                    input2,
                    input3,
                    input4,
                    input5);
        }

        /**
         * Runs the standard chain. The compliance strings are re-applied last, because
         * executeWithAssessors and allowAutomation each create a builder with default compliance
         * strings.
         */
        private PolicyDescription<C> recreate(ListInput.Impl<Automation> autoInput, I1 i1, I2 i2, I3 i3, I4 i4, I5 i5)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInput(i1)
                    .addInput(i2)
                    .addInput(i3)
                    .addInput(i4)
                    .addInput(i5)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, i1, i2, i3, i4, i5))
                    .withPolicyDescriptionStringsFromInputs(stringsCreator)
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * One executor per assessor. Strategies come from the current automation input and the
         * five inputs.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(input1, input2, input3, input4, input5)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, input1, input2, input3, input4, input5),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Four-input description produced by Builder4. Strings, assessors and remediation are
     * recomputed from the current inputs whenever requested.
     */
    public static class PolicyDescription4<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>>
            extends AbstractImpl<C>
    {
        private final Function5<Locale, I1, I2, I3, I4, PolicyDescriptionStrings> stringsCreator;
        private final Function4<I1, I2, I3, I4, List<? extends ComplianceAssessor<C>>> assessorCreator;
        /**
         * Takes the automation input plus the four inputs and returns a strategy.
         */
        private final Function5<ListInput.Impl<Automation>, I1, I2, I3, I4, ComplianceRemediationStrategy> remediatorCreator;
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;

        /**
         * Takes inputs and factories from the builder. Automation and chooser defaults were
         * applied by the super constructor.
         */
        public PolicyDescription4(Builder4<C, I1, I2, I3, I4> builder)
        {
            super(builder);
            this.input1 = builder.input1;
            this.input2 = builder.input2;
            this.input3 = builder.input3;
            this.input4 = builder.input4;
            this.stringsCreator = builder.stringsCreator;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Four inputs in declared order. ImmutableList.of throws on null.
            return ImmutableList.of(input1, input2, input3, input4);
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, input1, input2, input3, input4);
        }

        /**
         * Builds a replacement from each input's delete() result, using unchecked casts back to
         * I1..I4.
         */
        @Override
        public final PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    (I1) input1.delete(),
                    (I2) input2.delete(),
                    (I3) input3.delete(),
                    (I4) input4.delete());
        }

        /**
         * Each of the four inputs equal to the argument is re-parsed from newValue, and the others
         * are reused unchanged.
         */
        @Override
        public final <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput,
                    (I1) (input1.equals(input) ? input1.updateValueFromString(newValue) : input1),
                    (I2) (input2.equals(input) ? input2.updateValueFromString(newValue) : input2),
                    (I3) (input3.equals(input) ? input3.updateValueFromString(newValue) : input3),
                    (I4) (input4.equals(input) ? input4.updateValueFromString(newValue) : input4));
        }

        /**
         * Changes only the automation input, via the enum's name.
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()),
                    input1,
                    input2,
                    input3,
                    input4);
        }

        /**
         * The inputs come first because each addInput replaces assessors and remediation with
         * no-ops. allowAutomation then binds remediation to the new i1..i4.
         */
        private PolicyDescription<C> recreate(ListInput.Impl<Automation> autoInput, I1 i1, I2 i2, I3 i3, I4 i4)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInput(i1)
                    .addInput(i2)
                    .addInput(i3)
                    .addInput(i4)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, i1, i2, i3, i4))
                    .withPolicyDescriptionStringsFromInputs(stringsCreator)
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * Each assessor becomes one executor with a strategy computed for it and the shared
         * chooser.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(input1, input2, input3, input4)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, input1, input2, input3, input4),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Three-input description produced by Builder3. Its rebuild sets strings with Builder3's
     * withStringsFromInputs, which stores the function the same way the other arities' setters do.
     */
    public static class PolicyDescription3<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>>
            extends AbstractImpl<C>
    {
        private final Function4<Locale, I1, I2, I3, PolicyDescriptionStrings> stringsCreator;
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final Function3<I1, I2, I3, List<? extends ComplianceAssessor<C>>> assessorCreator;
        /**
         * Remediation factory over the automation input and the three inputs.
         */
        private final Function4<ListInput.Impl<Automation>, I1, I2, I3, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Copies the three inputs and factories. The field order differs from the builder's, but
         * each is simply assigned.
         */
        public PolicyDescription3(Builder3<C, I1, I2, I3> builder)
        {
            super(builder);
            this.input1 = builder.input1;
            this.input2 = builder.input2;
            this.input3 = builder.input3;
            this.stringsCreator = builder.stringsCreator;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Three inputs in order. ImmutableList.of rejects nulls.
            return ImmutableList.of(input1, input2, input3);
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, input1, input2, input3);
        }

        /**
         * Rebuilds with input1..input3 replaced by their delete() results through unchecked casts.
         */
        @Override
        public final PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    (I1) input1.delete(),
                    (I2) input2.delete(),
                    (I3) input3.delete());
        }

        /**
         * Example: passing input2 with "7" rebuilds with input2 re-parsed from "7" and input1 and
         * input3 as they were. An input not held here changes nothing.
         */
        @Override
        public final <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput,
                    (I1) (input1.equals(input) ? input1.updateValueFromString(newValue) : input1),
                    (I2) (input2.equals(input) ? input2.updateValueFromString(newValue) : input2),
                    (I3) (input3.equals(input) ? input3.updateValueFromString(newValue) : input3));
        }

        /**
         * Only the automation input is updated, parsed from automation.name().
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()),
                    input1,
                    input2,
                    input3);
        }

        /**
         * withStringsFromInputs is Builder3's name for the same strings setter. The remediation
         * lambda captures the new i1..i3, and compliance strings are re-applied after the builders
         * that reset them.
         */
        private PolicyDescription<C> recreate(ListInput.Impl<Automation> autoInput, I1 i1, I2 i2, I3 i3)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInput(i1)
                    .addInput(i2)
                    .addInput(i3)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, i1, i2, i3))
                    .withStringsFromInputs(stringsCreator)
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * Creates one executor per assessor, each with a fresh call to the remediation factory.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(input1, input2, input3)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, input1, input2, input3),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Two-input description produced by Builder2. It adds withInputs for typed access to both
     * inputs.
     */
    public static class PolicyDescription2<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>>
            extends PolicyDescription.AbstractImpl<C>
    {
        private final Function3<Locale, I1, I2, PolicyDescriptionStrings> stringsCreator;
        private final I1 input1;
        private final I2 input2;
        private final Function2<I1, I2, List<? extends ComplianceAssessor<C>>> assessorCreator;
        /**
         * Takes the automation input and both inputs. When built through Builder2's three-argument
         * executeWithAssessors, the automation input is ignored.
         */
        private final Function3<ListInput.Impl<Automation>, I1, I2, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Copies both inputs and the three factories from the builder.
         */
        public PolicyDescription2(Builder2<C, I1, I2> builder)
        {
            super(builder);
            this.input1 = builder.input1;
            this.input2 = builder.input2;
            this.stringsCreator = builder.stringsCreator;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Both inputs in order. A null input makes ImmutableList.of throw.
            return ImmutableList.of(input1, input2);
        }

        /**
         * Runs func on the current inputs and returns its result, so callers can read both typed
         * values without casts.
         */
        public <R> R withInputs(Function2<I1, I2, R> func)
        {
            return func.apply(input1, input2);
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, input1, input2);
        }

        /**
         * Replaces both inputs with their delete() results and rebuilds.
         */
        @Override
        public final PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    (I1) input1.delete(),
                    (I2) input2.delete());
        }

        /**
         * Re-parses input1, input2 or both, depending on which equals the argument. Example:
         * passing input2 with "x" rebuilds with input2 updated.
         */
        @Override
        public final <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput,
                    (I1) (input1.equals(input) ? input1.updateValueFromString(newValue) : input1),
                    (I2) (input2.equals(input) ? input2.updateValueFromString(newValue) : input2));
        }

        /**
         * Reuses both inputs and re-parses only the automation input.
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()),
                    input1,
                    input2);
        }

        /**
         * The chain builder(...).addInput.addInput ends at Builder2, so build returns a
         * PolicyDescription2 and the narrower return type needs no cast.
         */
        private PolicyDescription2<C, I1, I2> recreate(ListInput.Impl<Automation> autoInput, I1 i1, I2 i2)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInput(i1)
                    .addInput(i2)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, i1, i2))
                    .withPolicyDescriptionStringsFromInputs(stringsCreator)
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * One executor per assessor from the current pair of inputs, each with its own strategy
         * call and the shared chooser.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(input1, input2)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, input1, input2),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Single-input description produced by Builder1. Its assessor factory is a plain
     * java.util.function.Function.
     */
    public static class PolicyDescription1<C extends Compliance, I1 extends Input<?, ?>> extends AbstractImpl<C>
    {
        private final Function2<Locale, I1, PolicyDescriptionStrings> stringsCreator;
        private final I1 input1;
        private final Function<I1, List<? extends ComplianceAssessor<C>>> assessorCreator;
        /**
         * Receives the automation input and the single input.
         */
        private final Function2<ListInput.Impl<Automation>, I1, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Copies factories and the input from the builder after AbstractImpl has applied the
         * defaults.
         */
        public PolicyDescription1(Builder1<C, I1> builder)
        {
            super(builder);
            this.stringsCreator = builder.stringsCreator;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
            this.input1 = builder.input1;
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, input1);
        }

        /**
         * Rebuilds with input1's delete() result through an unchecked cast.
         */
        @Override
        public final PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    (I1) input1.delete());
        }

        /**
         * If input equals input1 it is re-parsed from newValue. Otherwise the result is a rebuilt
         * copy with the same input.
         */
        @Override
        public final <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput,
                    (I1) (input1.equals(input) ? input1.updateValueFromString(newValue) : input1));
        }

        /**
         * Re-parses the automation input from the enum name and keeps input1.
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()),
                    input1);
        }

        /**
         * NoInputBuilder.addInput yields a Builder1, so build returns a PolicyDescription1.
         * allowAutomation comes after addInput because addInput starts without an automation
         * input.
         */
        private PolicyDescription1<C, I1> recreate(ListInput.Impl<Automation> autoInput, I1 i1)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInput(i1)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, i1))
                    .withPolicyDescriptionStringsFromInputs(stringsCreator)
                    .withComplianceStrings(compStrings)
                    .build();
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // One-element list. ImmutableList.of throws if input1 is null.
            return ImmutableList.of(input1);
        }

        /**
         * Calls the remediation factory once per assessor, giving one executor each with the
         * shared chooser.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(input1)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, input1),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Builder for eight inputs. It has no addInput, so eight is the largest typed arity a chain
     * can reach.
     */
    public static class Builder8<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>, I5 extends Input<?, ?>, I6 extends Input<?, ?>, I7 extends Input<?, ?>, I8 extends Input<?, ?>>
            extends Builder<C, Builder8<C, I1, I2, I3, I4, I5, I6, I7, I8>>
    {
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;
        private final I7 input7;
        private final I8 input8;
        /**
         * Protected and not final, unlike the other factories, because
         * withPolicyDescriptionStringsFromInputs sets it on this builder in place.
         */
        protected Function9<Locale, I1, I2, I3, I4, I5, I6, I7, I8, PolicyDescriptionStrings> stringsCreator;
        private final Function8<I1, I2, I3, I4, I5, I6, I7, I8, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function9<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, I7, I8, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Arguments in the order shared by all typed builders: descriptor, context, assessor
         * factory, automation input, remediation factory, chooser, strings function, then the
         * inputs.
         */
        public Builder8(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function8<I1, I2, I3, I4, I5, I6, I7, I8, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function9<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, I7, I8, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function9<Locale, I1, I2, I3, I4, I5, I6, I7, I8, PolicyDescriptionStrings> stringsCreator,
                I1 input1, I2 input2, I3 input3, I4 input4, I5 input5, I6 input6, I7 input7, I8 input8)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
            this.input5 = input5;
            this.input6 = input6;
            this.input7 = input7;
            this.input8 = input8;
        }

        /**
         * Mutates and returns this builder. The function is copied into builders later created by
         * executeWithAssessors or allowAutomation, and into the description at build.
         */
        public Builder8<C, I1, I2, I3, I4, I5, I6, I7, I8> withPolicyDescriptionStringsFromInputs(
                Function9<Locale, I1, I2, I3, I4, I5, I6, I7, I8, PolicyDescriptionStrings> stringCreator)
        {
            this.stringsCreator = stringCreator;
            return this;
        }

        /**
         * Returns a new builder whose compliance type becomes E, carrying over automation input,
         * strings and inputs. The chooser is wrapped with Optional.of, so null throws
         * NullPointerException. The new builder goes back to hardcoded compliance strings.
         */
        public <E extends Compliance> Builder8<E, I1, I2, I3, I4, I5, I6, I7, I8> executeWithAssessors(
                Function8<I1, I2, I3, I4, I5, I6, I7, I8, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function9<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, I7, I8, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder8<>(descriptor, context,
                    assessorCreator, autoInput, remediatorCreator, Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2, input3, input4, input5, input6, input7, input8);
        }

        /**
         * Like the three-factory version, but remediation is reset to none. A later
         * allowAutomation can install one.
         */
        public <E extends Compliance> Builder8<E, I1, I2, I3, I4, I5, I6, I7, I8> executeWithAssessors(
                Function8<I1, I2, I3, I4, I5, I6, I7, I8, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder8<>(descriptor, context,
                    assessorCreator, autoInput, (iAuto, i1, i2, i3, i4, i5, i6, i7, i8) -> ComplianceRemediationStrategy.noRemediation(),
                    Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2, input3, input4, input5, input6, input7, input8);
        }

        /**
         * Installs a remediation factory that sees only the automation input and ignores the eight
         * input arguments. Callers who need inputs capture them in remediatorCreator, as recreate
         * does.
         */
        @Override
        public Builder8<C, I1, I2, I3, I4, I5, I6, I7, I8> allowAutomation(
                ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new Builder8<>(descriptor, context,
                    assessorCreator,
                    Optional.of(autoInput),
                    (iAuto, i1, i2, i3, i4, i5, i6, i7, i8) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    input1, input2, input3, input4, input5, input6, input7, input8);
        }

        /**
         * Hands this builder to the description constructor, which copies what it needs.
         */
        @Override
        public PolicyDescription8<C, I1, I2, I3, I4, I5, I6, I7, I8> build()
        {
            return new PolicyDescription8<>(this);
        }
    }

    /**
     * Builder for seven inputs. addInput moves on to Builder8, and the other methods return new
     * Builder7 instances except the in-place strings setter.
     */
    public static class Builder7<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>, I5 extends Input<?, ?>, I6 extends Input<?, ?>, I7 extends Input<?, ?>>
            extends Builder<C, Builder7<C, I1, I2, I3, I4, I5, I6, I7>>
    {
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;
        private final I7 input7;
        /**
         * Mutable so withPolicyDescriptionStringsFromInputs can set it without creating a builder.
         */
        protected Function8<Locale, I1, I2, I3, I4, I5, I6, I7, PolicyDescriptionStrings> stringsCreator;
        private final Function7<I1, I2, I3, I4, I5, I6, I7, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function8<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, I7, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Stores the factories and the seven inputs after the shared fields.
         */
        public Builder7(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function7<I1, I2, I3, I4, I5, I6, I7, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function8<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, I7, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function8<Locale, I1, I2, I3, I4, I5, I6, I7, PolicyDescriptionStrings> stringsCreator,
                I1 input1, I2 input2, I3 input3, I4 input4, I5 input5, I6 input6, I7 input7)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
            this.input5 = input5;
            this.input6 = input6;
            this.input7 = input7;
        }

        /**
         * Moves to Builder8. Automation input and chooser carry over, but assessors and
         * remediation reset to no-ops, and strings revert to describeInputs over all eight inputs.
         * Custom strings and executeWithAssessors therefore belong after the last addInput.
         */
        public <I8 extends Input<?, ?>> Builder8<C, I1, I2, I3, I4, I5, I6, I7, I8> addInput(
                I8 input8)
        {
            return new Builder8<>(descriptor, context,
                    (i1, i2, i3, i4, i5, i6, i7, i8) -> ImmutableList.of(), autoInput,
                    (iAuto, i1, i2, i3, i4, i5, i6, i7, i8) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    (l, i1, i2, i3, i4, i5, i6, i7, i8) -> getPolicyDescriptionStringsForBundle(l,
                            describeInputs(i1, i2, i3, i4, i5, i6, i7, i8)),
                    input1, input2, input3, input4, input5, input6, input7, input8);
        }

        /**
         * Sets the strings function on this builder in place and returns it.
         */
        public Builder7<C, I1, I2, I3, I4, I5, I6, I7> withPolicyDescriptionStringsFromInputs(
                Function8<Locale, I1, I2, I3, I4, I5, I6, I7, PolicyDescriptionStrings> stringCreator)
        {
            this.stringsCreator = stringCreator;
            return this;
        }

        /**
         * New builder with compliance type E and the given assessor and remediation factories. The
         * chooser is wrapped with Optional.of, and compliance strings revert to the default.
         */
        public <E extends Compliance> Builder7<E, I1, I2, I3, I4, I5, I6, I7> executeWithAssessors(
                Function7<I1, I2, I3, I4, I5, I6, I7, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function8<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, I7, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder7<>(descriptor, context, assessorCreator, autoInput,
                    remediatorCreator, Optional.of(responseChooser), stringsCreator,
                    input1, input2, input3, input4, input5, input6, input7);
        }

        /**
         * New builder with the given assessors and chooser and no remediation.
         */
        public <E extends Compliance> Builder7<E, I1, I2, I3, I4, I5, I6, I7> executeWithAssessors(
                Function7<I1, I2, I3, I4, I5, I6, I7, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder7<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1, i2, i3, i4, i5, i6, i7) -> ComplianceRemediationStrategy.noRemediation(), Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2, input3, input4, input5, input6, input7);
        }

        /**
         * Wraps remediatorCreator so it receives only the automation input. The seven input
         * arguments are dropped.
         */
        @Override
        public Builder7<C, I1, I2, I3, I4, I5, I6, I7> allowAutomation(
                ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new Builder7<>(descriptor, context, assessorCreator,
                    Optional.of(autoInput),
                    (iAuto, i1, i2, i3, i4, i5, i6, i7) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    input1, input2, input3, input4, input5, input6, input7);
        }

        /**
         * Produces a PolicyDescription7 from this builder's current state.
         */
        @Override
        public PolicyDescription7<C, I1, I2, I3, I4, I5, I6, I7> build()
        {
            return new PolicyDescription7<>(this);
        }
    }

    /**
     * Builder for six inputs. It holds inputs and factories until build and steps to Builder7 on
     * addInput.
     */
    public static class Builder6<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>, I5 extends Input<?, ?>, I6 extends Input<?, ?>>
            extends Builder<C, Builder6<C, I1, I2, I3, I4, I5, I6>>
    {
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;
        /**
         * Protected and reassignable, for the in-place strings setter.
         */
        protected Function7<Locale, I1, I2, I3, I4, I5, I6, PolicyDescriptionStrings> stringsCreator;
        private final Function6<I1, I2, I3, I4, I5, I6, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function7<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Assigns factories and the six inputs after the shared fields.
         */
        public Builder6(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function6<I1, I2, I3, I4, I5, I6, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function7<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function7<Locale, I1, I2, I3, I4, I5, I6, PolicyDescriptionStrings> stringsCreator,
                I1 input1, I2 input2, I3 input3, I4 input4, I5 input5, I6 input6)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
            this.input5 = input5;
            this.input6 = input6;
        }

        /**
         * Steps to Builder7 with no-op assessors and remediation, keeping automation input and
         * chooser. Default strings use describeInputs over the seven inputs, so an input without a
         * description shifts later bundle parameters left.
         */
        public <I7 extends Input<?, ?>> Builder7<C, I1, I2, I3, I4, I5, I6, I7> addInput(
                I7 input7)
        {
            return new Builder7<>(descriptor, context,
                    (i1, i2, i3, i4, i5, i6, i7) -> ImmutableList.of(), autoInput,
                    (iAuto, i1, i2, i3, i4, i5, i6, i7) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    (l, i1, i2, i3, i4, i5, i6, i7) -> getPolicyDescriptionStringsForBundle(l,
                            describeInputs(i1, i2, i3, i4, i5, i6, i7)),
                    input1, input2, input3, input4, input5, input6, input7);
        }

        /**
         * Replaces the strings function in place and returns this builder.
         */
        public Builder6<C, I1, I2, I3, I4, I5, I6> withPolicyDescriptionStringsFromInputs(
                Function7<Locale, I1, I2, I3, I4, I5, I6, PolicyDescriptionStrings> stringCreator)
        {
            this.stringsCreator = stringCreator;
            return this;
        }

        /**
         * New builder for compliance type E with all three factories. Compliance strings in the
         * result are the hardcoded default again.
         */
        public <E extends Compliance> Builder6<E, I1, I2, I3, I4, I5, I6> executeWithAssessors(
                Function6<I1, I2, I3, I4, I5, I6, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function7<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, I6, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder6<>(descriptor, context, assessorCreator, autoInput,
                    remediatorCreator, Optional.of(responseChooser), stringsCreator,
                    input1, input2, input3, input4, input5, input6);
        }

        /**
         * Variant with remediation reset to no remediation.
         */
        public <E extends Compliance> Builder6<E, I1, I2, I3, I4, I5, I6> executeWithAssessors(
                Function6<I1, I2, I3, I4, I5, I6, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder6<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1, i2, i3, i4, i5, i6) -> ComplianceRemediationStrategy.noRemediation(), Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2, input3, input4, input5, input6);
        }

        /**
         * The remediation factory keeps only the automation input and drops the six input
         * arguments.
         */
        @Override
        public Builder6<C, I1, I2, I3, I4, I5, I6> allowAutomation(
                ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new Builder6<>(descriptor, context, assessorCreator, Optional.of(autoInput),
                    (iAuto, i1, i2, i3, i4, i5, i6) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    input1, input2, input3, input4, input5, input6);
        }

        /**
         * Builds a PolicyDescription6 from this builder's fields.
         */
        @Override
        public PolicyDescription6<C, I1, I2, I3, I4, I5, I6> build()
        {
            return new PolicyDescription6<>(this);
        }
    }

    /**
     * Builder for five inputs. addInput returns a Builder6, and the factories apply to exactly
     * five inputs.
     */
    public static class Builder5<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>, I5 extends Input<?, ?>>
            extends Builder<C, Builder5<C, I1, I2, I3, I4, I5>>
    {
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        /**
         * Reassignable so the strings setter can change it without a copy.
         */
        protected Function6<Locale, I1, I2, I3, I4, I5, PolicyDescriptionStrings> stringsCreator;
        private final Function5<I1, I2, I3, I4, I5, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function6<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Stores factories and the five inputs after the shared fields.
         */
        public Builder5(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function5<I1, I2, I3, I4, I5, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function6<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function6<Locale, I1, I2, I3, I4, I5, PolicyDescriptionStrings> stringsCreator,
                I1 input1, I2 input2, I3 input3, I4 input4, I5 input5)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
            this.input5 = input5;
        }

        /**
         * Moves to Builder6 and resets assessors and remediation to no-ops. Default strings use
         * the present descriptions of all six inputs as bundle parameters.
         */
        public <I6 extends Input<?, ?>> Builder6<C, I1, I2, I3, I4, I5, I6> addInput(
                I6 input6)
        {
            return new Builder6<>(descriptor, context,
                    (i1, i2, i3, i4, i5, i6) -> ImmutableList.of(), autoInput,
                    (iAuto, i1, i2, i3, i4, i5, i6) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    (l, i1, i2, i3, i4, i5, i6) -> getPolicyDescriptionStringsForBundle(l,
                            describeInputs(i1, i2, i3, i4, i5, i6)),
                    input1, input2, input3, input4, input5, input6);
        }

        /**
         * In-place strings setter. Builders created later copy the new function.
         */
        public Builder5<C, I1, I2, I3, I4, I5> withPolicyDescriptionStringsFromInputs(
                Function6<Locale, I1, I2, I3, I4, I5, PolicyDescriptionStrings> stringCreator)
        {
            this.stringsCreator = stringCreator;
            return this;
        }

        /**
         * Switches the compliance type to E with the given factories. The chooser is required
         * non-null by Optional.of.
         */
        public <E extends Compliance> Builder5<E, I1, I2, I3, I4, I5> executeWithAssessors(
                Function5<I1, I2, I3, I4, I5, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function6<ListInput.Impl<Automation>, I1, I2, I3, I4, I5, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder5<>(descriptor, context, assessorCreator, autoInput,
                    remediatorCreator, Optional.of(responseChooser), stringsCreator,
                    input1, input2, input3, input4, input5);
        }

        /**
         * Same without remediation. allowAutomation can add one afterwards.
         */
        public <E extends Compliance> Builder5<E, I1, I2, I3, I4, I5> executeWithAssessors(
                Function5<I1, I2, I3, I4, I5, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder5<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1, i2, i3, i4, i5) -> ComplianceRemediationStrategy.noRemediation(), Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2, input3, input4, input5);
        }

        /**
         * New builder whose remediation factory sees only the automation input.
         */
        @Override
        public Builder5<C, I1, I2, I3, I4, I5> allowAutomation(ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new Builder5<>(descriptor, context, assessorCreator, Optional.of(autoInput),
                    (iAuto, i1, i2, i3, i4, i5) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    input1, input2, input3, input4, input5);
        }

        /**
         * Constructs a PolicyDescription5 from this builder.
         */
        @Override
        public PolicyDescription build()
        {
            return new PolicyDescription5<>(this);
        }
    }

    /**
     * Builder for four inputs, stepping to Builder5 on addInput.
     */
    public static class Builder4<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>, I4 extends Input<?, ?>>
            extends Builder<C, Builder4<C, I1, I2, I3, I4>>
    {
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        /**
         * Not final, so withPolicyDescriptionStringsFromInputs can reassign it.
         */
        protected Function5<Locale, I1, I2, I3, I4, PolicyDescriptionStrings> stringsCreator;
        private final Function4<I1, I2, I3, I4, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function5<ListInput.Impl<Automation>, I1, I2, I3, I4, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Stores the factories and four inputs after the shared fields.
         */
        public Builder4(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function4<I1, I2, I3, I4, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function5<ListInput.Impl<Automation>, I1, I2, I3, I4, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function5<Locale, I1, I2, I3, I4, PolicyDescriptionStrings> stringsCreator,
                I1 input1, I2 input2, I3 input3, I4 input4)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
        }

        /**
         * Moves to Builder5. Automation input and chooser carry over, assessors and remediation
         * become no-ops, and strings default to describeInputs over the five inputs.
         */
        public <I5 extends Input<?, ?>> Builder5<C, I1, I2, I3, I4, I5> addInput(
                I5 input5)
        {
            return new Builder5<>(descriptor, context,
                    (i1, i2, i3, i4, i5) -> ImmutableList.of(), autoInput,
                    (iAuto, i1, i2, i3, i4, i5) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    (l, i1, i2, i3, i4, i5) -> getPolicyDescriptionStringsForBundle(l,
                            describeInputs(i1, i2, i3, i4, i5)),
                    input1, input2, input3, input4, input5);
        }

        /**
         * Sets the strings function in place and returns this builder.
         */
        public Builder4<C, I1, I2, I3, I4> withPolicyDescriptionStringsFromInputs(
                Function5<Locale, I1, I2, I3, I4, PolicyDescriptionStrings> stringCreator)
        {
            this.stringsCreator = stringCreator;
            return this;
        }

        /**
         * New builder for compliance type E with all three factories, and with compliance strings
         * back at the default.
         */
        public <E extends Compliance> Builder4<E, I1, I2, I3, I4> executeWithAssessors(
                Function4<I1, I2, I3, I4, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function5<ListInput.Impl<Automation>, I1, I2, I3, I4, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder4<>(descriptor, context, assessorCreator, autoInput,
                    remediatorCreator, Optional.of(responseChooser), stringsCreator,
                    input1, input2, input3, input4);
        }

        /**
         * Same with remediation reset to no remediation.
         */
        public <E extends Compliance> Builder4<E, I1, I2, I3, I4> executeWithAssessors(
                Function4<I1, I2, I3, I4, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder4<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1, i2, i3, i4) -> ComplianceRemediationStrategy.noRemediation(), Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2, input3, input4);
        }

        /**
         * Remediation factory reduced to one that reads only the automation input.
         */
        @Override
        public Builder4<C, I1, I2, I3, I4> allowAutomation(ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new Builder4<>(descriptor, context, assessorCreator, Optional.of(autoInput),
                    (iAuto, i1, i2, i3, i4) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    input1, input2, input3, input4);
        }

        /**
         * Produces a PolicyDescription4.
         */
        @Override
        public PolicyDescription4<C, I1, I2, I3, I4> build()
        {
            return new PolicyDescription4<>(this);
        }
    }

    /**
     * Builder for three inputs. Besides the usual steps it offers compliance strings computed from
     * the inputs and two strings setters.
     */
    public static class Builder3<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>, I3 extends Input<?, ?>>
            extends Builder<C, Builder3<C, I1, I2, I3>>
    {
        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        /**
         * Reassignable by both withStringsFromInputs overloads.
         */
        protected Function4<Locale, I1, I2, I3, PolicyDescriptionStrings> stringsCreator;
        private final Function3<I1, I2, I3, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function4<ListInput.Impl<Automation>, I1, I2, I3, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Stores the factories and three inputs after the shared fields.
         */
        public Builder3(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function3<I1, I2, I3, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function4<ListInput.Impl<Automation>, I1, I2, I3, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function4<Locale, I1, I2, I3, PolicyDescriptionStrings> stringsCreator,
                I1 input1, I2 input2, I3 input3)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
        }

        /**
         * Moves to Builder4 with no-op assessors and remediation and default strings from
         * describeInputs over the four inputs. Automation input and chooser carry over.
         */
        public <I4 extends Input<?, ?>> Builder4<C, I1, I2, I3, I4> addInput(
                I4 input4)
        {
            return new Builder4<>(descriptor, context,
                    (i1, i2, i3, i4) -> ImmutableList.of(), autoInput,
                    (iAuto, i1, i2, i3, i4) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    (l, i1, i2, i3, i4) -> getPolicyDescriptionStringsForBundle(l,
                            describeInputs(i1, i2, i3, i4)),
                    input1, input2, input3, input4);
        }

        /**
         * Adapts a function of locale, result and inputs to the two-argument compliance strings
         * function. The lambda captures this builder's input1..input3, fixed at creation.
         */
        public Builder3<C, I1, I2, I3> withComplianceStringsFromInputs(
                Function5<Locale, C, I1, I2, I3, ComplianceStrings> compStrings)
        {
            return super.withComplianceStrings(
                    (l, c) -> compStrings.apply(l, c, input1, input2, input3));
        }

        /**
         * Sets the full strings function in place.
         */
        public Builder3<C, I1, I2, I3> withStringsFromInputs(
                Function4<Locale, I1, I2, I3, PolicyDescriptionStrings> stringCreator)
        {
            this.stringsCreator = stringCreator;
            return this;
        }

        /**
         * Builds strings by passing the array from parameters to the descriptor's default bundle
         * for the requested locale. Example: inputs giving ["5", "MB"] fill that bundle's message
         * parameters in that order.
         */
        public <CAP extends Compliance> Builder3<C, I1, I2, I3> withStringsFromInputs(
                Function3<I1, I2, I3, String[]> parameters)
        {
            this.stringsCreator = (l, i1, i2, i3) -> getPolicyDescriptionStringsForBundle(l,
                    parameters.apply(i1, i2, i3));
            return this;
        }

        /**
         * New builder for compliance type E with assessor, remediation and chooser. Compliance
         * strings revert to the default.
         */
        public <E extends Compliance> Builder3<E, I1, I2, I3> executeWithAssessors(
                Function3<I1, I2, I3, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function4<ListInput.Impl<Automation>, I1, I2, I3, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder3<>(descriptor, context, assessorCreator, autoInput,
                    remediatorCreator, Optional.of(responseChooser), stringsCreator,
                    input1, input2, input3);
        }

        /**
         * Same with no remediation.
         */
        public <E extends Compliance> Builder3<E, I1, I2, I3> executeWithAssessors(
                Function3<I1, I2, I3, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder3<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1, i2, i3) -> ComplianceRemediationStrategy.noRemediation(),
                    Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2, input3);
        }

        /**
         * Remediation factory that receives the automation input only.
         */
        @Override
        public Builder3<C, I1, I2, I3> allowAutomation(ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new Builder3<>(descriptor, context, assessorCreator, Optional.of(autoInput),
                    (iAuto, i1, i2, i3) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    input1, input2, input3);
        }

        /**
         * Produces a PolicyDescription3.
         */
        @Override
        public PolicyDescription3<C, I1, I2, I3> build()
        {
            return new PolicyDescription3<>(this);
        }
    }

    /**
     * Builder for two inputs. Its three-factory executeWithAssessors takes a remediation factory
     * over the inputs only.
     */
    public static class Builder2<C extends Compliance, I1 extends Input<?, ?>, I2 extends Input<?, ?>>
            extends Builder<C, Builder2<C, I1, I2>>
    {
        private final I1 input1;
        private final I2 input2;
        /**
         * Reassignable by the withPolicyDescriptionStringsFromInputs overloads.
         */
        protected Function3<Locale, I1, I2, PolicyDescriptionStrings> stringsCreator;
        private final Function2<I1, I2, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function3<ListInput.Impl<Automation>, I1, I2, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Stores the factories and both inputs after the shared fields.
         */
        public Builder2(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function2<I1, I2, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function3<ListInput.Impl<Automation>, I1, I2, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function3<Locale, I1, I2, PolicyDescriptionStrings> stringsCreator,
                I1 input1, I2 input2)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
            this.input1 = input1;
            this.input2 = input2;
        }

        /**
         * Moves to Builder3 with no-op assessors and remediation and strings from describeInputs
         * over three inputs. Automation input and chooser carry over.
         */
        public <I3 extends Input<?, ?>> Builder3<C, I1, I2, I3> addInput(I3 input3)
        {
            return new Builder3<>(descriptor, context,
                    (i1, i2, i3) -> ImmutableList.of(), autoInput,
                    (iAuto, i1, i2, i3) -> ComplianceRemediationStrategy.noRemediation(), responseChooser,
                    (l, i1, i2, i3) -> getPolicyDescriptionStringsForBundle(l, describeInputs(i1, i2, i3)),
                    input1, input2, input3);
        }

        /**
         * The remediation factory given here ignores the automation input: it is wrapped to
         * receive only i1 and i2. A later allowAutomation replaces it.
         */
        public <E extends Compliance> Builder2<E, I1, I2> executeWithAssessors(
                Function2<I1, I2, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function2<I1, I2, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            Builder2<E, I1, I2> newBuilder = new Builder2<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1, i2) -> remediatorCreator.apply(i1, i2), Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2);
            return newBuilder;
        }

        /**
         * New builder for compliance type E without remediation.
         */
        public <E extends Compliance> Builder2<E, I1, I2> executeWithAssessors(
                Function2<I1, I2, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder2<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1, i2) -> ComplianceRemediationStrategy.noRemediation(), Optional.of(responseChooser),
                    stringsCreator,
                    input1, input2);
        }

        /**
         * Remediation factory reading only the automation input.
         */
        @Override
        public Builder2<C, I1, I2> allowAutomation(ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new Builder2<>(descriptor, context, assessorCreator, Optional.of(autoInput),
                    (iAuto, i1, i2) -> remediatorCreator.apply(iAuto), responseChooser, stringsCreator,
                    input1, input2);
        }

        /**
         * Turns a function of locale, result and both inputs into the compliance strings function,
         * capturing this builder's input1 and input2.
         */
        public Builder2<C, I1, I2> withComplianceStringsFromInputs(
                Function4<Locale, C, I1, I2, ComplianceStrings> compStrings)
        {
            return super.withComplianceStrings((l, c) -> compStrings.apply(l, c, input1, input2));
        }

        /**
         * Strings from a parameter array computed from both inputs and looked up in the
         * descriptor's default bundle per locale.
         */
        public Builder2<C, I1, I2> withPolicyDescriptionStringsFromInputs(
                Function2<I1, I2, String[]> parameters)
        {
            this.stringsCreator = (l, i1, i2) -> getPolicyDescriptionStringsForBundle(l, parameters.apply(i1, i2));
            return this;
        }

        /**
         * Sets the full strings function in place.
         */
        public Builder2<C, I1, I2> withPolicyDescriptionStringsFromInputs(
                Function3<Locale, I1, I2, PolicyDescriptionStrings> stringsCreator)
        {
            this.stringsCreator = stringsCreator;
            return this;
        }

        /**
         * Produces a PolicyDescription2.
         */
        @Override
        public PolicyDescription2<C, I1, I2> build()
        {
            return new PolicyDescription2<>(this);
        }
    }

    /**
     * Builder for a single input, reached from NoInputBuilder.addInput.
     */
    public static class Builder1<C extends Compliance, I1 extends Input<?, ?>> extends Builder<C, Builder1<C, I1>>
    {
        private final I1 input1;
        /**
         * Reassignable by the strings setters.
         */
        protected Function2<Locale, I1, PolicyDescriptionStrings> stringsCreator;
        private final Function<I1, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function2<ListInput.Impl<Automation>, I1, ComplianceRemediationStrategy> remediatorCreator;

        /**
         * Protected, so chains reach it through NoInputBuilder.addInput rather than direct
         * construction outside the package or subclasses.
         */
        protected Builder1(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function<I1, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function2<ListInput.Impl<Automation>, I1, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function2<Locale, I1, PolicyDescriptionStrings> stringsCreator,
                I1 input1)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.input1 = input1;
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
        }

        /**
         * Moves to Builder2 with no-op assessors and remediation and default strings over both
         * inputs. The automation input is set to Optional.empty() instead of carried over, so
         * allowAutomation belongs after the last addInput.
         */
        public <I2 extends Input<?, ?>> Builder2<C, I1, I2> addInput(I2 input2)
        {
            return new Builder2<>(descriptor, context,
                    (i1, i2) -> ImmutableList.of(), Optional.empty(),
                    (iAuto, i1, i2) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    (l, i1, i2) -> getPolicyDescriptionStringsForBundle(l, describeInputs(i1, i2)),
                    input1, input2);
        }

        /**
         * The remediation factory here receives only the input. The automation input is ignored
         * until allowAutomation replaces it.
         */
        public <E extends Compliance> Builder1<E, I1> executeWithAssessors(
                Function<I1, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function<I1, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder1<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1) -> remediatorCreator.apply(i1),
                    Optional.of(responseChooser),
                    stringsCreator,
                    input1);
        }

        /**
         * New builder for compliance type E with no remediation.
         */
        public <E extends Compliance> Builder1<E, I1> executeWithAssessors(
                Function<I1, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new Builder1<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i1) -> ComplianceRemediationStrategy.noRemediation(),
                    Optional.of(responseChooser),
                    stringsCreator,
                    input1);
        }

        /**
         * Remediation factory that reads only the automation input.
         */
        @Override
        public Builder1<C, I1> allowAutomation(ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new Builder1<>(descriptor, context, assessorCreator, Optional.of(autoInput),
                    (iAuto, i1) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    input1);
        }

        /**
         * Compliance strings computed from locale, result and this builder's input1, captured when
         * this method runs.
         */
        public Builder1<C, I1> withComplianceStringsFromInputs(
                Function3<Locale, C, I1, ComplianceStrings> compStrings)
        {
            return super.withComplianceStrings((l, c) -> compStrings.apply(l, c, input1));
        }

        /**
         * Strings from a parameter array derived from the input. Example: an input giving ["30"]
         * supplies one parameter to the default bundle.
         */
        public Builder1<C, I1> withPolicyDescriptionStringsFromInputs(
                Function<I1, String[]> parameters)
        {
            this.stringsCreator = (l, i1) -> getPolicyDescriptionStringsForBundle(l, parameters.apply(i1));
            return this;
        }

        /**
         * Sets the full strings function in place.
         */
        public Builder1<C, I1> withPolicyDescriptionStringsFromInputs(
                Function2<Locale, I1, PolicyDescriptionStrings> stringsCreator)
        {
            this.stringsCreator = stringsCreator;
            return this;
        }

        /**
         * Produces a PolicyDescription1.
         */
        @Override
        public PolicyDescription1<C, I1> build()
        {
            return new PolicyDescription1<>(this);
        }
    }

    /**
     * Builder over an open-ended list of inputs, passed to the factories as one List. B is the
     * concrete builder type that getThis returns.
     */
    public static class UntypedBuilder<C extends Compliance, B extends UntypedBuilder<C, B>>
            extends Builder<C, B>
    {
        protected Function2<Locale, List<Input<?, ?>>, PolicyDescriptionStrings> stringsCreator;
        protected final Function<List<Input<?, ?>>, List<? extends ComplianceAssessor<C>>> assessorCreator;
        protected final Function2<ListInput.Impl<Automation>, List<Input<?, ?>>, ComplianceRemediationStrategy> remediatorCreator;
        /**
         * Mutable list owned by this builder. addInputUntyped appends to it, and build hands this
         * same list to the description.
         */
        private List<Input<?, ?>> inputs;

        protected UntypedBuilder(PolicyDescriptor descriptor,
                PolicyDescriptionContext ctx,
                Function<List<Input<?, ?>>, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function2<ListInput.Impl<Automation>, List<Input<?, ?>>, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function2<Locale, List<Input<?, ?>>, PolicyDescriptionStrings> stringsCreator,
                List<Input<?, ?>> inputs)
        {
            super(descriptor, ctx, autoInput, responseChooser);
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
            // Copied so appends never reach the caller's list. NoInputBuilder passes an
            // ImmutableList, which would throw UnsupportedOperationException on add.
            this.inputs = new ArrayList<>(inputs);

        }

        /**
         * Appends in place and returns this builder, unlike the typed addInput methods. Factories
         * already set are kept.
         */
        public UntypedBuilder<C, B> addInputUntyped(Input<?, ?> input)
        {
            inputs.add(input);
            return this;
        }

        /**
         * Sets the strings function in place. The lambda adapts the PolicyDescriptionStrings<C>
         * result to the field's raw type.
         */
        public UntypedBuilder<C, B> withStringsFromInputs(
                Function2<Locale, List<Input<?, ?>>, PolicyDescriptionStrings<C>> stringCreator)
        {
            this.stringsCreator = (l, i) -> stringCreator.apply(l, i);
            return this;
        }

        /**
         * Strings depend on the locale only, whatever the input values.
         */
        public B withStrings(Function<Locale, PolicyDescriptionStrings<C>> forLocale)
        {
            this.stringsCreator = (l, i) -> forLocale.apply(l);
            return getThis();
        }

        /**
         * Returns a new UntypedBuilder with the current inputs copied, strings and automation
         * input carried over, and remediation reset to none. Its B is a new type parameter
         * declared on the method, and the result is a plain UntypedBuilder even when called on a
         * NoInputBuilder.
         */
        public <E extends Compliance, B extends UntypedBuilder<E, B>> UntypedBuilder<E, B> executeWithAssessors(
                Function<List<Input<?, ?>>, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new UntypedBuilder<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i) -> ComplianceRemediationStrategy.noRemediation(),
                    Optional.of(responseChooser),
                    stringsCreator,
                    inputs);
        }

        /**
         * Creates a plain UntypedBuilder and casts it unchecked to B. The new remediation factory
         * ignores the input list and sees only the automation input.
         */
        @Override
        public B allowAutomation(ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return (B) new UntypedBuilder<>(descriptor, context, assessorCreator, Optional.of(autoInput),
                    (iAuto, i) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    inputs);
        }

        /**
         * The description stores this builder's input list itself, not a copy, so inputs appended
         * after build also appear in that description.
         */
        @Override
        public PolicyDescription<C> build()
        {
            return new PolicyDescriptionUntyped<>(this);
        }
    }

    /**
     * Concrete, self-typed UntypedBuilder, so getThis and the fluent methods return
     * UntypedBuilderImpl.
     */
    public static class UntypedBuilderImpl<C extends Compliance> extends UntypedBuilder<C, UntypedBuilderImpl<C>>
    {
        public UntypedBuilderImpl(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function<List<Input<?, ?>>, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function2<ListInput.Impl<Automation>, List<Input<?, ?>>, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function2<Locale, List<Input<?, ?>>, PolicyDescriptionStrings> stringsCreator,
                List<Input<?, ?>> inputs)
        {
            super(descriptor, context, assessorCreator,
                    autoInput,
                    remediatorCreator,
                    responseChooser,
                    stringsCreator,
                    inputs);
        }

    }

    /**
     * Builder whose inputs form one vavr tuple inside a TupleWrapper. Factories receive the whole
     * tuple T, for example Tuple2<I1, I2>.
     */
    public static class BuilderTupled<C extends Compliance, T extends io.vavr.Tuple> extends Builder<C, BuilderTupled<C, T>>
    {
        /**
         * Final, so every function built by this builder that reads the tuple sees the wrapper it
         * was created with.
         */
        private final TupleWrapper<T> inputTuple;
        /**
         * Reassignable by the two withPolicyDescriptionStringsFromInputs overloads.
         */
        protected Function2<Locale, T, PolicyDescriptionStrings> stringsCreator;
        private final Function<T, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function2<ListInput.Impl<Automation>, T, ComplianceRemediationStrategy> remediatorCreator;

        protected BuilderTupled(PolicyDescriptor descriptor,
                PolicyDescriptionContext context,
                Function<T, List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function2<ListInput.Impl<Automation>, T, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function2<Locale, T, PolicyDescriptionStrings> stringsCreator,
                TupleWrapper<T> inputTuple)
        {
            super(descriptor, context, autoInput, responseChooser);
            this.inputTuple = inputTuple;
            this.stringsCreator = stringsCreator;
            this.assessorCreator = assessorCreator;
            this.remediatorCreator = remediatorCreator;
        }

        /**
         * The remediation factory given here sees only the tuple. The automation argument is
         * dropped until allowAutomation replaces the factory.
         */
        public <E extends Compliance> BuilderTupled<E, T> executeWithAssessors(
                Function<T, List<? extends ComplianceAssessor<E>>> assessorCreator,
                Function<T, ComplianceRemediationStrategy> remediatorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new BuilderTupled<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i) -> remediatorCreator.apply(i),
                    Optional.of(responseChooser),
                    stringsCreator,
                    inputTuple);
        }

        /**
         * New builder for compliance type E with no remediation. Tuple, strings and automation
         * input carry over.
         */
        public <E extends Compliance> BuilderTupled<E, T> executeWithAssessors(
                Function<T, List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new BuilderTupled<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, i) -> ComplianceRemediationStrategy.noRemediation(),
                    Optional.of(responseChooser),
                    stringsCreator,
                    inputTuple);
        }

        /**
         * Remediation factory that reads the automation input only.
         */
        @Override
        public BuilderTupled<C, T> allowAutomation(ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator)
        {
            return new BuilderTupled<>(descriptor, context, assessorCreator, Optional.of(autoInput),
                    (iAuto, i) -> remediatorCreator.apply(iAuto), responseChooser,
                    stringsCreator,
                    inputTuple);
        }

        /**
         * Compliance strings receive this builder's tuple, read from the final wrapper each time
         * strings are requested.
         */
        public BuilderTupled<C, T> withComplianceStringsFromInputs(
                Function3<Locale, C, T, ComplianceStrings> compStrings)
        {
            return super.withComplianceStrings((l, c) -> compStrings.apply(l, c, inputTuple.tuple()));
        }

        /**
         * Strings from a parameter array computed from the tuple and looked up in the descriptor's
         * default bundle.
         */
        public BuilderTupled<C, T> withPolicyDescriptionStringsFromInputs(
                Function<T, String[]> parameters)
        {
            this.stringsCreator = (l, t) -> getPolicyDescriptionStringsForBundle(l, parameters.apply(t));
            return this;
        }

        /**
         * Sets the full strings function in place.
         */
        public BuilderTupled<C, T> withPolicyDescriptionStringsFromInputs(
                Function2<Locale, T, PolicyDescriptionStrings> stringsCreator)
        {
            this.stringsCreator = stringsCreator;
            return this;
        }

        /**
         * Produces a PolicyDescriptionTupled holding this builder's wrapper.
         */
        @Override
        public PolicyDescriptionTupled<C, T> build()
        {
            return new PolicyDescriptionTupled<>(this);
        }
    }

    /**
     * Wrapper for the empty tuple. With no inputs, delete and update have nothing to change and
     * return this same wrapper.
     */
    public static class TupleWrapper0 implements TupleWrapper<Tuple0>
    {
        private final Tuple0 tuple;

        public TupleWrapper0(Tuple0 tuple)
        {
            this.tuple = tuple;
        }

        @Override
        public TupleWrapper<Tuple0> delete()
        {
            return this;
        }

        @Override
        public Tuple0 tuple()
        {
            return tuple;
        }

        @Override
        public <IT> TupleWrapper<Tuple0> updateValueFromString(Input<IT, ?> input, String newValue)
        {
            return this;
        }
    }

    /**
     * Wrapper for one input. Each edit maps the element into a new Tuple1 and leaves this wrapper
     * unchanged.
     */
    public static class TupleWrapper1<I1 extends Input<?, ?>> implements TupleWrapper<Tuple1<I1>>
    {
        private final Tuple1<I1> tuple;

        public TupleWrapper1(Tuple1<I1> tuple)
        {
            this.tuple = tuple;
        }

        @Override
        public TupleWrapper<Tuple1<I1>> delete()
        {
            // Maps the single element through Input::delete into a new wrapper.
            return new TupleWrapper1<>(tuple.map(Input::delete));
        }

        @Override
        public Tuple1<I1> tuple()
        {
            return tuple;
        }

        @Override
        public <IT> TupleWrapper<Tuple1<I1>> updateValueFromString(Input<IT, ?> input, String newValue)
        {
            // Re-parses the element only if it equals input. Otherwise the new wrapper holds the
            // same element.
            return new TupleWrapper1<I1>(tuple.map(updateIfEquals(input, newValue)));
        }
    }

    /**
     * Wrapper for two inputs. Edits map both elements into a new Tuple2.
     */
    public static class TupleWrapper2<I1 extends Input<?, ?>, I2 extends Input<?, ?>>
            implements TupleWrapper<Tuple2<I1, I2>>
    {
        private final Tuple2<I1, I2> tuple;

        public TupleWrapper2(Tuple2<I1, I2> tuple)
        {
            this.tuple = tuple;
        }

        @Override
        public TupleWrapper<Tuple2<I1, I2>> delete()
        {
            // Applies Input::delete to both elements.
            return new TupleWrapper2<>(tuple.map(Input::delete, Input::delete));
        }

        @Override
        public Tuple2<I1, I2> tuple()
        {
            return tuple;
        }

        @Override
        public <IT> TupleWrapper<Tuple2<I1, I2>> updateValueFromString(Input<IT, ?> input, String newValue)
        {
            // Both elements go through the same equals check, so an input equal to both updates
            // both.
            return new TupleWrapper2<I1, I2>(tuple.map(updateIfEquals(input, newValue), updateIfEquals(input, newValue)));
        }
    }

    /**
     * Description whose inputs live in a TupleWrapper. Edits go through the wrapper, and the
     * result is rebuilt through BuilderTupled.
     */
    public static class PolicyDescriptionTupled<C extends Compliance, T extends io.vavr.Tuple>
            extends AbstractImpl<C>
    {
        private final Function2<Locale, T, PolicyDescriptionStrings> stringsCreator;
        private final Function<T, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function2<ListInput.Impl<Automation>, T, ComplianceRemediationStrategy> remediatorCreator;
        private final TupleWrapper<T> inputTuple;

        public PolicyDescriptionTupled(BuilderTupled<C, T> builder)
        {
            super(builder);
            this.stringsCreator = builder.stringsCreator;
            this.inputTuple = builder.inputTuple;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        /**
         * Runs func on the current tuple and returns its result, giving typed access to all inputs
         * at once.
         */
        public <R> R withInputs(Function<T, R> func)
        {
            return func.apply(inputTuple.tuple());
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Delegates to the wrapper, which lists the tuple's elements in order.
            return inputTuple.getInputs();
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator.apply(l, inputTuple.tuple());
        }

        /**
         * Asks the wrapper for a deleted copy and rebuilds around it, keeping the automation
         * input.
         */
        @Override
        final public PolicyDescription<C> delete()
        {
            return recreate(autoInput, inputTuple.delete());
        }

        /**
         * The wrapper matches by equals. An input equal to none of the elements yields an
         * equivalent rebuilt description, not an error.
         */
        @Override
        final public <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            return recreate(autoInput, inputTuple.updateValueFromString(input, newValue));
        }

        /**
         * Re-parses the automation input from the enum name and reuses the same wrapper.
         */
        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()), inputTuple);
        }

        /**
         * addInputs starts a BuilderTupled without automation, so allowAutomation re-applies the
         * given automation input after executeWithAssessors. The remediation lambda reads
         * updated's tuple. The strings lambda casts back to T because the chain infers its tuple
         * type from updated.
         */
        private PolicyDescription<C> recreate(ListInput.Impl<Automation> autoInput, TupleWrapper<T> updated)
        {
            return PolicyDescription.<C> builder(descriptor, context)
                    .addInputs(updated)
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, updated.tuple()))
                    .withPolicyDescriptionStringsFromInputs((l, t) -> stringsCreator.apply(l, (T) t))
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * One executor per assessor from the current tuple, each with its own remediation factory
         * call and the shared chooser.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(inputTuple.tuple())
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, inputTuple.tuple()),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Description over a list of inputs. Updates find the first equal input by position, and
     * rebuilds go through addInputUntyped.
     */
    public static class PolicyDescriptionUntyped<C extends Compliance> extends AbstractImpl<C>
    {
        private final Function2<Locale, List<Input<?, ?>>, PolicyDescriptionStrings> stringsCreator;
        /**
         * The builder's list, stored without copying.
         */
        protected final List<Input<?, ?>> inputs;
        private final Function<List<Input<?, ?>>, List<? extends ComplianceAssessor<C>>> assessorCreator;
        private final Function2<ListInput.Impl<Automation>, List<Input<?, ?>>, ComplianceRemediationStrategy> remediatorCreator;

        public PolicyDescriptionUntyped(UntypedBuilder<C, ?> builder)
        {
            super(builder);
            this.stringsCreator = builder.stringsCreator;
            this.inputs = builder.inputs;
            this.assessorCreator = builder.assessorCreator;
            this.remediatorCreator = builder.remediatorCreator;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs()
        {
            // Returns the stored list itself, not a copy.
            return inputs;
        }

        @Override
        public PolicyDescriptionStrings getStrings(Locale l)
        {
            return stringsCreator
                    .apply(l, inputs);
        }

        /**
         * Maps every input through delete() into a new list and rebuilds.
         */
        @Override
        final public PolicyDescription<C> delete()
        {
            return recreate(autoInput,
                    inputs.stream().map(Input::delete).collect(toList()));
        }

        /**
         * Replaces the first input equal to the argument with its re-parsed version. Example:
         * inputs [a, b, c] and b with "9" rebuild with [a, b', c], where b' is
         * b.updateValueFromString("9").
         */
        @Override
        final public <T> PolicyDescription<C> updateValueFromString(Input<T, ?> input, String newValue)
        {
            List<? extends Input<? extends Object, ?>> currentInputs = this.getInputs();
            // indexOf uses equals and returns the first match, so a later equal input stays
            // unchanged, unlike the typed descriptions, which update every match.
            int indexOf = currentInputs.indexOf(input);
            // An input not held here is rejected instead of silently producing an unchanged copy.
            if (indexOf < 0)
            {
                throw new IllegalArgumentException(input + " was not found in the current inputs");
            }
            // Re-parses from the argument rather than the stored element. By the indexOf check the
            // two are equal.
            Input<?, ?> newInput = input.updateValueFromString(newValue);
            // Splices at the same index: for index 1 of three it joins subList(0, 1), the new
            // input and subList(2, 3).
            ImmutableList<Input<? extends Object, ?>> newInputs = ImmutableList.<Input<? extends Object, ?>> builder()
                    .addAll(currentInputs.subList(0, indexOf))
                    .add(newInput)
                    .addAll(currentInputs.subList(indexOf + 1, currentInputs.size()))
                    .build();
            // The result is an ImmutableList, and the builder copies it into a mutable list before
            // use.
            return recreate(autoInput, newInputs);
        }

        @Override
        public PolicyDescription<C> setAutomation(Automation automation)
        {
            return recreate(autoInput.updateValueFromString(automation.name()), inputs);
        }

        /**
         * Rebuilds by appending each input to a fresh NoInputBuilder. executeWithAssessors then
         * copies the list into a new builder, and allowAutomation re-applies automation with
         * remediation bound to these inputs.
         */
        private PolicyDescription<C> recreate(ListInput.Impl<Automation> autoInput, List<Input<?, ?>> inputs)
        {
            // Raw wildcard type, because the chain below changes the builder type at each step.
            UntypedBuilder<C, ? extends UntypedBuilder> builder = PolicyDescription.builder(descriptor, context);
            for (Input<?, ?> input : inputs)
            {
                // addInputUntyped returns the same builder, so the reassignment keeps the same
                // object.
                builder = builder.addInputUntyped(input);
            }
            // Compliance strings are applied after the builders that reset them to the default.
            return builder
                    .executeWithAssessors(assessorCreator, responseChooser)
                    .allowAutomation(autoInput, iAuto -> remediatorCreator.apply(iAuto, inputs))
                    .withStringsFromInputs((l, i) -> stringsCreator.apply(l, i))
                    .withComplianceStrings(compStrings)
                    .build();
        }

        /**
         * Creates one executor per assessor from the current list, calling the remediation factory
         * once for each.
         */
        @Override
        public List<? extends RemediatingComplianceAssessorExecutor<C>> createAssessors()
        {
            return assessorCreator.apply(inputs)
                    .stream()
                    .map(ass -> new RemediatingComplianceAssessorExecutorImpl<>(
                            ass,
                            remediatorCreator.apply(autoInput, inputs),
                            responseChooser))
                    .collect(toList());
        }
    }

    /**
     * Starting builder with an empty input list. It adapts no-input factories to UntypedBuilder's
     * list-based ones and leads to typed builders through addInput, addInputs and inputs.
     */
    public static class NoInputBuilder<C extends Compliance> extends UntypedBuilder<C, NoInputBuilder<C>>
    {
        protected NoInputBuilder(PolicyDescriptor descriptor,
                PolicyDescriptionContext ctx,
                Supplier<List<? extends ComplianceAssessor<C>>> assessorCreator,
                Optional<ListInput.Impl<Automation>> autoInput,
                Function2<ListInput.Impl<Automation>, List<Input<?, ?>>, ComplianceRemediationStrategy> remediatorCreator,
                Optional<RemediatingResponseChooser<C>> responseChooser,
                Function<Locale, PolicyDescriptionStrings<C>> stringsCreator)
        {
            // The assessor supplier and locale-only strings function are wrapped to ignore the
            // input list. The superclass copies the empty ImmutableList into a mutable one.
            super(descriptor, ctx, emptyList -> assessorCreator.get(), autoInput, remediatorCreator, responseChooser,
                    (l, i) -> stringsCreator.apply(l), ImmutableList.of());
        }

        /**
         * Stays a NoInputBuilder, keeping the automation input and passing on the strings
         * function, applied to an empty list. Remediation is reset to none and the chooser is set.
         */
        public <E extends Compliance> NoInputBuilder<E> executeWithAssessors(
                Supplier<List<? extends ComplianceAssessor<E>>> assessorCreator,
                RemediatingResponseChooser<E> responseChooser)
        {
            return new NoInputBuilder<>(descriptor, context, assessorCreator, autoInput,
                    (iAuto, inputs) -> ComplianceRemediationStrategy.noRemediation(),
                    Optional.of(responseChooser),
                    l -> stringsCreator.apply(l, ImmutableList.of()));
        }

        /**
         * Moves to Builder1. Assessors and remediation become no-ops and the automation input is
         * cleared, but the chooser carries over. Strings default to describeInputs of the one
         * input.
         */
        public <I1 extends Input<?, ?>> Builder1<C, I1> addInput(I1 input1)
        {
            return new Builder1<>(descriptor, context, i1 -> ImmutableList.of(), Optional.empty(),
                    (iAuto, i1) -> ComplianceRemediationStrategy.noRemediation(), responseChooser,
                    (l, i1) -> getPolicyDescriptionStringsForBundle(l, describeInputs(i1)), input1);
        }

        /**
         * Moves to BuilderTupled around the given wrapper, with no-op factories and no automation
         * input. Default strings come from describeInputTuple, so every tuple element must be an
         * Input.
         */
        public <T extends Tuple> BuilderTupled<C, T> addInputs(TupleWrapper<T> tuple)
        {
            return new BuilderTupled<C, T>(descriptor, context,
                    t -> ImmutableList.of(), Optional.empty(), (iAuto, t) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    defaultTupledPolicyDescriptionStringsCreator(),
                    tuple);
        }

        /**
         * Wraps a single input in a TupleWrapper1 and moves to BuilderTupled with the same
         * defaults as addInputs.
         */
        public <I1 extends Input<?, ?>> BuilderTupled<C, Tuple1<I1>> inputs(I1 i1)
        {
            return new BuilderTupled<>(descriptor, context,
                    t -> ImmutableList.of(), Optional.empty(), (iAuto, t) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    defaultTupledPolicyDescriptionStringsCreator(),
                    new TupleWrapper1<>(Tuple.of(i1)));
        }

        /**
         * Wraps two inputs in a TupleWrapper2, in argument order, and moves to BuilderTupled.
         */
        public <I1 extends Input<?, ?>, I2 extends Input<?, ?>> BuilderTupled<C, Tuple2<I1, I2>> inputs(I1 i1, I2 i2)
        {
            return new BuilderTupled<>(descriptor, context,
                    t -> ImmutableList.of(), Optional.empty(), (iAuto, t) -> ComplianceRemediationStrategy.noRemediation(),
                    responseChooser,
                    defaultTupledPolicyDescriptionStringsCreator(),
                    new TupleWrapper2<>(Tuple.of(i1, i2)));
        }
    }

    /**
     * Self-typed base of every builder: B is the concrete subclass, so the fluent methods return
     * it. It holds what all arities share, and each subclass adds its inputs and factories.
     */
    abstract public static class Builder<C extends Compliance, B extends Builder<C, B>>
    {
        protected final PolicyDescriptor descriptor;
        /**
         * Not final, because withContext replaces it in place.
         */
        protected PolicyDescriptionContext context;
        protected Optional<ListInput.Impl<Automation>> autoInput;
        protected Optional<RemediatingResponseChooser<C>> responseChooser;
        /**
         * Each new builder starts with hardcoded compliance strings. The value isn't carried into
         * builders created by addInput, executeWithAssessors or allowAutomation, so
         * withComplianceStrings belongs at the end of a chain.
         */
        protected BiFunction<Locale, C, ComplianceStrings> compStrings = CommonComplianceStrings
                .<C> useHardcodedComplianceStrings();

        public Builder(PolicyDescriptor descriptor,
                PolicyDescriptionContext ctx,
                Optional<ListInput.Impl<Automation>> autoInput,
                Optional<RemediatingResponseChooser<C>> responseChooser)
        {
            this.descriptor = descriptor;
            this.context = ctx;
            this.autoInput = autoInput;
            this.responseChooser = responseChooser;
        }

        /**
         * Copies the four shared fields. Compliance strings revert to the default.
         */
        protected Builder(Builder<C, B> wrappedBuilder)
        {
            this(wrappedBuilder.descriptor,
                    wrappedBuilder.context, wrappedBuilder.autoInput,
                    wrappedBuilder.responseChooser);
        }

        /**
         * Changes context in place. Strings functions created by this builder read this field when
         * they load a bundle, so they see the change.
         */
        public B withContext(PolicyDescriptionContext ctx)
        {
            this.context = ctx;
            return getThis();
        }

        /**
         * Loads the descriptor's default bundle for the locale, passing the context's policy name
         * as the second argument, and fills the messages with params. It reads context at call
         * time, and nothing is cached here.
         */
        protected PolicyDescriptionStrings<C> getPolicyDescriptionStringsForBundle(Locale l, String[] params)
        {
            return PolicyDescriptionStrings
                    .forBundle(Internationalisation
                            .getBundle(PolicyDescriptionStrings.defaultMessageBundleName(descriptor),
                                    context.getPolicyName().toString(), l),
                            params);
        }

        /**
         * Tuple default: parameters come from describeInputTuple, so absent descriptions are
         * skipped and later parameters shift left.
         */
        protected <T extends Tuple> Function2<Locale, T, PolicyDescriptionStrings> defaultTupledPolicyDescriptionStringsCreator()
        {
            return (l, t) -> getPolicyDescriptionStringsForBundle(l,
                    describeInputTuple(t));
        }

        /**
         * Sets compliance strings in place and returns this builder as B.
         */
        public B withComplianceStrings(BiFunction<Locale, C, ComplianceStrings> forLocale)
        {
            this.compStrings = forLocale;
            return this.getThis();
        }

        /**
         * Unchecked cast. It is correct only when B is this builder's runtime class; otherwise the
         * mismatch surfaces as a ClassCastException where the result is used.
         */
        protected B getThis()
        {
            return (B) this;
        }

        /**
         * Takes the offered modes from the map's keys and the strategies from its entries. The
         * remediation factory reads the automation input's current value when called. A present,
         * mapped value gives its strategy; an absent value or a mode without an entry logs a
         * warning and gives no remediation. Example: {MANUAL: m, AUTOMATIC: a} with current
         * AUTOMATIC yields a.
         */
        public B allowAutomation(Map<Automation, ComplianceRemediationStrategy> automationStrategies,
                Automation currentValue, Input.ConfigUpdater<Automation> configUpdater)
        {
            ListInput.Impl<Automation> autoInput = PolicyDescription
                    .autoInput(automationStrategies.keySet(), currentValue, configUpdater);

            // Optional.map turns a null from Map.get into empty, so an unmapped mode takes the
            // same warning path as a missing value.
            Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator =
                    ai -> ai.currentValue()
                            .map(auto -> automationStrategies.get(auto))
                            .orElseGet(() -> {
                                LOG.warn("Failed to find remediation strategy for: " + ai.currentValue());
                                return ComplianceRemediationStrategy.noRemediation();
                            });

            return allowAutomation(autoInput, remediatorCreator);
        }

        /**
         * Reads the mode from config under the key "<descriptor value>.auto" and saves changes to
         * the same key. Example: a descriptor value "foo" gives "foo.auto". "AUTOMATIC" selects
         * automatic, a missing value selects MANUAL silently, and "auto" logs a warning and
         * selects MANUAL, since valueOf is case-sensitive.
         */
        public B allowAutomation(Map<Automation, ComplianceRemediationStrategy> automationStrategies,
                MusicPolicyConfiguration config)
        {
            String autoConfigKey = descriptor.getValue() + ".auto";
            String autoConfigValue = config.getProperty(autoConfigKey);
            return allowAutomation(automationStrategies,
                    // An unparseable value maps to empty so the warning below is logged
                    Optional.ofNullable(autoConfigValue).map(value -> {
                        try
                        {
                            return Automation.valueOf(value);
                        }
                        catch (IllegalArgumentException e)
                        {
                            return null;
                        }
                    })
                            .orElseGet(() -> {
                                // Separates a missing key, which needs no warning, from a value
                                // that is present but invalid.
                                if (null != autoConfigValue)
                                {
                                    LOG.warn("Failed to parse " + Automation.class.getSimpleName() + ": \""
                                            + autoConfigValue
                                            + "\". Should be one of: "
                                            + Arrays.stream(Automation.values()).map(Automation::name)
                                                    .collect(joining(",")));
                                }
                                // Manual is the fallback for both a missing and an invalid value.
                                return Automation.MANUAL;
                            }),
                    PolicyInput.ConfigUpdaters.defaultStringConfigUpdater(autoConfigKey));
        }

        /**
         * Each builder implements this by creating a builder of its own kind that stores autoInput
         * and a remediation factory ignoring the inputs. Both map-based overloads end here.
         */
        public abstract B allowAutomation(ListInput.Impl<Automation> autoInput,
                Function<ListInput.Impl<Automation>, ComplianceRemediationStrategy> remediatorCreator);

        /**
         * Applies transformer to this builder and returns its result, so a shared configuration
         * step can sit in the middle of a fluent chain.
         */
        public B compose(Function<B, B> transformer)
        {
            return transformer.apply(this.getThis());
        }

        /**
         * Builds the description for this builder's arity or form.
         */
        public abstract PolicyDescription<C> build();
    }

    /**
     * Ways of producing ComplianceStrings for a policy's compliance results.
     */
    static class CommonComplianceStrings
    {
        /**
         * Ignores the locale and builds strings from the result alone.
         */
        public static <C extends Compliance> BiFunction<Locale, C, ComplianceStrings> useHardcodedComplianceStrings()
        {
            return (l, c) -> ComplianceStrings.useHardcodedComplianceStrings(c);
        }

        /**
         * Captures the calling class name now. On each call of the returned function, it looks up
         * the descriptor's default bundle for the requested locale and formats strings for the
         * result with parameters from parameterise.
         */
        public static <C extends Compliance> BiFunction<Locale, C, ComplianceStrings> resourceBundleComplianceStrings(
                PolicyDescriptor descriptor,
                Function<C, String[]> parameterise)
        {
            // Taken outside the lambda, which runs later from other callers.
            String callerClassName = Threads.getCallerClassName(1);
            return (l, c) -> {
                ResourceBundle bundle = Internationalisation.getBundle(
                        PolicyDescriptionStrings.defaultMessageBundleName(descriptor),
                        callerClassName,
                        l);
                return ComplianceStrings.forBundle(bundle, c, parameterise);
            };
        }

        /**
         * Same bundle lookup per call, with keyLookup choosing which bundle keys apply to a given
         * result.
         */
        public static <C extends Compliance> BiFunction<Locale, C, ComplianceStrings> resourceBundleComplianceStrings(
                PolicyDescriptor descriptor,
                ComplianceStrings.ResourceBundleComplianceStrings.KeyLookup<? super C> keyLookup,
                Function<C, String[]> parameterise)
        {
            // Captured once, when the function is created, for the same reason as in the overload
            // above.
            String callerClassName = Threads.getCallerClassName(1);
            return (l, c) -> {
                ResourceBundle bundle = Internationalisation.getBundle(
                        PolicyDescriptionStrings.defaultMessageBundleName(descriptor),
                        callerClassName,
                        l);
                return ComplianceStrings.forBundle(bundle, c, keyLookup, parameterise);
            };
        }

    }

}
