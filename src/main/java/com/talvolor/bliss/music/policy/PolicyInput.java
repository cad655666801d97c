/*
 * Models configurable policy inputs as immutable objects that pair a current value with parsing,
 * description, web-form and configuration-update behaviour. A typed builder collects these
 * settings, and its build() copies them into an Impl. Changing a value never mutates an input:
 * Impl.recreateBuilder copies the common fields into a base builder, and the subclass's
 * updateValue copies them again into its own typed builder and builds a new instance.
 * updateConfigFromString parses a string with the stored fromString function and hands it to a
 * ConfigUpdater, which returns a function that applies the change to a MusicPolicyConfiguration.
 * Each instance is identified by a string id that survives every update, so equality ignores the
 * value.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.util.StringUtils;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/** Interface that describes a way to expose an input to the user. Additional examples of specific
 * implementations of inputs to be added as necessary. */
public interface PolicyInput
{
	/** Interface that describes the common behavior associated with either a single configurable input value */
	public interface Input<T, I extends Input.Impl<T, I>>
	{
		/** Update the {@link MusicPolicyConfiguration} by the input value's string representation */
		public Function<MusicPolicyConfiguration, MusicPolicyConfiguration> updateConfigFromString(String newValue);
		
		/** Update the current value of the input from the string value */
		 public I updateValueFromString(String newValue);
		
		/** Delete the input value and return a new, updated input value */
		public Input<T, I> delete();
		
		/** Return the current value of the input */
		public Optional<T> currentValue();
		
		/**
		 * Human-readable form of the current value, or empty when there is nothing to show.
		 */
		public Optional<String> describeValue();
		
		public Optional<String> getHelpText();
		
		/** Whether or not to build the input into a web form */
		public boolean isHidden();
		
		/** Optional label to be used in a web form */
		public Optional<String> getLabel();
		
		/**
		 * Copies every common setting from commonBuilder into the typed builder, so a subclass can
		 * rebuild its own type from the base builder that Impl.recreateBuilder returns. The casts
		 * are unchecked because commonBuilder's self type is unknown; they rely on both builders
		 * sharing T and I. fromString is not copied here, so callers must first pass
		 * commonBuilder.fromString to the typed builder's constructor.
		 */
		@SuppressWarnings("unchecked")
		public static <T, B extends Builder<T, B, I>, I extends Input.Impl<T, I>> B recreateBuilder(Builder<T, ?, I> commonBuilder, Builder<T, B, I> builder)
		{
			builder = builder.withConfigUpdater((ConfigUpdater<T>)commonBuilder.configUpdater)
				.currentValue(commonBuilder.currentValue)
				.withValueDescriber((Function<T, String>)commonBuilder.valueDescriber)
				.withValueForDescribe((Function<Optional<T>, Optional<T>>)commonBuilder.valueForDescribe)
				.isHidden(commonBuilder.isHidden)
				.withDeleteOp((Function<I, I>)commonBuilder.deleteOp)
				.withId(commonBuilder.id);
			// Help text and label are only set when present, because the with-methods wrap their
			// argument in Optional.of and cannot express absence; otherwise the typed builder
			// keeps its empty default.
			builder = commonBuilder.helpText.<Builder<T, B, I>>map(builder::withHelpText).orElse(builder);
			builder = commonBuilder.label.<Builder<T, B, I>>map(builder::withLabel).orElse(builder);
			// Every with-method returns B, so this cast hands the caller back its concrete builder
			// type.
			return (B)builder;
		}
		
		/** Helper method to define a from string function for a list of split strings */
		public static Function<String, List<String>> fromStringSplitter(String delim)
		{
			// The identity mapping keeps each piece as a string, so "a,b" gives [a, b].
			return fromStringValueSplitter(delim, Function.identity());
		}
		
		/** Helper method to define a from string function for a list of mapped split strings */
		public static <T> Function<String, List<T>> fromStringValueSplitter(String delim, Function<String, T> func)
		{
			// Empty pieces are dropped, so "a,,b," split on "," gives [a, b] and "" gives an empty
			// list. Pieces are not trimmed, so "a, b" keeps " b"; func is then applied to each
			// remaining piece.
			return s -> Splitter.on(delim).omitEmptyStrings().splitToList(s).stream()
				.map(func).collect(Collectors.toList());
		}
		
		/** Helper method to define a from string function for a Boolean */
		public static Function<String, Boolean> fromStringBoolean()
		{
			// Boolean.parseBoolean accepts "true" in any letter case and maps everything else,
			// including null, to false, so "yes" parses as false and parsing never throws.
			return s -> Boolean.parseBoolean(s);
		}
		
		/**
		 * Long.parseLong turns "12" into 12, while "" or "1.5" throws NumberFormatException out of
		 * updateValueFromString or updateConfigFromString.
		 */
		public static Function<String, Long> fromStringLong()
		{
			return s -> Long.parseLong(s);
		}
		
		/** Builder to build the common aspects of the interface */
		public static class Builder<T, B extends Builder<T, B, I>, I extends Input.Impl<T, I>>
		{
			/**
			 * Static, so one counter serves every builder of every input type; each builder
			 * construction takes the next number as its default id.
			 */
			protected static final AtomicInteger ID_COUNTER = new AtomicInteger(0);
			/**
			 * Parser from the submitted string to T. Every typed builder receives it through its
			 * constructor, and rebuilt copies of an input reuse the same function.
			 */
			private final Function<String, T> fromString;
			/**
			 * Empty means the input starts unset; only the protected overload can put an empty
			 * value back.
			 */
			private Optional<T> currentValue = Optional.empty();
			/**
			 * Defaults to returning the same input, so delete() changes nothing unless a type sets
			 * another op.
			 */
			private Function<I, I> deleteOp = DeleteOps.noop();
			private Function<T, String> valueDescriber = ValueDescribers.defaultValueDescriber();
			private Optional<String> helpText = Optional.empty();
			private Optional<String> label = Optional.empty();
			private ConfigUpdater<T> configUpdater = ConfigUpdaters.noop();
			/**
			 * Taken when the builder is constructed, even if withId later replaces it, so the
			 * counter also advances for builders made only to rebuild an existing input.
			 */
			private String id = ID_COUNTER.getAndIncrement() + "";
			private boolean isHidden = false;
			/**
			 * Defaults to passing the value through unchanged; BooleanInput replaces it so that
			 * false is not described.
			 */
			public Function<Optional<T>, Optional<T>> valueForDescribe = t -> t;
			
			/** Build with function to create a type from string */
			public Builder(Function<String, T> fromString)
			{
				this.fromString = fromString;
			}
			
			/** The unique ID to create the input with */
			public B withId(String id)
			{
				// The id alone drives equals and hashCode of the built Impl, so two inputs given
				// the same id are equal whatever their values.
				this.id = id;
				return getThis();
			}
			
			/** Description of the value of the input */
			public B withHelpText(String helpText)
			{
				this.helpText = Optional.of(helpText);
				return getThis();
			}
			
			/** A visual label for the input */
			public B withLabel(String label)
			{
				this.label = Optional.of(label);
				return getThis();
			}
			
			/** A func that will be used to update the configuration when the value is changed */
			public B withConfigUpdater(ConfigUpdater<T> configUpdater)
			{
				this.configUpdater = configUpdater;
				return getThis();
			}
			
			/** Value of the input */
			public B currentValue(T currentValue)
			{
				// Optional.of throws NullPointerException on null, so an unset value can only be
				// given through the Optional overload.
				return currentValue(Optional.of(currentValue));
			}
			
			/** Value of the input */
			protected B currentValue(Optional<T> currentValue)
			{
				this.currentValue = currentValue;
				return getThis();
			}
			
			/** Whether or not the input field should be hidden when building a web form */
			public B isHidden(boolean isHidden)
			{
				this.isHidden = isHidden;
				return getThis();
			}
			
			/** Method that provides a string description off the value */
			public B withValueDescriber(Function<T, String> valueDescriber)
			{
				this.valueDescriber = valueDescriber;
				return getThis();
			}
			
			/** Maps a value to determine what should be used as input to 
			 *  {@link #valueDescriber} which will then be used for convert value to a string. */
			public B withValueForDescribe(Function<Optional<T>, Optional<T>> valueForDescribe)
			{
				// Runs before the describer, e.g. t -> t.filter(v -> v) on a Boolean input turns
				// false into empty, so describeValue gives no text for false.
				this.valueForDescribe = valueForDescribe;
				return getThis();
			}
			
			/** Func to return an updated option that was reset */
			public B withDeleteOp(Function<I, I> deleteOp)
			{
				// Receives the built input and returns its replacement, which delete() hands back
				// unchanged; DeleteOps provides the usual choices.
				this.deleteOp = deleteOp;
				return getThis();
			}
			
			/**
			 * This unchecked cast holds as long as each subclass declares itself as B, as
			 * ListInput.Builder does with Builder<T>.
			 */
			@SuppressWarnings("unchecked")
			protected B getThis()
			{
				return (B)this;
			}
		}
		
		/** Implementation of the common aspects of an input */
		public static abstract class Impl<T, I extends Impl<T, I>> implements Input<T, I>
		{
			private final Function<T, String> valueDescriber;
			private final Optional<T> currentVal;
			private final Optional<String> label;
			private final Optional<String> helpText;
			private final String id;
			private final Function<String, T> fromString;
			private final ConfigUpdater<T> configUpdater;
			private final boolean isHidden;
			private final Function<I, I> deleteOp;
			private final Function<Optional<T>, Optional<T>> valueForDescribe;
			
			/**
			 * Copies every common setting at construction, so changes made to the builder
			 * afterwards do not reach this instance.
			 */
			public Impl(Builder<T, ?, I> builder)
			{
				this.id = builder.id;
				this.fromString = builder.fromString;
				this.configUpdater = builder.configUpdater;
				this.currentVal = builder.currentValue;
				this.deleteOp = builder.deleteOp;
				this.valueDescriber = builder.valueDescriber;
				this.helpText = builder.helpText;
				this.label = builder.label;
				this.isHidden = builder.isHidden;
				this.valueForDescribe = builder.valueForDescribe;
			}
			
			/**
			 * This unchecked cast relies on each concrete subclass passing its own class as I.
			 */
			protected I getThis()
			{
				return (I)this;
			}
			
			@Override
			public Function<MusicPolicyConfiguration, MusicPolicyConfiguration> updateConfigFromString(String newValue)
			{
				// The string is parsed eagerly, so a parse failure throws here rather than when
				// the returned function runs. The value passed on is always present, and the input
				// itself is not changed.
				return configUpdater.apply(Optional.of(fromString(newValue)));
			}
			
			@Override
			public I updateValueFromString(String newValue)
			{
				// Replaces only the value: recreateBuilder copies the common settings, and the
				// subclass's updateValue adds its own fields and builds a new instance, leaving
				// this one unchanged. For example, a StringInput holding "a" given "b" returns a
				// new StringInput holding "b" with the same id.
				return updateValue(recreateBuilder().currentValue(fromString(newValue)));
			}
			
			/**
			 * Returns a base builder, not the subclass's own. It only carries the settings to
			 * updateValue, which copies them into a typed builder. The value is passed as an
			 * Optional so that an unset value stays unset.
			 */
			protected Builder<T, ?, I> recreateBuilder()
			{
				// Constructing this builder advances ID_COUNTER, but the id is overwritten below
				// so the copy keeps this input's identity.
				Builder<T, ?, I> builder = new Builder<>(fromString);
				builder = builder
					.withValueDescriber(valueDescriber)
					.withValueForDescribe(valueForDescribe)
					.currentValue(currentVal)
					.withDeleteOp(deleteOp)
					.isHidden(isHidden);
				// Only present values are copied, because withHelpText and withLabel wrap their
				// argument in Optional.of.
				if (helpText.isPresent())
				{
					builder = builder.withHelpText(helpText.get());
				}
				if (label.isPresent())
				{
					builder = builder.withLabel(label.get());
				}
				builder = builder.withId(id);
				builder = builder.withConfigUpdater(configUpdater);
				
				return builder;
			}
			
			/** Creates a new input value using the current builder. The subclass should override if
			 * it stores anything in addition to the common properties */
			protected abstract I updateValue(Builder<T, ?, I> builder);
			
			
			@Override
			public I delete()
			{
				// deleteOp receives this instance, and its result is returned as is; with the
				// default noop, that is this same object.
				return deleteOp.apply(getThis());
			}
			
			private T fromString(String newValue)
			{
				return fromString.apply(newValue);
			}
			
			@Override
			public Optional<T> currentValue()
			{
				return currentVal;
			}
			
			@Override
			public Optional<String> describeValue()
			{
				// For a BooleanInput built by its builder, true passes the filter and is described
				// as "true", while false or an unset value gives an empty Optional. When the
				// describer returns null, as a mapping describer does for an unmapped value,
				// Optional.map turns that into an empty result.
				return valueForDescribe.apply(currentVal).map(v -> valueDescriber.apply(v));
			}
			
			@Override
			public Optional<String> getHelpText()
			{
				return helpText;
			}
			
			@Override
			public boolean isHidden()
			{
				return isHidden;
			}
			
			@Override
			public Optional<String> getLabel()
			{
				return label;
			}
			
			@Override
			public boolean equals(Object obj)
			{
				// Any Input.Impl subclass is accepted, so inputs of different kinds compare by id
				// alone.
				if (!(obj instanceof Input.Impl))
				{
					return false;
				}
				
				Input.Impl<?, ?> compare = (Input.Impl<?, ?>)obj;
				// Value, label and the other settings are ignored, so an input is equal to any
				// copy made by an update or delete, since those keep the id.
				return id.equals(compare.id);
			}
			
			@Override
			public int hashCode()
			{
				// Uses only the id, matching equals.
				return id.hashCode();
			}
		}
		
		/**
		 * Takes the possibly empty new value and returns a transformation of a
		 * MusicPolicyConfiguration; nothing changes until that returned function is applied.
		 */
		public interface ConfigUpdater<T> extends Function<Optional<T>, Function <MusicPolicyConfiguration, MusicPolicyConfiguration>>
		{
			
		}
	}
	
	/**
	 * Factories for the functions that turn a present value into the text returned by
	 * describeValue.
	 */
	public static class ValueDescribers
	{
		public static <T> Function<T, String> defaultValueDescriber()
		{
			return Object::toString;
		}
		
		public static Function<Boolean, String> booleanValueDescriber(String trueReturn)
		{
			// Describes false as an empty string rather than as no description; for example ("On")
			// gives "On" for true and "" for false.
			return booleanValueDescriber(trueReturn, "");
		}
		
		public static Function<Boolean, String> booleanValueDescriber(String trueReturn, String falseReturn)
		{
			// Unboxes b, so a null Boolean throws NullPointerException.
			return b -> b ? trueReturn : falseReturn;
		}
		
		public static <T> Function<Collection<T>, String> joinerInputValueValueDescriber(String delim, String last)
		{
			return s ->
			{
				// Each element is first turned into a string with toString, and the resulting
				// stream, delim and last are handed to StringUtils.joinWithLast.
				return StringUtils.joinWithLast(s.stream().map(defaultValueDescriber()), delim, last);
			};
		}
		
		public static <T> Function<Collection<T>, String> joinerValueDescriber(String delim)
		{
			// Guava's Joiner uses each element's toString and throws NullPointerException on a
			// null element; [a, b] with ", " gives "a, b".
			return s -> Joiner.on(delim).join(s);
		}
		
		public static <T> Function<T, String> valueDescriber(Map<?, String> mapping)
		{
			// Looks the value up with Map.get, so an unmapped value gives null, which
			// describeValue turns into an empty description.
			return v -> mapping.get(v);
		}
	}
	/** Set of helper methods to update a {@link MusicPolicyConfiguration} */
	public static class ConfigUpdaters
	{
		/**
		 * Writes value.toString() under key when a value is present, e.g. 5 is stored as "5".
		 */
		public static <T> Input.ConfigUpdater<T> defaultStringConfigUpdater(String key)
		{
			return updateSingleValue(key, value -> value.toString());
		}
		
		public static <T> Input.ConfigUpdater<T> noop()
		{
			// Ignores the value and returns a function that leaves the configuration unchanged.
			return (t) -> Function.identity();
		}
		
		public static Input.ConfigUpdater<String> stringConfigUpdater(String key, Function<String, String> mangler)
		{
			// The mangler's result, not the raw string, is what gets stored under key.
			return updateSingleValue(key, value -> mangler.apply(value));
		}
		
		public static <T> Input.ConfigUpdater<List<T>> joinerStringListConfigUpdater(String delim, String key)
		{
			// A list [a, b] with delim "," is stored as "a,b"; an empty list stores the empty
			// string rather than removing the key.
			return updateSingleValue(key, value -> Joiner.on(delim).join(value));
		}
		
		public static Input.ConfigUpdater<Boolean> defaultBooleanConfigUpdater(String key)
		{
			// Stores "true" or "false"; unlike booleanConfigUpdaterOrRemover, false is written
			// rather than removed.
			return updateSingleValue(key, value -> value.toString());
		}
		
		public static <T> Input.ConfigUpdater<Boolean> booleanConfigUpdater(String key, Function<Boolean, T> valOp)
		{
			// valOp may map the boolean to any value whose toString is stored; for example b -> b
			// ? 1 : 0 stores "1" or "0".
			return updateSingleValue(key, value -> valOp.apply(value).toString());
		}
		
		public static <T> Input.ConfigUpdater<Boolean> booleanConfigUpdaterOrRemover(String key, Function<Boolean, T> valOp)
		{
			// True stores valOp(true).toString() under key, false removes the key, and an empty
			// value leaves the configuration as it is.
			return optValue -> mpc -> (MusicPolicyConfiguration)optValue.map(b ->
			{
				return b ? mpc.updateProperty(key, valOp.apply(b).toString())
					: mpc.removeProperty(key);
			}).orElse(mpc);
		}
		
		public static <T> Input.ConfigUpdater<T> updateSingleValue(String key, Function<T, String> valOp)
		{
			// The path shared by the single-value updaters: an empty value returns the
			// configuration unchanged, and otherwise valOp's string is written under key.
			return optValue -> mpc -> (MusicPolicyConfiguration)optValue.map(value ->
			{
				return mpc.updateProperty(key, valOp.apply(value));
			}).orElse(mpc);
		}
		
		public static <T> Input.ConfigUpdater<T> removeProperty(String configKey)
		{
			// Removes configKey whether the value is present, empty, true or false.
			return optValue -> mpc -> mpc.removeProperty(configKey);
		}
	}
	
	/**
	 * Factories for deleteOp functions, each mapping an input to what its delete() should return.
	 */
	public static class DeleteOps
	{
		/** Just returns the same value */
		public static <T, I extends Input.Impl<T, I>> Function<I, I> noop()
		{
			return input -> input;
		}
		
		/** Either updates the value of the field to the provided value */
		public static <T, I extends Input.Impl<T, I>> Function<I, I> updateToValue(T value)
		{
			// Builds a copy with the value replaced and every other setting kept, using the same
			// recreateBuilder and updateValue path as updateValueFromString. For example, a
			// BooleanInput holding true becomes one holding false with the same id. A null value
			// throws NullPointerException from Optional.of when delete() runs.
			return input -> input.updateValue(input.recreateBuilder().currentValue(value));
		}
		
		/** Replaces the config updater with one that removes the property */
		public static <T, I extends Input.Impl<T, I>> Function<I, I> removeProperty(String configKey)
		{
			// The value is kept, and only later updateConfigFromString calls change: they remove
			// configKey from the configuration instead of writing the value.
			return input -> input.updateValue(input.recreateBuilder().withConfigUpdater(ConfigUpdaters.<T>removeProperty(configKey)));
		}
	}
	
	/** Class that represents a static value and a string description of the value */
	public static interface InputValue<T>
	{
		public T getValue();
		public String getDescription();
		
		/**
		 * This is the only way to create an InputValue, since the Impl constructor is private.
		 */
		public static <T> InputValue<T> withValueAndDescription(T value, String desc)
		{
			return new Impl<>(value, desc);
		}
		
		public static class Impl<T> implements InputValue<T>
		{
			private final T value;
			private final String desc;
			
			private Impl(T value, String desc)
			{
				this.value = value;
				this.desc = desc;
			}
			
			@Override
			public String getDescription()
			{
				return desc;
			}
			
			@Override
			public T getValue()
			{
				return value;
			}
			
			@Override
			public String toString()
			{
				// Value 5 with description "Five" prints "5=Five"; a null value throws
				// NullPointerException here.
				return value.toString() + "=" + desc;
			}
			
			@Override
			public boolean equals(Object obj)
			{
				// Only other InputValue.Impl instances can be equal.
				if (!(obj instanceof InputValue.Impl))
				{
					return false;
				}
				
				InputValue.Impl<?> compare = (InputValue.Impl<?>)obj;
				// Objects.equals treats two null values, or two null descriptions, as equal.
				return Objects.equals(value, compare.value) && Objects.equals(desc, compare.desc);
			}
			
			@Override
			public int hashCode()
			{
				// Hashes the same two fields that equals compares, so equal instances hash alike.
				return new HashCodeBuilder().append(value).append(desc).toHashCode();
			}
		}
	}

	/** Input that describes a configurable value of a policy */
	public interface ListInput<T> extends Input<T, ListInput.Impl<T>>
	{
		/** Possible values of the input */
		public List<InputValue<T>> getValues();

		/**
		 * Keeps the submitted string as is and stores it under configKey.
		 */
		public static Builder<String> builder(String configKey)
		{
			return builder(configKey, Functions.identity());
		}

		public static <T> Builder<T> builder(String configKey, Function<String, T> fromString)
		{
			// Delete op and describer keep their defaults, so delete() returns the same input and
			// describeValue uses toString.
			return new Builder<T>(fromString).withConfigUpdater(ConfigUpdaters.defaultStringConfigUpdater(configKey));
		}

		public static <T> Builder<T> builder(
			Input.Builder<T, ?, Impl<T>> commonBuilder,
			List<InputValue<T>> values)
		{
			// The choice list is set on the typed builder before the common settings are copied,
			// which Input.recreateBuilder leaves untouched.
			Builder<T> builder = new Builder<T>(commonBuilder.fromString).values(values);
			return Input.recreateBuilder(commonBuilder, builder);
		}

		/** Implementation of the {@link ListInput} */
		public static class Impl<T> extends Input.Impl<T, Impl<T>> implements ListInput<T>
		{
			private final List<InputValue<T>> values;

			private Impl(ListInput.Builder<T> builder)
			{
				super(builder);
				// Holds the list set on the builder, or null if values() was never called, since
				// this builder gives it no default.
				this.values = builder.values;
			}

			@Override
			public List<InputValue<T>> getValues()
			{
				return values;
			}

			@Override
			protected ListInput.Impl<T> updateValue(PolicyInput.Input.Builder<T, ?, PolicyInput.ListInput.Impl<T>> builder)
			{
				// Rebuilds through the static builder so the choice list carries over to the new
				// instance along with the copied common settings.
				return builder(builder, values).build();
			}
		}

		/** Builder for the {@link ListInput} */
		public static class Builder<T> extends Input.Builder<T, Builder<T>, Impl<T>>
		{
			private List<InputValue<T>> values;

			public Builder(Function<String, T> fromString)
			{
				super(fromString);
			}

			public Builder<T> values(List<InputValue<T>> values)
			{
				this.values = values;
				return getThis();
			}

			public Impl<T> build()
			{
				return new Impl<>(this);
			}
		}
	}
	
	/**
	 * Shared base for inputs whose value is a list of T, offered as a list of InputValue choices.
	 */
	public interface AbstractMultiChoiceInput<T, M extends AbstractMultiChoiceInput.Impl<T, M>> extends Input<List<T>, M>
	{
		/** Possible values of the input */
		public List<InputValue<T>> getValues();

		public Optional<String> getPlaceholder();
		
		public boolean showAllOptions();
		
		public static <T, B extends Builder<T, B, M>, M extends Impl<T, M>> Builder<T, B, M> builder(String configKey, Function<String, List<T>> fromString)
		{
			// Defaults: the list is stored joined with ",", described with toString, and deleted
			// by resetting it to an empty list.
			return (Builder<T, B, M>)new Builder<T, B, M>(fromString)
				.withConfigUpdater(ConfigUpdaters.joinerStringListConfigUpdater(",", configKey))
				.withValueDescriber(ValueDescribers.defaultValueDescriber())
				.withDeleteOp(DeleteOps.updateToValue(ImmutableList.<T>of()));
		}
		
		/**
		 * Copies the common settings like the other typed factories, then restores the
		 * multi-choice fields.
		 */
		public static <T, B extends Builder<T, B, M>, M extends Impl<T, M>> Builder<T, B, M> builder(
			Input.Builder<List<T>, ?, M> commonBuilder,
			List<InputValue<T>> values,
			Optional<String> placeholder,
			boolean showAllOptions)
		{
			// fromString is taken from commonBuilder, because Input.recreateBuilder does not copy
			// it.
			Builder<T, B, M> builder = new Builder<T, B, M>(commonBuilder.fromString);
			builder = Input.recreateBuilder(commonBuilder, builder)
				.values(values)
				.showAllOptions(showAllOptions);
			// The placeholder is only set when present, since withPlaceholder wraps its argument
			// in Optional.of.
			builder = placeholder.<Builder<T, B, M>>map(builder::withPlaceholder).orElse(builder);
			return builder;
		}
		
		public static class Impl<T, M extends Impl<T, M>> extends Input.Impl<List<T>, M>
			implements AbstractMultiChoiceInput<T, M>
		{
			protected final List<InputValue<T>> values;
			protected final Optional<String> placeholder;
			protected final boolean showAllOptions;
			
			public Impl(AbstractMultiChoiceInput.Builder<T, ?, M> builder)
			{
				super(builder);
				this.values = builder.values;
				this.placeholder = builder.placeholder;
				this.showAllOptions = builder.showAllOptions;
			}
			
			@Override
			public List<InputValue<T>> getValues()
			{
				return values;
			}
			
			@Override
			public Optional<String> getPlaceholder()
			{
				return placeholder;
			}
			
			@Override
			public boolean showAllOptions()
			{
				return showAllOptions;
			}
			
			@Override
			protected final M updateValue(PolicyInput.Input.Builder<List<T>, ?, M> builder)
			{
				// Final, so subclasses cannot drop the multi-choice fields; they override the
				// four-argument overload, which receives this instance's values, placeholder and
				// showAllOptions.
				return updateValue(builder, values, placeholder, showAllOptions);
			}
			
			protected M updateValue(
				PolicyInput.Input.Builder<List<T>, ?, M> builder, List<InputValue<T>> values,
				Optional<String> placeholder, boolean showAllOptions)
			{
				// Builds through this interface's Builder, whose build() creates a base Impl;
				// MultiChoiceInput and MultiStringInput override this method to build their own
				// types.
				return builder(builder, values, placeholder, showAllOptions).build();
			}

		}

		/** Builder for the {@link AbstractMultiChoiceInput} */
		public static class Builder<T, B extends Builder<T, B, M>, M extends Impl<T, M>>
			extends Input.Builder<List<T>, B, M>
		{
			/**
			 * Defaults to an empty list, so getValues returns an empty list rather than null when
			 * values() is never called.
			 */
			private List<InputValue<T>> values = ImmutableList.of();
			private Optional<String> placeholder = Optional.empty();
			private boolean showAllOptions = true;

			public Builder(Function<String, List<T>> fromString)
			{
				super(fromString);
			}

			public B values(List<InputValue<T>> values)
			{
				this.values = values;
				return getThis();
			}
			
			public B withPlaceholder(String placeholder)
			{
				this.placeholder = Optional.of(placeholder);
				return getThis();
			}
			
			public B showAllOptions(boolean showAllOptions)
			{
				this.showAllOptions = showAllOptions;
				return getThis();
			}

			public M build()
			{
				// Creates a base Impl and casts it to M; builders with their own Impl type supply
				// their own build(), as MultiChoiceInput.Builder and MultiStringInput.Builder do.
				return (M)new Impl<>(this);
			}
		}
	}
	
	/** Input that describes a configurable value of a policy */
	public interface MultiChoiceInput<T> extends AbstractMultiChoiceInput<T, MultiChoiceInput.Impl<T>>
	{
		public static <T, B extends Builder<T>, M extends Impl<T>> Builder<T> builder(String configKey, Function<String, List<T>> fromString)
		{
			// Same defaults as AbstractMultiChoiceInput.builder, but returns this type's Builder,
			// so build() yields a MultiChoiceInput.Impl.
			return new Builder<T>(fromString)
					.withConfigUpdater(ConfigUpdaters.joinerStringListConfigUpdater(",", configKey))
					.withValueDescriber(ValueDescribers.defaultValueDescriber())
					.withDeleteOp(DeleteOps.updateToValue(ImmutableList.<T>of()));
		}
		
		public static <T, B extends Builder<T>, M extends Impl<T>> Builder<T> builder(
			Input.Builder<List<T>, ?, Impl<T>> commonBuilder,
			List<InputValue<T>> values,
			Optional<String> placeholder,
			boolean showAllOptions)
		{
			Builder<T> builder = new Builder<T>(commonBuilder.fromString);
			builder = (Builder<T>)Input.recreateBuilder(commonBuilder, builder)
				.values(values)
				.showAllOptions(showAllOptions);
			// The placeholder is only set when present.
			builder = placeholder.map(builder::withPlaceholder).orElse(builder);
			return builder;
		}
		
		/** Implementation of the {@link MultiChoiceInput} */
		public static class Impl<T> extends AbstractMultiChoiceInput.Impl<T, MultiChoiceInput.Impl<T>>
			implements MultiChoiceInput<T>
		{
			public Impl(MultiChoiceInput.Builder<T> builder)
			{
				super(builder);
			}
			
			@Override
			protected MultiChoiceInput.Impl<T> updateValue(PolicyInput.Input.Builder<List<T>, ?, MultiChoiceInput.Impl<T>> builder,
				List<InputValue<T>> values, Optional<String> placeholder, boolean showAllOptions)
			{
				// Uses this interface's static builder, so the rebuilt instance is a
				// MultiChoiceInput.Impl and not the base type.
				return builder(builder, values, placeholder, showAllOptions).build();
			}

		}

		/** Builder for the {@link MultiChoiceInput} */
		public static class Builder<T>
			extends AbstractMultiChoiceInput.Builder<T, Builder<T>, Impl<T>>
		{
			public Builder(Function<String, List<T>> fromString)
			{
				super(fromString);
			}

			public Impl<T> build()
			{
				return new Impl<>(this);
			}
		}
	}
	
	/** Input that describes a configurable value of a policy */
	public interface MultiStringInput extends AbstractMultiChoiceInput<String, MultiStringInput.Impl>
	{
		public static Builder builder(String configKey)
		{
			// Parses by splitting on "," and dropping empty pieces, and stores by joining with
			// ","; "a,,b" becomes [a, b] and is written as "a,b". Delete resets the value to an
			// empty list, which the updater would write as "".
			return new Builder(Input.fromStringSplitter(","))
				.withConfigUpdater(ConfigUpdaters.joinerStringListConfigUpdater(",", configKey))
				.withValueDescriber(ValueDescribers.defaultValueDescriber())
				.withDeleteOp(DeleteOps.updateToValue(ImmutableList.<String>of()));
		}
		
		public static <B extends MultiStringInput.Builder> Builder builder(
			Input.Builder<List<String>, ?, MultiStringInput.Impl> commonBuilder,
			List<InputValue<String>> values,
			Optional<String> placeholder,
			boolean showAllOptions)
		{
			Builder builder = new Builder(commonBuilder.fromString);
			builder = (Builder)Input.recreateBuilder(commonBuilder, builder)
				.values(values)
				.showAllOptions(showAllOptions);
			builder = placeholder.map(builder::withPlaceholder).orElse(builder);
			return builder;
		}
		
		/** Implementation of the {@link MultiStringInput} */
		public static class Impl extends AbstractMultiChoiceInput.Impl<String, MultiStringInput.Impl>
			implements MultiStringInput
		{
			public Impl(MultiStringInput.Builder builder)
			{
				super(builder);
			}
			
			@Override
			protected MultiStringInput.Impl updateValue(PolicyInput.Input.Builder<List<String>, ?, MultiStringInput.Impl> builder,
				List<InputValue<String>> values, Optional<String> placeholder, boolean showAllOptions)
			{
				// Uses this interface's static builder, so an update keeps returning a
				// MultiStringInput.Impl.
				return builder(builder, values, placeholder, showAllOptions).build();
			}

		}

		/** Builder for the {@link MultiStringInput} */
		public static class Builder extends AbstractMultiChoiceInput.Builder<String, Builder, Impl>
		{
			public Builder(Function<String, List<String>> fromString)
			{
				super(fromString);
			}

			public Impl build()
			{
				return new Impl(this);
			}
		}
	}
	
	/** Input that represents a string that has a textual input */
	public interface StringInput extends Input<String, StringInput.Impl>
	{
		/** Default values of the input */
		public List<InputValue<String>> getDefaults();

		public static Builder builder(String configKey)
		{
			// The string is stored under configKey unchanged. delete() yields an input whose value
			// is the empty string rather than an unset value.
			return new Builder(Function.identity())
				.withConfigUpdater(ConfigUpdaters.defaultStringConfigUpdater(configKey))
				.withValueDescriber(ValueDescribers.<String>defaultValueDescriber())
				.withDeleteOp(DeleteOps.updateToValue(""));
		}

		public static Builder builder(
			Input.Builder<String, ?, Impl> commonBuilder,
			Optional<List<InputValue<String>>> defaults)
		{
			Builder builder = new Builder(commonBuilder.fromString);
			// Defaults are set only when present; otherwise the field stays empty and getDefaults
			// returns an empty list.
			builder = defaults.map(builder::withDefaults).orElse(builder);
			return Input.recreateBuilder(commonBuilder, builder);
		}

		/** Implementation of the {@link StringInput} */
		public static class Impl extends Input.Impl<String, StringInput.Impl> implements StringInput
		{
			private final Optional<List<InputValue<String>>> defaults;

			public Impl(StringInput.Builder builder)
			{
				super(builder);
				this.defaults = builder.defaults;
			}

			@Override
			public List<InputValue<String>> getDefaults()
			{
				// Absent defaults appear as an empty list, so callers need no Optional check.
				return defaults.orElse(ImmutableList.<InputValue<String>>of());
			}

			@Override
			protected StringInput.Impl updateValue(PolicyInput.Input.Builder<String, ?, StringInput.Impl> builder)
			{
				// Passes the defaults Optional along so an update keeps them.
				return builder(builder, defaults).build();
			}
		}

		/** Builder for the {@link StringInput} */
		public static class Builder extends Input.Builder<String, Builder, StringInput.Impl>
		{
			private Optional<List<InputValue<String>>> defaults = Optional.empty();

			public Builder(Function<String, String> fromString)
			{
				super(fromString);
			}

			public Builder withDefaults(List<InputValue<String>> defaults)
			{
				this.defaults = Optional.of(defaults);
				return getThis();
			}

			public Impl build()
			{
				return new Impl(this);
			}
		}
	}
	
	/** Input that represents a single boolean */
	public interface BooleanInput extends Input<Boolean, BooleanInput.Impl>
	{
		public static Builder builder(String configKey, String label)
		{
			// The label is required. The default updater stores "true" or "false", delete sets the
			// value to false, and valueForDescribe filters out false so only a true value has a
			// description.
			return new Builder(Input.fromStringBoolean())
				.withLabel(label)
				.withConfigUpdater(ConfigUpdaters.defaultBooleanConfigUpdater(configKey))
				.withValueDescriber(ValueDescribers.<Boolean>defaultValueDescriber())
				.withDeleteOp(DeleteOps.updateToValue(false))
				.withValueForDescribe(cv -> cv.filter(v -> v));
		}
		
		public static Builder builder(
			Input.Builder<Boolean, ?, Impl> commonBuilder)
		{
			Builder builder = new Builder(commonBuilder.fromString);
			// BooleanInput has no type-specific fields, so copying the common settings is all a
			// rebuild needs.
			return Input.recreateBuilder(commonBuilder, builder);
		}
		
		/** Implementation of the {@link BooleanInput} */
		public static class Impl extends Input.Impl<Boolean, Impl> implements BooleanInput
		{
			public Impl(BooleanInput.Builder builder)
			{
				super(builder);
			}
			
			@Override
			protected BooleanInput.Impl updateValue(PolicyInput.Input.Builder<Boolean, ?, BooleanInput.Impl> builder)
			{
				return builder(builder).build();
			}
			
		}

		/** Builder for the {@link BooleanInput} */
		public static class Builder extends Input.Builder<Boolean, Builder, Impl>
		{

			public Builder(Function<String, Boolean> fromString)
			{
				super(fromString);
			}
			
			/** If the value is false, will represent the input as an empty (unset) value */
			public Builder currentValueEmptyIfFalse(Boolean currentVal)
			{
				// Optional.of throws on null. True becomes Optional.of(true) and false becomes
				// empty, so currentValue() reports the input as unset.
				return currentValue(Optional.of(currentVal).filter(v -> v));
			}

			public Impl build()
			{
				return new Impl(this);
			}
		}
	}
}
