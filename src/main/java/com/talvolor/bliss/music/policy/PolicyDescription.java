/*
 * Describes a policy as immutable values: a descriptor, a context, a title, a summary, optional
 * help, and either no inputs, a list of untyped inputs, or one to eight typed inputs that a
 * describer function turns into getDescription text. Construction starts at builder(...), which
 * returns a NoInputBuilder. Each addInput call returns a builder for one more input, and build()
 * creates the matching PolicyDescriptionN, or a PolicyDescriptionUntyped on the untyped path.
 * Updates and deletes never mutate a description; they collect new inputs level by level into an
 * update tuple, which creates a fresh description.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.music.policy.PolicyInput.Input;
import com.talvolor.util.Optionals;
import com.talvolor.util.function.MoreFunctions.Function2;
import com.talvolor.util.function.MoreFunctions.Function3;
import com.talvolor.util.function.MoreFunctions.Function4;
import com.talvolor.util.function.MoreFunctions.Function5;
import com.talvolor.util.function.MoreFunctions.Function6;
import com.talvolor.util.function.MoreFunctions.Function7;
import com.talvolor.util.function.MoreFunctions.Function8;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Static description of a policy. These only change when their inputs change.
 *
 */
public interface PolicyDescription {
    /**
     * Interface fields are implicitly public static final, so every implementation shares this one
     * logger.
     */
    static final Logger LOG = Logger.getLogger(PolicyDescription.class);

    /**
     * The context is one of the two values that AbstractImpl.equals and hashCode compare; the
     * other is the descriptor.
     */
    public abstract PolicyDescriptionContext getContext();

    /**
     * Empty when no help text was given; Builder.withHelp(null) also leaves it empty.
     */
    public abstract Optional<String> getHelp();

    /**
     * Fixed when a builder is created and carried unchanged through every addInput, update and
     * delete.
     */
    public String getDescriptor();

    /**
     * Input-bearing implementations compute this on each call by applying their describer to the
     * current inputs, so the text follows the inputs' values at call time. NoInputs returns its
     * stored text.
     */
    public String getDescription();

    /**
     * Descriptions made from builder(...) have "no title" unless withTitle was called, and
     * likewise "no summary" for getSummary.
     */
    public String getTitle();

    public String getSummary();

    /**
     * Lists inputs in the order they were added, with input1 first for typed descriptions.
     * NoInputs returns an empty list.
     */
    public List<? extends Input<? extends Object, ?>> getInputs();

    /**
     * Returns a description instead of changing this one; NoInputs returns itself. Typed
     * descriptions replace each input equal to the argument and keep the rest, so an unknown
     * argument yields a copy with the same inputs. The untyped description throws
     * IllegalArgumentException instead.
     */
    public abstract <T> PolicyDescription updateValueFromString(Input<T, ?> input, String newValue);

    /**
     * Returns a description whose inputs are the results of calling delete on each input. NoInputs
     * returns itself.
     */
    public abstract PolicyDescription delete();

    /**
     * Optional.of throws NullPointerException for a null description; use the two-argument
     * overload when there is no description text. Title and summary start as "no title" and "no
     * summary", and help starts empty.
     */
    public static NoInputBuilder builder(String descriptor, String description, PolicyDescriptionContext ctx) {
        return new NoInputBuilder(descriptor, Optional.of(description), ctx, "no title", "no summary",
                Optional.empty());
    }

    /**
     * With no description text, an untyped build joins the present input values with commas, and
     * the first typed addInput describes the description by that input's value.
     */
    public static NoInputBuilder builder(String descriptor, PolicyDescriptionContext ctx) {
        return new NoInputBuilder(descriptor, Optional.empty(), ctx, "no title", "no summary", Optional.empty());
    }

    public static Test test() {
        return new Test();
    }

    public static class Test {
        public <T, U> Test2<U> blah(final U obj) {
            return new Test2<>();
        }
    }

    public static class Test2<T> {

    }

    /**
     * Holds the settings every builder shares. B is the concrete builder type, so each with* call
     * returns that subclass, and a chain such as withTitle(...).addInput(...) still sees the
     * subclass's methods.
     */
    public static abstract class Builder<B extends Builder<B>> {
        /**
         * Set only by the constructor; unlike the other settings it has no with* method.
         */
        protected final String descriptor;
        protected PolicyDescriptionContext context;
        protected String title;
        protected String summary;
        protected Optional<String> help = Optional.empty();

        /**
         * Each addInput passes these values to the next builder. Settings made before addInput
         * therefore carry forward, and settings made on a later builder affect only that builder.
         */
        public Builder(String descriptor, PolicyDescriptionContext ctx, String title, String summary,
                Optional<String> help) {
            this.descriptor = descriptor;
            this.context = ctx;
            this.title = title;
            this.summary = summary;
            this.help = help;
        }

        /**
         * The context takes part in equality, so a description built after changing it is unequal
         * to one built with the old context.
         */
        public B withContext(PolicyDescriptionContext ctx) {
            this.context = ctx;
            return getThis();
        }

        public B withTitle(String title) {
            this.title = title;
            return getThis();
        }

        public B withSummary(String summary) {
            this.summary = summary;
            return getThis();
        }

        /**
         * Optional.ofNullable turns a null argument into empty help, clearing any earlier text.
         */
        public B withHelp(String help) {
            this.help = Optional.ofNullable(help);
            return getThis();
        }

        /**
         * The unchecked cast is sound only while each subclass passes itself as B, as every
         * builder in this interface does.
         */
        @SuppressWarnings("unchecked")
        private B getThis() {
            return (B) this;
        }
    }

    /**
     * Starting builder that holds no inputs yet. It can build an untyped description straight
     * away, add untyped inputs through the methods it inherits, or switch to the typed chain
     * through addInput.
     */
    public static class NoInputBuilder extends UntypedBuilder<NoInputBuilder> {
        /**
         * Kept apart from the untyped describer because addInput needs the text itself to create
         * the one-input describer.
         */
        private Optional<String> description;

        protected NoInputBuilder(String descriptor, Optional<String> description, PolicyDescriptionContext ctx,
                String title, String summary, Optional<String> help) {
            // The untyped describer is chosen here, when the builder is created. With a description
            // it always returns that text. Without one it joins the present value descriptions
            // with commas. A later withDescription replaces it with that fixed text.
            super(descriptor, ctx, title, summary, help,
                    description.map(desc -> (Function<List<Optional<String>>, String>) o -> desc).orElse(
                            ValueDescribers.joinPresentValueDescriber(",")),
                    ImmutableList.of());
            this.description = description;
        }

        /**
         * Both the addInput path and build() on this builder use the given text.
         */
        public NoInputBuilder withDescription(String desc) {
            this.description = Optional.of(desc);
            // Replaces any describer set earlier through withValueDescriber on this builder.
            withValueDescriber(o -> desc);
            return this;
        }

        /**
         * Switches to the typed chain and fixes the new describer now. With description text it
         * always returns that text; otherwise it returns input1's described value, or the empty
         * string when describeValue is empty. Untyped inputs already added, and any untyped
         * describer, are not passed on.
         */
        public <T1, I1 extends Input<T1, ?>> Builder1<T1, I1> addInput(I1 input1) {
            return new Builder1<>(descriptor, context, title, summary, help,
                    description.map(desc -> (Function<I1, String>) o -> desc)
                            .orElse(input -> input.describeValue().orElse("")),
                    input1);
        }
    }

    /**
     * Concrete UntypedBuilder whose public constructor takes every setting directly, including the
     * describer and the starting inputs.
     */
    public static class UntypedBuilderImpl extends UntypedBuilder<UntypedBuilderImpl> {

        public UntypedBuilderImpl(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function<List<Optional<String>>, String> orElse, List<Input<?, ?>> inputs) {
            super(descriptor, context, title, summary, help, orElse, inputs);
        }

    };

    /**
     * Collects any number of inputs without tracking their types. Its describer receives one
     * Optional per input, holding that input's describeValue result, in the order the inputs were
     * added.
     */
    public static class UntypedBuilder<B extends UntypedBuilder<B>> extends Builder<B> {
        private Function<List<Optional<String>>, String> valueDescriber;
        private List<Input<?, ?>> inputs;

        protected UntypedBuilder(String descriptor, PolicyDescriptionContext ctx, String title, String summary,
                Optional<String> help, Function<List<Optional<String>>, String> valueDescriber,
                List<Input<?, ?>> inputs) {
            super(descriptor, ctx, title, summary, help);
            this.valueDescriber = valueDescriber;
            // Copies the list so that addInputUntyped never writes into the caller's list. The
            // empty ImmutableList passed by NoInputBuilder could not accept additions.
            this.inputs = new ArrayList<>(inputs);
        }

        /**
         * Returns UntypedBuilder<B> rather than B. A following withTitle still returns B, but
         * NoInputBuilder's own methods such as addInput need a cast after this call.
         */
        public UntypedBuilder<B> withValueDescriber(Function<List<Optional<String>>, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        /**
         * Duplicates are kept: each copy appears in the input list and contributes its own value
         * to the describer.
         */
        public UntypedBuilder<B> addInputUntyped(Input<?, ?> input) {
            inputs.add(input);
            return this;
        }

        public PolicyDescription build() {
            // The built description receives a copy of this list. Inputs added to this builder
            // afterwards do not show up in that description.
            return new PolicyDescriptionUntyped(descriptor, context, title, summary, help, valueDescriber,
                    new ArrayList<>(inputs));
        }
    }

    /**
     * Typed builder for one input. The input is fixed at creation; only the describer and the
     * shared settings can still change.
     */
    public static class Builder1<T1, I1 extends Input<T1, ?>> extends Builder<Builder1<T1, I1>> {

        private final I1 input1;
        /**
         * Receives input1 itself, so a describer can read any property of the input, not only its
         * described value.
         */
        protected Function<I1, String> valueDescriber;

        protected Builder1(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function<I1, String> valueDescriber, I1 input1) {
            super(descriptor, context, title, summary, help);
            this.input1 = input1;
            this.valueDescriber = valueDescriber;
        }

        /**
         * The new describer ignores input2 and calls this builder's describer with input1, so the
         * text stays the same until withValueDescriber is called on the new builder. The lambda
         * reads the field when it runs, so a later withValueDescriber on this Builder1 still
         * changes the Builder2's output. Example: with the description "Fade",
         * addInput(a).addInput(b) describes as (i1, i2) -> "Fade".
         */
        public <T2, I2 extends Input<T2, ?>> Builder2<T1, T2, I1, I2> addInput(I2 input2) {
            return new Builder2<>(descriptor, context, title, summary, help,
                    (i1, i2) -> valueDescriber.apply(i1), input1, input2);
        }

        /**
         * Also affects describers of builders already derived from this one through addInput,
         * because their lambdas read this field at call time.
         */
        public Builder1<T1, I1> withValueDescriber(Function<I1, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        /**
         * Each call creates a separate description that shares the same input and describer
         * objects.
         */
        public PolicyDescription build() {
            return new PolicyDescription1<>(descriptor, context, title, summary, help, valueDescriber, input1);
        }
    }

    /**
     * Holds two typed inputs and a describer that receives both.
     */
    public static class Builder2<T1, T2, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>>
            extends Builder<Builder2<T1, T2, I1, I2>> {

        private final I1 input1;
        private final I2 input2;
        protected Function2<I1, I2, String> valueDescriber;

        public Builder2(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function2<I1, I2, String> valueDescriber, I1 input1, I2 input2) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.input1 = input1;
            this.input2 = input2;
        }

        /**
         * Same pattern as Builder1.addInput: the three-input describer drops input3 and delegates
         * to this builder's describer field as it stands when it runs.
         */
        public <T3, I3 extends Input<T3, ?>> Builder3<T1, T2, T3, I1, I2, I3> addInput(I3 input3) {
            return new Builder3<>(descriptor, context, title, summary, help,
                    (i1, i2, i3) -> valueDescriber.apply(i1, i2), input1, input2, input3);
        }

        public Builder2<T1, T2, I1, I2> withValueDescriber(Function2<I1, I2, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        /**
         * The built description takes its text from the Function2 alone; the one-input form passed
         * to PolicyDescription1 is not used for its getDescription.
         */
        public PolicyDescription build() {
            return new PolicyDescription2<>(descriptor, context, title, summary, help, valueDescriber, input1, input2);
        }
    }

    /**
     * Holds three typed inputs; chains to Builder4 or builds a PolicyDescription3.
     */
    public static class Builder3<T1, T2, T3, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>>
            extends Builder<Builder3<T1, T2, T3, I1, I2, I3>> {

        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        protected Function3<I1, I2, I3, String> valueDescriber;

        public Builder3(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function3<I1, I2, I3, String> valueDescriber, I1 input1, I2 input2, I3 input3) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
        }

        /**
         * Example of the carried describer: after builder("d",
         * ctx).addInput(a).addInput(b).addInput(c).addInput(d) with no description text, the
         * four-input describer returns a's described value, or "", and ignores b, c and d.
         */
        public <T4, I4 extends Input<T4, ?>> Builder4<T1, T2, T3, T4, I1, I2, I3, I4> addInput(I4 input4) {
            return new Builder4<>(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4) -> valueDescriber.apply(i1, i2, i3), input1, input2, input3, input4);
        }

        public Builder3<T1, T2, T3, I1, I2, I3> withValueDescriber(Function3<I1, I2, I3, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        public PolicyDescription build() {
            return new PolicyDescription3<>(descriptor, context, title, summary, help, valueDescriber, input1, input2,
                    input3);
        }
    }

    /**
     * Holds four typed inputs; chains to Builder5 or builds a PolicyDescription4.
     */
    public static class Builder4<T1, T2, T3, T4, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>>
            extends Builder<Builder4<T1, T2, T3, T4, I1, I2, I3, I4>> {

        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        protected Function4<I1, I2, I3, I4, String> valueDescriber;

        public Builder4(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function4<I1, I2, I3, I4, String> valueDescriber, I1 input1, I2 input2, I3 input3,
                I4 input4) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
        }

        /**
         * The five-input describer drops input5 and calls this builder's current four-input
         * describer.
         */
        public <T5, I5 extends Input<T5, ?>> Builder5<T1, T2, T3, T4, T5, I1, I2, I3, I4, I5> addInput(I5 input5) {
            return new Builder5<>(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4, i5) -> valueDescriber.apply(i1, i2, i3, i4), input1, input2, input3, input4, input5);
        }

        public Builder4<T1, T2, T3, T4, I1, I2, I3, I4> withValueDescriber(Function4<I1, I2, I3, I4, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        public PolicyDescription build() {
            return new PolicyDescription4<>(descriptor, context, title, summary, help, valueDescriber, input1, input2,
                    input3, input4);
        }
    }

    /**
     * Holds five typed inputs; chains to Builder6 or builds a PolicyDescription5.
     */
    public static class Builder5<T1, T2, T3, T4, T5, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>, I5 extends Input<T5, ?>>
            extends Builder<Builder5<T1, T2, T3, T4, T5, I1, I2, I3, I4, I5>> {

        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        protected Function5<I1, I2, I3, I4, I5, String> valueDescriber;

        public Builder5(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function5<I1, I2, I3, I4, I5, String> valueDescriber, I1 input1, I2 input2,
                I3 input3, I4 input4, I5 input5) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
            this.input5 = input5;
        }

        /**
         * The six-input describer drops input6 and delegates to this builder's describer field
         * when applied.
         */
        public <T6, I6 extends Input<T6, ?>> Builder6<T1, T2, T3, T4, T5, T6, I1, I2, I3, I4, I5, I6> addInput(I6 input6) {
            return new Builder6<>(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4, i5, i6) -> valueDescriber.apply(i1, i2, i3, i4, i5), input1, input2, input3, input4,
                    input5, input6);
        }

        public Builder5<T1, T2, T3, T4, T5, I1, I2, I3, I4, I5> withValueDescriber(
                Function5<I1, I2, I3, I4, I5, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        public PolicyDescription build() {
            return new PolicyDescription5<>(descriptor, context, title, summary, help, valueDescriber, input1, input2,
                    input3, input4, input5);
        }
    }

    /**
     * Holds six typed inputs; chains to Builder7 or builds a PolicyDescription6.
     */
    public static class Builder6<T1, T2, T3, T4, T5, T6, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>, I5 extends Input<T5, ?>, I6 extends Input<T6, ?>>
            extends Builder<Builder6<T1, T2, T3, T4, T5, T6, I1, I2, I3, I4, I5, I6>> {

        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;
        protected Function6<I1, I2, I3, I4, I5, I6, String> valueDescriber;

        public Builder6(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function6<I1, I2, I3, I4, I5, I6, String> valueDescriber, I1 input1, I2 input2,
                I3 input3, I4 input4, I5 input5, I6 input6) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
            this.input5 = input5;
            this.input6 = input6;
        }

        /**
         * The seven-input describer drops input7 and delegates to this builder's describer field
         * when applied.
         */
        public <T7, I7 extends Input<T7, ?>> Builder7<T1, T2, T3, T4, T5, T6, T7, I1, I2, I3, I4, I5, I6, I7> addInput(
                I7 input7) {
            return new Builder7<>(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4, i5, i6, i7) -> valueDescriber.apply(i1, i2, i3, i4, i5, i6), input1, input2, input3,
                    input4, input5, input6, input7);
        }

        public Builder6<T1, T2, T3, T4, T5, T6, I1, I2, I3, I4, I5, I6> withValueDescriber(
                Function6<I1, I2, I3, I4, I5, I6, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        public PolicyDescription build() {
            return new PolicyDescription6<>(descriptor, context, title, summary, help, valueDescriber, input1, input2,
                    input3, input4, input5, input6);
        }
    }

    /**
     * Holds seven typed inputs; chains to Builder8 or builds a PolicyDescription7.
     */
    public static class Builder7<T1, T2, T3, T4, T5, T6, T7, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>, I5 extends Input<T5, ?>, I6 extends Input<T6, ?>, I7 extends Input<T7, ?>>
            extends Builder<Builder7<T1, T2, T3, T4, T5, T6, T7, I1, I2, I3, I4, I5, I6, I7>> {

        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;
        private final I7 input7;
        protected Function7<I1, I2, I3, I4, I5, I6, I7, String> valueDescriber;

        public Builder7(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function7<I1, I2, I3, I4, I5, I6, I7, String> valueDescriber, I1 input1,
                I2 input2, I3 input3, I4 input4, I5 input5, I6 input6, I7 input7) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
            this.input5 = input5;
            this.input6 = input6;
            this.input7 = input7;
        }

        /**
         * The eight-input describer drops input8 and delegates to this builder's describer field
         * when applied.
         */
        public <T8, I8 extends Input<T8, ?>> Builder8<T1, T2, T3, T4, T5, T6, T7, T8, I1, I2, I3, I4, I5, I6, I7, I8> addInput(
                I8 input8) {
            return new Builder8<>(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4, i5, i6, i7, i8) -> valueDescriber.apply(i1, i2, i3, i4, i5, i6, i7), input1, input2, input3,
                    input4, input5, input6, input7, input8);
        }

        public Builder7<T1, T2, T3, T4, T5, T6, T7, I1, I2, I3, I4, I5, I6, I7> withValueDescriber(
                Function7<I1, I2, I3, I4, I5, I6, I7, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        public PolicyDescription build() {
            return new PolicyDescription7<>(descriptor, context, title, summary, help, valueDescriber, input1, input2,
                    input3, input4, input5, input6, input7);
        }
    }

    /**
     * Last builder in the chain: it has no addInput, so eight is the most inputs a typed
     * description can hold. Larger sets need the untyped builder.
     */
    public static class Builder8<T1, T2, T3, T4, T5, T6, T7, T8, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>, I5 extends Input<T5, ?>, I6 extends Input<T6, ?>, I7 extends Input<T7, ?>, I8 extends Input<T8, ?>>
            extends Builder<Builder8<T1, T2, T3, T4, T5, T6, T7, T8, I1, I2, I3, I4, I5, I6, I7, I8>> {

        private final I1 input1;
        private final I2 input2;
        private final I3 input3;
        private final I4 input4;
        private final I5 input5;
        private final I6 input6;
        private final I7 input7;
        private final I8 input8;
        protected Function8<I1, I2, I3, I4, I5, I6, I7, I8, String> valueDescriber;

        public Builder8(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function8<I1, I2, I3, I4, I5, I6, I7, I8, String> valueDescriber, I1 input1,
                I2 input2, I3 input3, I4 input4, I5 input5, I6 input6, I7 input7, I8 input8) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.input1 = input1;
            this.input2 = input2;
            this.input3 = input3;
            this.input4 = input4;
            this.input5 = input5;
            this.input6 = input6;
            this.input7 = input7;
            this.input8 = input8;
        }

        public Builder8<T1, T2, T3, T4, T5, T6, T7, T8, I1, I2, I3, I4, I5, I6, I7, I8> withValueDescriber(
                Function8<I1, I2, I3, I4, I5, I6, I7, I8, String> valueDescriber) {
            this.valueDescriber = valueDescriber;
            return this;
        }

        public PolicyDescription build() {
            return new PolicyDescription8<>(descriptor, context, title, summary, help, valueDescriber, input1, input2,
                    input3, input4, input5, input6, input7, input8);
        }
    }

    /**
     * Stores the shared settings and implements their getters. Subclasses supply getDescription,
     * getInputs, delete and updateValueFromString.
     */
    public static abstract class AbstractImpl implements PolicyDescription {
        protected final String descriptor;
        protected final PolicyDescriptionContext context;
        protected final String title;
        protected final String summary;
        protected final Optional<String> help;

        public AbstractImpl(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help) {
            super();
            this.descriptor = descriptor;
            this.context = context;
            this.title = title;
            this.summary = summary;
            this.help = help;
        }

        @Override
        public PolicyDescriptionContext getContext() {
            return context;
        }

        @Override
        public String getDescriptor() {
            return descriptor;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public Optional<String> getHelp() {
            return help;
        }

        /**
         * Two descriptions are equal when their descriptors and contexts are equal, whatever their
         * class, title, summary, help or inputs. A description and its updated copy therefore
         * compare equal, and a NoInputs equals a PolicyDescription1 with the same descriptor and
         * context. EqualsBuilder treats two null fields as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PolicyDescription.AbstractImpl)) {
                return false;
            }
            PolicyDescription.AbstractImpl compare = (PolicyDescription.AbstractImpl)obj;
            return new EqualsBuilder()
                .append(descriptor, compare.descriptor)
                .append(context, compare.context)
                .isEquals();
        }

        /**
         * Hashes exactly the fields that equals compares, so equal descriptions get equal hashes.
         * A field added to one method must be added to the other.
         */
        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                .append(descriptor)
                .append(context)
                .toHashCode();
        }
    }

    /**
     * Description with fixed text and no inputs. Updates and deletes have nothing to change, so
     * both return this same instance.
     */
    public static class NoInputs extends AbstractImpl {
        private final String description;

        public NoInputs(String descriptor, String description, PolicyDescriptionContext context, String title,
                String summary, Optional<String> help) {
            super(descriptor, context, title, summary, help);
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public <T> PolicyDescription updateValueFromString(Input<T, ?> input, String newValue) {
            return this;
        }

        @Override
        public PolicyDescription delete() {
            return this;
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of();
        }

    }

    /**
     * Base of the typed hierarchy. Each PolicyDescriptionN extends the class for N-1, adds one
     * input and its own N-argument describer, and overrides getDescription, getInputs and the two
     * tuple steps.
     */
    public static class PolicyDescription1<T1, I1 extends Input<T1, ?>> extends AbstractImpl {
        /**
         * Private, so each level keeps its own describer under the same name. Each level's inner
         * tuple class resolves the name to its own level's field.
         */
        private final Function<I1, String> valueDescriber;
        protected final I1 input1;

        /**
         * Carries the inputs collected so far during an update or delete. As an inner class it
         * takes descriptor, context, title, summary, help and describer from the enclosing
         * description, and only the inputs from the tuple.
         */
        class UpdateTuple1 implements UpdateTuple {
            protected final I1 input1;

            public UpdateTuple1(I1 input1) {
                super();
                this.input1 = input1;
            }

            @Override
            public PolicyDescription recreatePolicyDescription() {
                // input1 here is the tuple's field, which shadows the enclosing description's
                // input1.
                return new PolicyDescription1<>(descriptor, context, title, summary, help, valueDescriber, input1);
            }
        }

        public PolicyDescription1(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function<I1, String> valueDescriber, I1 input1) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.input1 = input1;
        }

        @Override
        public String getDescription() {
            // Passes input1 itself; what happens when the input has no value is up to the
            // describer.
            return valueDescriber.apply(input1);
        }

        /**
         * deleteForTuple is overridden at every level, so the tuple returned for a
         * PolicyDescriptionN holds all N inputs and recreates a PolicyDescriptionN. The method is
         * final so that subclasses cannot bypass this path.
         */
        @Override
        public final PolicyDescription delete() {
            return deleteForTuple().recreatePolicyDescription();
        }

        @Override
        public final <T> PolicyDescription updateValueFromString(Input<T, ?> input, String newValue) {
            return updateIfThisInput(input, newValue).recreatePolicyDescription();
        }

        /**
         * The cast is unchecked; because of erasure, nothing checks the returned type here.
         */
        protected PolicyDescription1<T1, I1>.UpdateTuple1 deleteForTuple() {
            return new UpdateTuple1((I1) input1.delete());
        }

        /**
         * Matches by equals, not identity. A non-matching input is kept as is; a matching one is
         * replaced by its own updateValueFromString result.
         */
        protected <T> PolicyDescription1<T1, I1>.UpdateTuple1 updateIfThisInput(Input<T, ?> input,
                String newValue) {
            if (!input1.equals(input)) {
                return new UpdateTuple1(input1);
            }
            I1 updateValueFromString = (I1) input1.updateValueFromString(newValue);
            return new UpdateTuple1(updateValueFromString);
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of(input1);
        }
    }

    public static class PolicyDescription2<T1, T2, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>>
            extends PolicyDescription1<T1, I1> {
        private final Function2<I1, I2, String> valueDescriber;
        protected final I2 input2;

        class UpdateTuple2 extends PolicyDescription1<T1, I1>.UpdateTuple1 {
            protected final I2 input2;

            public UpdateTuple2(I1 input1, I2 input2) {
                super(input1);
                this.input2 = input2;
            }

            @Override
            public PolicyDescription recreatePolicyDescription() {
                // valueDescriber resolves to PolicyDescription2's Function2 field, because the
                // tuple classes declare no field with that name.
                return new PolicyDescription2<>(descriptor, context, title, summary, help, valueDescriber, input1,
                        input2);
            }

        }

        public PolicyDescription2(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function2<I1, I2, String> valueDescriber, I1 input1, I2 input2) {
            // The describer passed to the parent returns "". getDescription is overridden below,
            // so this description's text comes from the two-argument describer.
            super(descriptor, context, title, summary, help, (i1) -> "", input1);
            this.input2 = input2;
            this.valueDescriber = valueDescriber;
        }

        @Override
        public String getDescription() {
            // Example: for builder("d", "Fade", ctx).addInput(a).addInput(b).build(), the
            // describer is (i1, i2) -> "Fade", so this returns "Fade" whatever a and b hold.
            return valueDescriber.apply(input1, input2);
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of(input1, input2);
        }

        @Override
        protected UpdateTuple2 deleteForTuple() {
            // The parent level deletes input1 first. Only the tuple's input1 is read from its
            // result, and the parent's tuple object is then discarded.
            PolicyDescription1<T1, I1>.UpdateTuple1 updateTupleSuper = super.deleteForTuple();
            return createUpdateTuple(updateTupleSuper, (I2) input2.delete());
        }

        @Override
        protected <T> UpdateTuple2 updateIfThisInput(Input<T, ?> input, String newValue) {
            // Each level checks its own input independently, so an input object placed at two
            // positions is updated at both. Example: PolicyDescription3 over a, b, c with
            // update(b, "5"): level 1 keeps a, level 2 replaces b with
            // b.updateValueFromString("5"), level 3 keeps c, and the result is a new
            // PolicyDescription3 over a, b', c.
            PolicyDescription1<T1, I1>.UpdateTuple1 updateTupleSuper = super.updateIfThisInput(input, newValue);
            if (!input2.equals(input)) {
                return createUpdateTuple(updateTupleSuper, input2);
            }
            return createUpdateTuple(updateTupleSuper, (I2) input2.updateValueFromString(newValue));
        }

        /**
         * Copying the parent's input1 into a tuple of this level is what makes
         * recreatePolicyDescription produce a PolicyDescription2 rather than a PolicyDescription1.
         */
        private UpdateTuple2 createUpdateTuple(PolicyDescription1<T1, I1>.UpdateTuple1 updateTupleSuper, I2 i2) {
            return new UpdateTuple2(updateTupleSuper.input1, i2);
        }
    }

    public static class PolicyDescription3<T1, T2, T3, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>>
            extends PolicyDescription2<T1, T2, I1, I2> {
        private final Function3<I1, I2, I3, String> valueDescriber;
        protected final I3 input3;

        public PolicyDescription3(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function3<I1, I2, I3, String> valueDescriber, I1 input1, I2 input2, I3 input3) {
            // The two-argument describer given to the parent calls this one with null as input3.
            // This level's getDescription uses the full describer with the real input3.
            super(descriptor, context, title, summary, help, (i1, i2) -> valueDescriber.apply(i1, i2, null), input1,
                    input2);
            this.input3 = input3;
            this.valueDescriber = valueDescriber;
        }

        @Override
        public String getDescription() {
            return valueDescriber.apply(input1, input2, input3);
        }
        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of(input1, input2, input3);
        }

        @Override
        protected UpdateTuple3 deleteForTuple() {
            // Inputs one and two come from the parent levels; only input3 is deleted here.
            PolicyDescription2<T1, T2, I1, I2>.UpdateTuple2 updateTupleSuper = super.deleteForTuple();
            return createUpdateTuple(updateTupleSuper, (I3) input3.delete());
        }

        @Override
        protected <T> UpdateTuple3 updateIfThisInput(Input<T, ?> input, String newValue) {
            // The parent levels handle inputs one and two; this level then compares the argument
            // with input3 only.
            PolicyDescription2<T1, T2, I1, I2>.UpdateTuple2 updateTupleSuper = super.updateIfThisInput(input, newValue);
            if (!input3.equals(input)) {
                return createUpdateTuple(updateTupleSuper, input3);
            }
            return createUpdateTuple(updateTupleSuper, (I3) input3.updateValueFromString(newValue));
        }

        private UpdateTuple3 createUpdateTuple(PolicyDescription2<T1, T2, I1, I2>.UpdateTuple2 updateTupleSuper, I3 i3) {
            return new UpdateTuple3(updateTupleSuper.input1, updateTupleSuper.input2, i3);
        }

        /**
         * Adds input3 to the inherited tuple fields; it is created only through createUpdateTuple.
         */
        class UpdateTuple3 extends PolicyDescription2<T1, T2, I1, I2>.UpdateTuple2 {
            protected final I3 input3;

            public UpdateTuple3(I1 input1, I2 input2, I3 input3) {
                super(input1, input2);
                this.input3 = input3;
            }

            @Override
            public PolicyDescription recreatePolicyDescription() {
                // Rebuilds with this level's Function3 and the tuple's three inputs, keeping every
                // other setting of the enclosing description.
                return new PolicyDescription3<>(descriptor, context, title, summary, help, valueDescriber, input1,
                        input2, input3);
            }

        }
    }

    /**
     * Four-input level, built the same way as PolicyDescription3. The describer given to the
     * parent calls this one with null as input4.
     */
    public static class PolicyDescription4<T1, T2, T3, T4, I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>>
            extends PolicyDescription3<T1, T2, T3, I1, I2, I3> {
        private final Function4<I1, I2, I3, I4, String> valueDescriber;
        protected final I4 input4;

        public PolicyDescription4(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function4<I1, I2, I3, I4, String> valueDescriber, I1 input1, I2 input2, I3 input3,
                I4 input4) {
            super(descriptor, context, title, summary, help, (i1, i2, i3) -> valueDescriber.apply(i1, i2, i3, null),
                    input1, input2, input3);
            this.input4 = input4;
            this.valueDescriber = valueDescriber;
        }

        @Override
        public String getDescription() {
            return valueDescriber.apply(input1, input2, input3, input4);
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of(input1, input2, input3, input4);
        }

        @Override
        protected UpdateTuple4 deleteForTuple() {
            PolicyDescription3<T1, T2, T3, I1, I2, I3>.UpdateTuple3 updateTupleSuper = super.deleteForTuple();
            return createUpdateTuple(updateTupleSuper, (I4) input4.delete());
        }

        @Override
        protected <T> UpdateTuple4 updateIfThisInput(Input<T, ?> input, String newValue) {
            // Example: over a, b, c, d, an update with an argument equal to none of them keeps
            // every input. The result is a new PolicyDescription4 that AbstractImpl.equals treats
            // as equal to this one.
            PolicyDescription3<T1, T2, T3, I1, I2, I3>.UpdateTuple3 updateTupleSuper = super.updateIfThisInput(input, newValue);
            if (!input4.equals(input)) {
                return createUpdateTuple(updateTupleSuper, input4);
            }
            return createUpdateTuple(updateTupleSuper, (I4) input4.updateValueFromString(newValue));
        }

        private UpdateTuple4 createUpdateTuple(PolicyDescription3<T1, T2, T3, I1, I2, I3>.UpdateTuple3 updateTupleSuper,
                I4 i4) {
            return new UpdateTuple4(updateTupleSuper.input1, updateTupleSuper.input2, updateTupleSuper.input3, i4);
        }

        class UpdateTuple4 extends PolicyDescription3<T1, T2, T3, I1, I2, I3>.UpdateTuple3 {
            protected final I4 input4;

            public UpdateTuple4(I1 input1, I2 input2, I3 input3, I4 input4) {
                super(input1, input2, input3);
                this.input4 = input4;
            }

            @Override
            public PolicyDescription recreatePolicyDescription() {
                return new PolicyDescription4<>(descriptor, context, title, summary, help, valueDescriber, input1,
                        input2, input3, input4);
            }

        }
    }

    /**
     * Five-input level; the describer given to the parent calls this one with null as input5.
     */
    public static class PolicyDescription5<T1, T2, T3, T4, T5, 
            I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>, I5 extends Input<T5, ?>>
            extends PolicyDescription4<T1, T2, T3, T4, I1, I2, I3, I4>{

        private final Function5<I1, I2, I3, I4, I5, String> valueDescriber;
        protected final I5 input5;

        public PolicyDescription5(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function5<I1, I2, I3, I4, I5, String> valueDescriber, I1 input1, I2 input2,
                I3 input3, I4 input4, I5 input5) {
            super(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4) -> valueDescriber.apply(i1, i2, i3, i4, null), input1, input2, input3, input4);
            this.input5 = input5;
            this.valueDescriber = valueDescriber;
        }

        @Override
        public String getDescription() {
            return valueDescriber.apply(input1, input2, input3, input4, input5);
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of(input1, input2, input3, input4, input5);
        }

        /**
         * Each level calls super first, so delete runs on input1 first and on input5 last.
         */
        @Override
        protected UpdateTuple5 deleteForTuple() {
            PolicyDescription4<T1, T2, T3, T4, I1, I2, I3, I4>.UpdateTuple4 updateTupleSuper = super.deleteForTuple();
            return createUpdateTuple(updateTupleSuper, (I5) input5.delete());
        }

        @Override
        protected <T> UpdateTuple5 updateIfThisInput(Input<T, ?> input, String newValue) {
            PolicyDescription4<T1, T2, T3, T4, I1, I2, I3, I4>.UpdateTuple4 updateTupleSuper = super.updateIfThisInput(input, newValue);
            if (!input5.equals(input)) {
                return createUpdateTuple(updateTupleSuper, input5);
            }
            return createUpdateTuple(updateTupleSuper, (I5) input5.updateValueFromString(newValue));
        }

        private UpdateTuple5 createUpdateTuple(PolicyDescription4<T1, T2, T3, T4, I1, I2, I3, I4>.UpdateTuple4 updateTupleSuper,
                I5 i5) {
            return new UpdateTuple5(updateTupleSuper.input1, updateTupleSuper.input2, updateTupleSuper.input3,
                    updateTupleSuper.input4, i5);
        }

        /**
         * Adds input5 to the inherited tuple fields; recreation uses this level's Function5.
         */
        class UpdateTuple5 extends PolicyDescription4<T1, T2, T3, T4, I1, I2, I3, I4>.UpdateTuple4 {
            protected final I5 input5;

            public UpdateTuple5(I1 input1, I2 input2, I3 input3, I4 input4, I5 input5) {
                super(input1, input2, input3, input4);
                this.input5 = input5;
            }

            @Override
            public PolicyDescription recreatePolicyDescription() {
                return new PolicyDescription5<>(descriptor, context, title, summary, help, valueDescriber, input1,
                        input2, input3, input4, input5);
            }

        }
    }

    /**
     * Six-input level; the describer given to the parent calls this one with null as input6.
     */
    public static class PolicyDescription6<T1, T2, T3, T4, T5, T6,
            I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>, I5 extends Input<T5, ?>, I6 extends Input<T6, ?>>
            extends PolicyDescription5<T1, T2, T3, T4, T5, I1, I2, I3, I4, I5>{

        private final Function6<I1, I2, I3, I4, I5, I6, String> valueDescriber;
        protected final I6 input6;

        public PolicyDescription6(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function6<I1, I2, I3, I4, I5, I6, String> valueDescriber, I1 input1, I2 input2,
                I3 input3, I4 input4, I5 input5, I6 input6) {
            super(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4, i5) -> valueDescriber.apply(i1, i2, i3, i4, i5, null), input1, input2, input3, input4, input5);
            this.input6 = input6;
            this.valueDescriber = valueDescriber;
        }

        @Override
        public String getDescription() {
            return valueDescriber.apply(input1, input2, input3, input4, input5, input6);
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of(input1, input2, input3, input4, input5, input6);
        }

        @Override
        protected UpdateTuple6 deleteForTuple() {
            PolicyDescription5<T1, T2, T3, T4, T5, I1, I2, I3, I4, I5>.UpdateTuple5 updateTupleSuper = super.deleteForTuple();
            return createUpdateTuple(updateTupleSuper, (I6) input6.delete());
        }

        /**
         * Calls equals once for this level after the five parent levels have done the same for
         * their inputs.
         */
        @Override
        protected <T> UpdateTuple6 updateIfThisInput(Input<T, ?> input, String newValue) {
            PolicyDescription5<T1, T2, T3, T4, T5, I1, I2, I3, I4, I5>.UpdateTuple5 updateTupleSuper = super.updateIfThisInput(input, newValue);
            if (!input6.equals(input)) {
                return createUpdateTuple(updateTupleSuper, input6);
            }
            return createUpdateTuple(updateTupleSuper, (I6)input6.updateValueFromString(newValue));
        }

        private UpdateTuple6 createUpdateTuple(PolicyDescription5<T1, T2, T3, T4, T5, I1, I2, I3, I4, I5>.UpdateTuple5 updateTupleSuper,
                I6 i6) {
            return new UpdateTuple6(updateTupleSuper.input1, updateTupleSuper.input2, updateTupleSuper.input3,
                    updateTupleSuper.input4, updateTupleSuper.input5, i6);
        }

        class UpdateTuple6 extends PolicyDescription5<T1, T2, T3, T4, T5, I1, I2, I3, I4, I5>.UpdateTuple5 {
            protected final I6 input6;

            public UpdateTuple6(I1 input1, I2 input2, I3 input3, I4 input4, I5 input5, I6 input6) {
                super(input1, input2, input3, input4, input5);
                this.input6 = input6;
            }

            @Override
            public PolicyDescription recreatePolicyDescription() {
                return new PolicyDescription6<>(descriptor, context, title, summary, help, valueDescriber, input1,
                        input2, input3, input4, input5, input6);
            }

        }
    }

    /**
     * Seven-input level; the describer given to the parent calls this one with null as input7.
     */
    public static class PolicyDescription7<T1, T2, T3, T4, T5, T6, T7,
            I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>, I5 extends Input<T5, ?>, I6 extends Input<T6, ?>, I7 extends Input<T7, ?>>
            extends PolicyDescription6<T1, T2, T3, T4, T5, T6, I1, I2, I3, I4, I5, I6>{

        private final Function7<I1, I2, I3, I4, I5, I6, I7, String> valueDescriber;
        protected final I7 input7;

        public PolicyDescription7(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function7<I1, I2, I3, I4, I5, I6, I7, String> valueDescriber, I1 input1, I2 input2,
                I3 input3, I4 input4, I5 input5, I6 input6, I7 input7) {
            super(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4, i5, i6) -> valueDescriber.apply(i1, i2, i3, i4, i5, i6, null), input1, input2, input3, input4, input5, input6);
            this.input7 = input7;
            this.valueDescriber = valueDescriber;
        }

        @Override
        public String getDescription() {
            return valueDescriber.apply(input1, input2, input3, input4, input5, input6, input7);
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of(input1, input2, input3, input4, input5, input6, input7);
        }

        /**
         * Deletes inputs one to six through the parent levels, then input7.
         */
        @Override
        protected UpdateTuple7 deleteForTuple() {
            PolicyDescription6<T1, T2, T3, T4, T5, T6, I1, I2, I3, I4, I5, I6>.UpdateTuple6 updateTupleSuper = super.deleteForTuple();
            return createUpdateTuple(updateTupleSuper, (I7) input7.delete());
        }

        @Override
        protected <T> UpdateTuple7 updateIfThisInput(Input<T, ?> input, String newValue) {
            PolicyDescription6<T1, T2, T3, T4, T5, T6, I1, I2, I3, I4, I5, I6>.UpdateTuple6 updateTupleSuper = super.updateIfThisInput(input, newValue);
            if (!input7.equals(input)) {
                return createUpdateTuple(updateTupleSuper, input7);
            }
            return createUpdateTuple(updateTupleSuper, (I7)input7.updateValueFromString(newValue));
        }

        private UpdateTuple7 createUpdateTuple(PolicyDescription6<T1, T2, T3, T4, T5, T6, I1, I2, I3, I4, I5, I6>.UpdateTuple6 updateTupleSuper,
                I7 i7) {
            return new UpdateTuple7(updateTupleSuper.input1, updateTupleSuper.input2, updateTupleSuper.input3,
                    updateTupleSuper.input4, updateTupleSuper.input5, updateTupleSuper.input6, i7);
        }

        class UpdateTuple7 extends PolicyDescription6<T1, T2, T3, T4, T5, T6, I1, I2, I3, I4, I5, I6>.UpdateTuple6 {
            protected final I7 input7;

            public UpdateTuple7(I1 input1, I2 input2, I3 input3, I4 input4, I5 input5, I6 input6, I7 input7) {
                super(input1, input2, input3, input4, input5, input6);
                this.input7 = input7;
            }

            @Override
            public PolicyDescription recreatePolicyDescription() {
                return new PolicyDescription7<>(descriptor, context, title, summary, help, valueDescriber, input1,
                        input2, input3, input4, input5, input6, input7);
            }

        }
    }

    /**
     * Top of the typed hierarchy. An update or delete here walks all eight levels and builds one
     * tuple object per level.
     */
    public static class PolicyDescription8<T1, T2, T3, T4, T5, T6, T7, T8, 
            I1 extends Input<T1, ?>, I2 extends Input<T2, ?>, I3 extends Input<T3, ?>, I4 extends Input<T4, ?>, I5 extends Input<T5, ?>, I6 extends Input<T6, ?>, I7 extends Input<T7, ?>, I8 extends Input<T8, ?>>
            extends PolicyDescription7<T1, T2, T3, T4, T5, T6, T7, I1, I2, I3, I4, I5, I6, I7>{

        private final Function8<I1, I2, I3, I4, I5, I6, I7, I8, String> valueDescriber;
        protected final I8 input8;

        public PolicyDescription8(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function8<I1, I2, I3, I4, I5, I6, I7, I8, String> valueDescriber, I1 input1, I2 input2,
                I3 input3, I4 input4, I5 input5, I6 input6, I7 input7, I8 input8) {
            super(descriptor, context, title, summary, help,
                    (i1, i2, i3, i4, i5, i6, i7) -> valueDescriber.apply(i1, i2, i3, i4, i5, i6, i7, null), input1, input2, input3, input4, input5, input6, input7);
            this.input8 = input8;
            this.valueDescriber = valueDescriber;
        }

        @Override
        public String getDescription() {
            return valueDescriber.apply(input1, input2, input3, input4, input5, input6, input7, input8);
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            return ImmutableList.of(input1, input2, input3, input4, input5, input6, input7, input8);
        }

        @Override
        protected UpdateTuple8 deleteForTuple() {
            // Creates tuples of seven lower levels on the way up; only the final UpdateTuple8
            // recreates a description.
            PolicyDescription7<T1, T2, T3, T4, T5, T6, T7, I1, I2, I3, I4, I5, I6, I7>.UpdateTuple7 updateTupleSuper = super.deleteForTuple();
            return createUpdateTuple(updateTupleSuper, (I8) input8.delete());
        }

        @Override
        protected <T> UpdateTuple8 updateIfThisInput(Input<T, ?> input, String newValue) {
            PolicyDescription7<T1, T2, T3, T4, T5, T6, T7, I1, I2, I3, I4, I5, I6, I7>.UpdateTuple7 updateTupleSuper = super.updateIfThisInput(input, newValue);
            if (!input8.equals(input)) {
                return createUpdateTuple(updateTupleSuper, input8);
            }
            return createUpdateTuple(updateTupleSuper, (I8)input8.updateValueFromString(newValue));
        }

        private UpdateTuple8 createUpdateTuple(PolicyDescription7<T1, T2, T3, T4, T5, T6, T7, I1, I2, I3, I4, I5, I6, I7>.UpdateTuple7 updateTupleSuper,
                I8 i8) {
            return new UpdateTuple8(updateTupleSuper.input1, updateTupleSuper.input2, updateTupleSuper.input3,
                    updateTupleSuper.input4, updateTupleSuper.input5, updateTupleSuper.input6, updateTupleSuper.input7, i8);
        }

        class UpdateTuple8 extends PolicyDescription7<T1, T2, T3, T4, T5, T6, T7, I1, I2, I3, I4, I5, I6, I7>.UpdateTuple7 {
            protected final I8 input8;

            public UpdateTuple8(I1 input1, I2 input2, I3 input3, I4 input4, I5 input5, I6 input6, I7 input7, I8 input8) {
                super(input1, input2, input3, input4, input5, input6, input7);
                this.input8 = input8;
            }

            @Override
            public PolicyDescription recreatePolicyDescription() {
                return new PolicyDescription8<>(descriptor, context, title, summary, help, valueDescriber, input1,
                        input2, input3, input4, input5, input6, input7, input8);
            }

        }
    }

    /**
     * Description over a list of inputs of any count and type. Delete and update build a new list
     * and a new instance rather than changing this one.
     */
    public static class PolicyDescriptionUntyped extends AbstractImpl {
        private final Function<List<Optional<String>>, String> valueDescriber;
        protected final List<Input<?, ?>> inputs;

        /**
         * Stores the list reference without copying it.
         */
        public PolicyDescriptionUntyped(String descriptor, PolicyDescriptionContext context, String title, String summary,
                Optional<String> help, Function<List<Optional<String>>, String> valueDescriber, List<Input<?, ?>> inputs) {
            super(descriptor, context, title, summary, help);
            this.valueDescriber = valueDescriber;
            this.inputs = inputs;
        }

        @Override
        public String getDescription() {
            // Example: inputs whose described values are "a", empty and "c", with
            // joinPresentValueDescriber(","), give "a,c". With no inputs the joined text is the
            // empty string.
            return valueDescriber.apply(inputs.stream().map(Input::describeValue).collect(Collectors.toList()));
        }

        @Override
        public final PolicyDescription delete() {
            // Calls delete on every input in list order without matching, and keeps the same
            // describer.
            return new PolicyDescriptionUntyped(descriptor, context, title, summary, help, valueDescriber,
                    inputs.stream().map(Input::delete).collect(Collectors.toList()));
        }

        @Override
        public final <T> PolicyDescription updateValueFromString(Input<T, ?> input, String newValue) {
            List<? extends Input<? extends Object, ?>> currentInputs = getInputs();
            // indexOf uses equals and finds only the first match, so when equal inputs appear
            // twice only the earlier one is replaced.
            int indexOf = currentInputs.indexOf(input);
            // Unlike typed descriptions, which return a copy with unchanged inputs, this rejects
            // an argument absent from the list.
            if (indexOf < 0)
                throw new IllegalArgumentException(input + " was not found in the current inputs");
            // The replacement comes from the argument's updateValueFromString, not from the stored
            // element that it equals.
            Input<?, ?> newInput = input.updateValueFromString(newValue);
            // Example: inputs [a, b, c] and update(b, "7"): indexOf is 1, so the new list is [a],
            // then b', then [c]. ImmutableList rejects null elements, so a null input here throws
            // NullPointerException.
            ImmutableList<Input<? extends Object, ?>> newInputs = ImmutableList.<Input<? extends Object, ?>>builder()
                    .addAll(currentInputs.subList(0, indexOf))
                    .add((Input<? extends Object, ?>)newInput)
                    .addAll(currentInputs.subList(indexOf + 1, currentInputs.size()))
                    .build();
            return new PolicyDescriptionUntyped(descriptor, context, title, summary, help, valueDescriber, newInputs);
        }

        @Override
        public List<? extends Input<? extends Object, ?>> getInputs() {
            // Returns the stored list itself. When the description was built by UntypedBuilder,
            // this is a copy of the builder's list.
            return inputs;
        }
    }

    /**
     * Ready-made describers for withValueDescriber and for NoInputBuilder's default.
     */
    public static class ValueDescribers {
        /**
         * Returns a two-input describer that collects Optionals.flattenedStream over both inputs'
         * described values into a String array and passes it to stringArrayFunc. The bounds
         * require Input.Impl inputs.
         */
        public static <I1 extends Input.Impl<?, ?>, I2 extends Input.Impl<?, ?>> Function2<I1, I2, String> defaultStringArray(
                Function<String[], String> stringArrayFunc) {
            return (i1,
                    i2) -> stringArrayFunc.apply(Optionals.flattenedStream(i1.describeValue(), i2.describeValue()).toArray(String[]::new));
        }

        /**
         * Skips empty values without leaving a gap: [of("x"), empty, of("y")] with "," yields
         * "x,y", not "x,,y". An empty list, or one whose values are all empty, yields the empty
         * string.
         */
        public static Function<List<Optional<String>>, String> joinPresentValueDescriber(String delim){
            return l -> l.stream().filter(Optional::isPresent).map(Optional::get).collect(Collectors.joining(delim));
        }
    }
}
