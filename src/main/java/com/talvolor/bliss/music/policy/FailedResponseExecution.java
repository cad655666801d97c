/*
 * Immutable Execution that always reports FAILURE. It carries a message, an optional cause and an
 * album update that defaults to NullAlbumUpdate. The factories build one from a message, a message
 * and a cause, or a set of earlier executions, and update returns a copy with another update.
 * Serialisation goes through a proxy that copies all three fields and rebuilds through the public
 * constructor.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Implementation of an Execution that has failed, this has no cost and
 * a message indicating why it failed.
 * 
 */
public class FailedResponseExecution implements Execution, Serializable {

	/**
	 * Stored as given; message(null) is accepted.
	 */
	private final String					msg;
	/**
	 * Null when no cause was supplied; getException wraps it with Option.notNull.
	 */
	private final Throwable					t;
	/**
	 * Set to NullAlbumUpdate by the two-argument constructor unless update() replaces it.
	 */
	private final AlbumMapper.AlbumUpdate	update;

	private FailedResponseExecution(String msg, Throwable t) {
		this(msg, t, NullAlbumUpdate.INSTANCE);
	}

	public FailedResponseExecution(String msg, Throwable t, AlbumMapper.AlbumUpdate update) {
		this.msg = msg;
		this.t = t;
		this.update = update;
	}

	/**
	 * The stream writes the proxy instead of this object.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new FailedResponseExecutionSerialisationProxy(this);
	}

	private final static class FailedResponseExecutionSerialisationProxy implements Serializable {

		private final String					msg;
		private final Throwable					t;
		private final AlbumMapper.AlbumUpdate	update;

		public FailedResponseExecutionSerialisationProxy(FailedResponseExecution failedResponseExecution) {
			msg = failedResponseExecution.msg;
			t = failedResponseExecution.t;
			update = failedResponseExecution.update;
		}

		private Object readResolve() throws ObjectStreamException {
			// Rebuilds through the three-argument constructor, so the update survives the round
			// trip.
			return new FailedResponseExecution(msg, t, update);
		}
	}

	@Override
	public int getCost() {
		return 0;
	}

	@Override
	public String getMessage() {
		return msg;
	}

	@Override
	public State getState() {
		return State.FAILURE;
	}

	@Override
	public Option<Throwable> getException() {
		return Option.notNull(t);
	}

	public static FailedResponseExecution message(String msg) {
		return new FailedResponseExecution(msg, null);
	}

	public static FailedResponseExecution message(String msg, Throwable e) {
		return new FailedResponseExecution(msg, e);
	}

	@Override
	public AlbumMapper.AlbumUpdate anyUpdate() {
		return update;
	}

	public static FailedResponseExecution of(Iterable<Execution> failures) {
		// Joins with ", " (comma and space), unlike the aggregates' plain ",", so "a" and "b" give
		// "a, b". There is no skipNulls, so a null mapped message makes the joiner throw. The
		// result has no cause.
		return new FailedResponseExecution(Joiner.on(", ").join(Iterables.transform(failures, ExecutionFunctions.MESSAGE)),
				null);
	}

	/**
	 * Returns a new instance and leaves this one unchanged.
	 */
	public FailedResponseExecution update(AlbumMapper.AlbumUpdate update) {
		return new FailedResponseExecution(this.msg, this.t, update);
	}
}
