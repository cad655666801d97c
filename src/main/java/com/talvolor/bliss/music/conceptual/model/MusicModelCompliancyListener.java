package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

/**
 * Told each time the compliancy of one album is updated.
 */
public interface MusicModelCompliancyListener {
	void compliancyUpdated(Compliancy<Album> compliancy);
}
