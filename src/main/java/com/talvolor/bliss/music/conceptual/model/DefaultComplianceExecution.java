/*
 * Base for compliance executions that always report SUCCESS, a null message and the shared
 * NullAlbumUpdate; subclasses supply the rest of ComplianceExecution.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;

public abstract class DefaultComplianceExecution<T extends Compliance> implements ComplianceExecution<T>  {

	@Override
	public Execution.State getState() {
		return Execution.State.SUCCESS;
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public AlbumMapper.AlbumUpdate anyUpdate() {
		return NullAlbumUpdate.INSTANCE;
	}

	

}
