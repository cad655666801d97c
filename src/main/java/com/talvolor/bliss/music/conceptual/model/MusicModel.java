package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.util.ParameterisedRunnable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

/**
 * Access to the compliancy of the albums and artists in the music library.
 */
public interface MusicModel {

    void addMusicModelListener(MusicModelListener listener);

    /**
     * @return all album compliancies
     */
    List<Compliancy<Album>> getAlbumsCompliancy();

    /**
     * first is the offset of the first result and maxResults caps how many are returned.
     */
    List<Compliancy<Album>> getAlbumsCompliancy(int first, final int maxResults);

    /**
     * Narrows the albums by the given start characters before paging.
     */
    List<Compliancy<Album>> getAlbumsCompliancy(String[] startChars, int first, int maxResults);

    List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state);

    List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, int first, int maxResults);

    /**
     * complianceId narrows the state to one kind of assessment.
     */
    List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification complianceId, int first, int maxResults);

    List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, String[] startChars, int first, int maxResults);

    List<Compliancy<Album>> getAlbumsCompliancy(ComplianceState state, ComplianceAssessmentIdentification complianceId, String[] startChars, int first, int maxResults);

    List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress complianceProgress);

    List<Compliancy<Album>> getAlbumsCompliancy(ComplianceProgress complianceProgress, int first, final int maxResults);

    List<Compliancy<Album>> getAlbumsCompliancy(Artist artist, int first, final int maxResults);

    /**
     * Same filter and paging as the state variant, ordered newest first.
     */
    List<Compliancy<Album>> getAlbumsCompliancyByDateDesc(ComplianceState state, int first, final int maxResults);

    /**
     * Runs the closure once per album compliancy instead of building a list.
     */
    void forAlbumsCompliancy(ParameterisedRunnable<Compliancy<Album>> albumClosure);

    List<Compliancy<Album>> findByName(String name);

    /**
     * Artist paging takes begin and end, unlike the first and maxResults of the album methods.
     */
    List<Compliancy<Artist>> getArtistsCompliancy(int begin, int end);

    int artistsSize();

    /**
     * Requests the music model to reset the compliancy of each album.
     */
    void resetAllCompliancy();

    /**
     * Requests the music model to reevaluate the album.
     */
    void reevaluateCompliancy(long albumId);

    /**
     * Requests the music model to reevaluate the album.
     */
    void reevaluateCompliancy(Album album);

    /**
     * Requests the music model to reevaluate the entire model.
     */
    void reevaluateAllCompliancy();

    /**
     * Clean quit of the model.
     */
    void shutdown();

    /**
     * The total is an int while the filtered sizes are longs.
     */
    int size();

    long size(String startChar);

    long size(ComplianceState state);

    long size(ComplianceState state, ComplianceAssessmentIdentification id);

    long size(String startChar, ComplianceState state);

    long size(String startChar, ComplianceState state, ComplianceAssessmentIdentification id);

    int artistsAlbumSize(Artist artist);

    int pendingSize();

    /**
     * Returns null when albumId not known.
     */
    Compliancy<Album> getCompliancy(long albumId);

    /**
     * Returns -1 when album not known.
     */
    long getIdForArtistAlbum(String artistName, String albumName);

    /**
     * Writes out the model.
     *
     * @throws java.io.IOException
     */
    void dump(OutputStream outputStream) throws IOException;

    /**
     * Writes out the model.
     */
    void dump(Writer writer);

    /**
     * Gets the place to register live update listeners.
     */
    MusicModelLiveUpdates getLiveUpdates();

    /**
     * Interrupt processing as much as possible.
     */
    void cancelAssessments();

}
