package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.platform.util.LiveUpdates;
import com.talvolor.util.RangeListener;

import java.util.List;

/**
 * Allows registration of client event listeners to receive events from the MusicModel.
 */
public interface MusicModelLiveUpdates extends LiveUpdates<Compliancy<Album>, String> {

    /**
     * Registers a listener for changes to the compliancy of the given album.
     */
    void addCompliancyListener(MusicModelCompliancyListener listener, long albumId);

    /**
     * Removes a registered compliancy listener.
     */
    void removeCompliancyListener(MusicModelCompliancyListener listener);

    /**
     * Registers a listener for the albums in the given range.
     */
    List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> listener, String[] startChars, int first, int maxResults);

    /**
     * Registers a listener for the albums in the given range.
     */
    List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> listener, ComplianceState state, ComplianceAssessmentIdentification complianceId, int first, int maxResults);

    /**
     * Registers a listener for the albums in the given range.
     */
    List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> listener, ComplianceState complianceState, ComplianceAssessmentIdentification complianceId, String[] startChars, int first, int maxResults);

    /**
     * Registers a listener for the artist's albums in the given range.
     */
    List<Compliancy<Album>> addAlbumsCompliancyListener(RangeListener<Compliancy<Album>> listener, Artist forArtist, int first, int maxResults);
}
