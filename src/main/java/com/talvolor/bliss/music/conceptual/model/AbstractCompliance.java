package com.talvolor.bliss.music.conceptual.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Base class for compliances.
 */
public abstract class AbstractCompliance<T extends ComplianceAssessmentPart>
		implements Compliance<T>, Serializable {

	/** The Constant LOG. */
	private static final Logger LOG = Logger.getLogger(AbstractCompliance.class);

	/**
	 * Listeners; not part of the serialised state.
	 */
	private transient Set<ComplianceUpdateListener> listeners = Sets
			.newHashSet();

	/**
	 * When this compliance was created.
	 */
	private final long created;

	/**
	 * A serialisation proxy for all compliances.
	 */
	protected static class AbstractComplianceSerializationProxy implements
			Serializable {

		/**
		 * This base proxy carries only the creation time through serialisation; subclass proxies
		 * add their own state.
		 */
		protected final long created;

		protected AbstractComplianceSerializationProxy(long created) {
			this.created = created;
		}

	}

	/**
	 * Constructor to set creation time as known.
	 * 
	 * @param created
	 *            the creation time.
	 */
	public AbstractCompliance(long created) {
		this.created = created;
	}

	/**
	 * Instantiates a new abstract compliance and sets time of creation to now.
	 */
	public AbstractCompliance() {
		// Wall-clock milliseconds at construction.
		this.created = System.currentTimeMillis();
	}

	@Override
	public Collection<ComplianceError> getErrors() {
		return Collections.emptyList();
	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#getId
	 * ()
	 */
	@Override
	public ComplianceAssessmentIdentification getId() {
		// The id is derived from the runtime class's simple name, so renaming a subclass changes
		// the id it reports.
		return ComplianceAssessmentIdentification.valueOf(this.getClass()
				.getSimpleName());
	}

	@Override
	public String toString() {
		// Format is "Name @timestamp: STATE (PROGRESS) 'detail'". A null detail prints as 'null'.
		return this.getClass().getSimpleName() + " @" + getTimestamp() + ": "
				+ getState() + " (" + getProgress() + ") '" + getDetail() + "'";
	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#getParts
	 * ()
	 */
	@Override
	public Collection<T> getParts() {
		return Collections.emptyList();
	}

	/*
	 * @see
	 * com.talvolor.bliss.music.conceptual.model.Compliance#
	 * getTimestamp()
	 */
	@Override
	public Date getTimestamp() {
		// A fresh Date on each call, so callers cannot alter the stored creation time.
		return new Date(created);
	}

}
