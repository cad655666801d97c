/*
 * Guava functions that read an execution's message or its album update, for use in transforms over
 * collections of executions.
 */
package com.talvolor.bliss.music.policy;

import com.google.common.base.Function;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;

public final class ExecutionFunctions {
	private ExecutionFunctions() {
	}

	/**
	 * These functions hold no state, so a single constant serves every caller.
	 */
	public static final Function<Execution, String> MESSAGE = new Function<Execution, String>() {
		@Override
		public String apply(Execution execution) {
			return execution.getMessage();
		}
	};

	public static final Function<Execution, AlbumMapper.AlbumUpdate> ANY_UPDATE = new Function<Execution, AlbumMapper.AlbumUpdate>() {
		@Override
		public AlbumMapper.AlbumUpdate apply(Execution execution) {
			return execution.anyUpdate();
		}
	};
}
