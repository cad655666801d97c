package com.talvolor.bliss.music.policy.fileorg;

import java.util.List;

/**
 * Assesses the file paths of an album's tracks.
 */
public interface FilenamesEvaluator {

	List<? extends FilenameAssessedComplianceAssessmentPart> assess();
}
