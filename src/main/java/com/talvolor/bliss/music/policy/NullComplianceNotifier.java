/*
 * ComplianceNotifier that ignores every notification and lock request, shared through INSTANCE.
 * lockNotifications and unlockNotifications need no pairing because neither keeps any state.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceNotifier;

public class NullComplianceNotifier implements ComplianceNotifier {

	public static ComplianceNotifier INSTANCE = new NullComplianceNotifier();
	
	private NullComplianceNotifier() {}
	
	@Override
	public void notifyComplianceUpdate(ComplianceExecution newCompliance) {}

	@Override
	public void notifyRequiresReenforcement() {}

	@Override
	public void lockNotifications(Album album) {}

	@Override
	public void unlockNotifications(Album album) {}
	
}
