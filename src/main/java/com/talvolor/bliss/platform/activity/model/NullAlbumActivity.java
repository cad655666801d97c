/*
 * Singleton compliance placeholder for the null album: not started, unknown end state, null
 * execution and no compliance children, with the remaining behaviour inherited from NullActivity.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.NullAlbum;
import com.talvolor.bliss.music.conceptual.model.NullComplianceExecution;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Compliance activity placeholder targeting the null album.
 */
public class NullAlbumActivity extends NullActivity implements
		ComplianceActivity {
	public static final ComplianceActivity INSTANCE = new NullAlbumActivity();
	
	/**
	 * If the instance is deserialized, readResolve swaps in INSTANCE so the singleton stays
	 * unique.
	 */
	private Object readResolve() {
		return INSTANCE;
	}

	private NullAlbumActivity() {
	}

	/**
	 * Replaces the inherited catch-all target with an album source for the null album, narrowing
	 * the return type.
	 */
	@Override
	public AlbumActivitySource getTarget() {
		return AlbumActivitySource.of(NullAlbum.INSTANCE);
	}

	@Override
	public List<ComplianceActivity> getComplianceChildren() {
		return ImmutableList.of();
	}

	@Override
	public ComplianceProgress getProgress() {
		return ComplianceProgress.NOT_STARTED;
	}

	@Override
	public ComplianceState getEndState() {
		return ComplianceState.UNKNOWN;
	}

	@Override
	public Execution getExecution() {
		return NullComplianceExecution.INSTANCE;
	}
}
