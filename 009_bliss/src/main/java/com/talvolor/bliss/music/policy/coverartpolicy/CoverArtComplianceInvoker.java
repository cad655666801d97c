/*
 * Declares a single operation that carries out a cover art lookup command and reports the
 * resulting Compliance.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.music.conceptual.model.Compliance;

public interface CoverArtComplianceInvoker  {
	Compliance invoke(CoverArtLookupCommand lookupCommand);
}
