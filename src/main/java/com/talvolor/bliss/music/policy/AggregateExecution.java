/*
 * Combines several child executions into one Execution. The cost is the sum of the children's
 * costs, the message joins their messages, the state is FAILURE as soon as any child failed, and
 * the update comes from the last child. The exception is always none. Each call walks the children
 * again, so the result tracks whatever the stored iterable yields at that moment. Serialisation
 * writes a proxy that holds the same children, and reading it back rebuilds a plain
 * AggregateExecution.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class AggregateExecution<T extends Execution> implements Execution, Serializable {

	/**
	 * The constructor stores the caller's iterable as given, with no copy taken, and every getter
	 * iterates it afresh.
	 */
	private final Iterable<T>	children;

	protected AggregateExecution(Iterable<T> children) {
		this.children = children;
	}

	/**
	 * The stream writes the proxy instead of this object, so the proxy decides what comes back on
	 * read.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new AggregateExecutionSerialisationProxy<T>(this);
	}

	protected static class AggregateExecutionSerialisationProxy<T extends Execution> implements Serializable {

		protected final Iterable<T>	children;

		public AggregateExecutionSerialisationProxy(AggregateExecution<T> exec) {
			children = exec.children;
		}

		/**
		 * Always rebuilds the base class, so a subclass that wants to keep its own type must write
		 * its own proxy.
		 */
		private Object readResolve() throws ObjectStreamException {
			return new AggregateExecution<T>(children);
		}
	}

	@Override
	public int getCost() {
		int total = 0;
		// Uses int arithmetic, so an empty set of children gives a cost of 0.
		for (Execution execution : this.children)
			total += execution.getCost();
		return total;
	}

	@Override
	public String getMessage() {
		// Child messages "a", null and "b" give "a,b", because nulls are skipped rather than
		// printed.
		String msg = Joiner.on(",").skipNulls().join(getMessages());
		return msg;
	}

	/**
	 * Returns a lazy view, so each iteration calls getMessage on every child again.
	 */
	public Iterable<String> getMessages() {
		return Iterables.transform(children, new Function<Execution, String>() {
			@Override
			public String apply(Execution from) {
				return from.getMessage();
			}
		});
	}

	@Override
	public State getState() {
		// Stops at the first child in FAILURE; any other state counts as success, and no children
		// give SUCCESS.
		for (T t : children)
			if (t.getState().equals(State.FAILURE))
				return State.FAILURE;
		return State.SUCCESS;
	}

	@Override
	public Option<Throwable> getException() {
		return Option.none();
	}

	public static <T extends Execution> AggregateExecution<T> of(Iterable<T> children) {
		return new AggregateExecution<T>(children);
	}

	@Override
	public AlbumMapper.AlbumUpdate anyUpdate() {
		/**
		 * the update of the last execution should be the most significant in
		 * cases where there are multiple updates
		 */
		Optional<Execution> last = Optional.fromNullable(Iterables.getLast(children, null));
		// getLast with a null default returns null for an empty iterable, and the same happens
		// when the last element is null; both cases give NullAlbumUpdate.
		return last.isPresent() ? last.get().anyUpdate() : NullAlbumUpdate.INSTANCE;
	}

}
