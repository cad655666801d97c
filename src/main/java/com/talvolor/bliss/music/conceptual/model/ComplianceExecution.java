/*
 * An Execution that also exposes a compliance of type T.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Execution;

public interface ComplianceExecution<T extends Compliance> extends Execution {
	public T getCompliance();
}
