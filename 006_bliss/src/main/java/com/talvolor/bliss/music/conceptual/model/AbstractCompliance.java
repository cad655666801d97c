/*
 * Base for compliance results. It records a creation time in milliseconds and keeps a set of
 * update listeners. It relays each notification (new compliance, re-enforcement needed, lock or
 * unlock for an album) to every listener. Subclasses supply state, progress and detail, which
 * toString combines with the timestamp. Errors and parts default to empty, and the id is derived
 * from the concrete class's simple name. The listener set is transient, so after deserialisation
 * it is null until getListeners recreates it.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.util.ParameterisedRunnable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Common functionality for Compliance implementations
 *
 */
public abstract class AbstractCompliance implements Compliance, ComplianceNotifier, Serializable {

	/**
	 * Base for subclass serialisation proxies. It carries only the creation time, so a proxy can
	 * rebuild its object with the original timestamp instead of the time of reading.
	 */
	public static class AbstractComplianceSerializationProxy implements Serializable {

		protected final long created;
		protected AbstractComplianceSerializationProxy(long created) {
			this.created = created;
		}
	}

	private static final Logger LOG = Logger.getLogger(AbstractCompliance.class);

	/**
	 * Milliseconds since the epoch. getTimestamp wraps it in a new Date on each call, so callers
	 * cannot alter it.
	 */
	private final long created;
	/**
	 * Not written to the stream. A deserialised instance has this field null, because field
	 * initialisers do not run during default deserialisation, so all access goes through
	 * getListeners.
	 */
	private transient Set<ComplianceUpdateListener> listeners = Sets.newHashSet();

	public AbstractCompliance() {
		created = System.currentTimeMillis();
	}

	public AbstractCompliance(long created) {
		this.created = created;
	}

	@Override
	public Collection<ComplianceError> getErrors() {
		return Collections.<ComplianceError>emptyList();
	}

	@Override
	public ComplianceAssessmentIdentification getId() {
		// Looks up the identification by the runtime class's simple name, so each concrete
		// subclass must be named after a value that valueOf accepts.
		return ComplianceAssessmentIdentification.valueOf(this.getClass().getSimpleName());
	}

	@Override
	public void addListener(ComplianceUpdateListener listener) {
		getListeners().add(listener);
	}

	private Set<ComplianceUpdateListener> getListeners() {
		// Recreates the set when deserialisation has left it null. Listeners registered before
		// serialisation are not restored.
		if (listeners == null) {
			listeners = Sets.newHashSet();
		}
		return listeners;
	}

	@Override
	public void notifyComplianceUpdate(final ComplianceExecution newCompliance) {
		forEachListener(new ParameterisedRunnable<ComplianceUpdateListener>() {
			@Override
			public void run(ComplianceUpdateListener listener) {
				listener.newCompliance(newCompliance);
			}
		});
	}

	@Override
	public void notifyRequiresReenforcement() {
		forEachListener(new ParameterisedRunnable<ComplianceUpdateListener>() {
			@Override
			public void run(ComplianceUpdateListener listener) {
				listener.requiredReenforcement();
			}
		});
	}

	/**
	 * Loops over a copy, so a listener that registers another listener during a callback causes no
	 * ConcurrentModificationException. A listener added this way is first called on the next
	 * notification. The set is a HashSet, so call order is unspecified and equal listeners are
	 * held once.
	 */
	private void forEachListener(ParameterisedRunnable<ComplianceUpdateListener> runnable) {
		Collection<ComplianceUpdateListener> workingCopy = Lists.newArrayList(getListeners());
		for (ComplianceUpdateListener listener : workingCopy) {
			runnable.run(listener);
		}
	}

	@Override
	public void lockNotifications(final Album album) {
		forEachListener(new ParameterisedRunnable<ComplianceUpdateListener>() {

			@Override
			public void run(ComplianceUpdateListener listener) {
				listener.lockNotifications(album);
			}
		});
	}

	@Override
	public void unlockNotifications(final Album album) {
		forEachListener(new ParameterisedRunnable<ComplianceUpdateListener>() {

			@Override
			public void run(ComplianceUpdateListener listener) {
				listener.unlockNotifications(album);
			}
		});
	}

	@Override
	public String toString() {
		// Builds the text from the abstract getters: class name, " @", timestamp, state, progress
		// in brackets and detail in quotes.
		return getClass().getSimpleName() + " @" + getTimestamp() + ": " + getState() + " (" + getProgress() + ") '" + getDetail() + "'";
	}

	@Override
	public Collection<? extends ComplianceAssessmentPart> getParts() {
		return Collections.emptyList();
	}

	@Override
	public Date getTimestamp() {
		return new Date(created);
	}
}
