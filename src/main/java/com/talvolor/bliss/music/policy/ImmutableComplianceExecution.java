/*
 * Immutable compliance execution holding a compliance, a cost and an optional changed album.
 * changedAlbum returns a copy that carries an album, and anyUpdate reports that album when
 * present, otherwise the superclass's update. The exception is always none. Serialisation goes
 * through a proxy that rebuilds through the private constructor, so the album is kept.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.AlbumUpdates;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceExecution;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.util.Option;

import java.io.ObjectStreamException;
import java.io.Serializable;

class ImmutableComplianceExecution<T extends Compliance> extends DefaultComplianceExecution<T> implements Serializable {

	private final T			compliance;
	private final int		cost;
	/**
	 * Null means no album change; only changedAlbum sets it.
	 */
	private final Album	updatedAlbum;

	/**
	 * The public constructor always leaves the album null.
	 */
	public ImmutableComplianceExecution(T createCompliance, int executionCost) {
		this(createCompliance, executionCost, null);
	}

	private ImmutableComplianceExecution(T createCompliance, int executionCost, Album album) {
		compliance = createCompliance;
		cost = executionCost;
		updatedAlbum = album;
	}

	/**
	 * The stream writes the proxy instead of this object.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new ImmutableComplianceExecutionSerialisationProxy<T>(this);
	}

	private final static class ImmutableComplianceExecutionSerialisationProxy<T extends Compliance> implements Serializable {

		private final T			compliance;
		private final int		cost;
		private final Album	updatedAlbum;

		public ImmutableComplianceExecutionSerialisationProxy(ImmutableComplianceExecution<T> immutableComplianceExecution) {
			compliance = immutableComplianceExecution.compliance;
			cost = immutableComplianceExecution.cost;
			updatedAlbum = immutableComplianceExecution.updatedAlbum;
		}

		private Object readResolve() throws ObjectStreamException {
			// The nested class can reach the private constructor, so the album survives the round
			// trip.
			return new ImmutableComplianceExecution<T>(compliance, cost, updatedAlbum);
		}
	}

	/**
	 * Returns a new instance with the same compliance and cost; this one is unchanged.
	 */
	public ImmutableComplianceExecution<T> changedAlbum(Album album) {
		return new ImmutableComplianceExecution<T>(compliance, cost, album);
	}

	public ImmutableComplianceExecution<T> withActivity(ComplianceActivity activity) {
		return new ImmutableComplianceExecution<T>(compliance, cost, updatedAlbum);
	}

	@Override
	public T getCompliance() {
		return compliance;
	}

	@Override
	public int getCost() {
		return cost;
	}

	@Override
	public String toString() {
		return compliance + " at the cost of " + cost;
	}

	@Override
	public AlbumMapper.AlbumUpdate anyUpdate() {
		// A set album becomes an update through AlbumUpdates.of; otherwise
		// DefaultComplianceExecution decides.
		if (updatedAlbum != null)
			return AlbumUpdates.of(updatedAlbum);
		return super.anyUpdate();
	}

	@Override
	public Option<Throwable> getException() {
		return Option.none();
	}

}
