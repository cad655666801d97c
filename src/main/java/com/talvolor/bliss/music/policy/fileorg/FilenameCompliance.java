/*
 * Builds an album's file path compliance from one part per track, passing the parts to the parent
 * as an array.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceFromParts;

import java.net.URI;
import java.util.List;

/**
 * The file organisation compliance of an album: one part a track.
 */
public class FilenameCompliance extends ComplianceFromParts<FilenameComplianceAssessmentPart> {

	private final String albumName;

	public FilenameCompliance(final Album album, final List<? extends FilenameAssessedComplianceAssessmentPart> parts) {
		super(parts.toArray(new FilenameComplianceAssessmentPart[parts.size()]));
		// The name is read once here, so getTitle keeps the name the album had at construction;
		// e.g. an album named X gives "File paths of X".
		this.albumName = album.getName();
	}

	public String getTitle() {
		return "File paths of " + albumName;
	}

	public URI getThumbnail() {
		return null;
	}
}
