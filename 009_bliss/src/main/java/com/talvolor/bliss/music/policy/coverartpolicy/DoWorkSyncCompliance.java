/*
 * A compliance action whose work runs synchronously inside execute. Subclasses supply doWork,
 * while state and title are fixed at construction and detail, progress and thumbnail return
 * constant defaults here. Any Throwable from the work is logged and reported through
 * notifyComplianceUpdate as an uncompliant result named after the title.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.DoWorkCompliance;

import java.net.URI;

import org.apache.log4j.Logger;

public abstract class DoWorkSyncCompliance extends DoWorkCompliance {

	private static final Logger LOG = Logger.getLogger(DoWorkSyncCompliance.class);
	private final ComplianceState currentState;
	private final String title;

	public DoWorkSyncCompliance(ComplianceState currentState, String title) {
		this.currentState = currentState;
		this.title = title;
	}

	protected abstract Compliance doWork();
	
	@Override
	public ComplianceState getState() {
		return currentState;
	}

	@Override
	public String getDetail() {
		return "";
	}

	@Override
	public ComplianceProgress getProgress() {
		return ComplianceProgress.PENDING;
	}

	@Override
	public URI getThumbnail() {
		return null;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void execute() {
		
		try {
			doWork();
		} catch (Throwable t) {
			String errMsg = "Unexpected exception encountered while executing work: " +
					t.getMessage();
			LOG.error(errMsg, t);
			notifyComplianceUpdate(ComplianceExecutions.free(ComplianceFactory.uncompliant(title + " failed", errMsg)));
		}
		
	}

}
