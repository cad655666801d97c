/*
 * The cover-art compliance result for an album. Beyond the generic Compliance over
 * ComplianceAssessmentPart, it can apply art from a URL under an activity builder and platform,
 * and it reports two sets of cover-art locations as arrays.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityBuilder;
import com.talvolor.bliss.platform.model.Platform;

import java.net.URL;

public interface AlbumCoverArtCompliance extends Compliance<ComplianceAssessmentPart> {
  public Execution changeArt(URL url, ComplianceActivityBuilder<? extends ComplianceActivity> activityBuilder, Platform platform);

  public CoverArtLocation[] getCompliantCoverArt();
  
  public CoverArtLocation[] getAnyCoverArt();

}
