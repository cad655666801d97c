/*
 * Guava functions that read a Compliancy's element, its compliance, or a name derived from an
 * artist or album element, plus one that maps a track to a storage node, for use with transform
 * and similar calls.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Function;

public class CompliancyFunctions {
    /**
     * A generic factory method so the element type is inferred at the call site; each call creates
     * a new instance.
     */
    public static final <T> Function<Compliancy<T>, T> compliancyElement(){
        return new Function<Compliancy<T>, T>(){
            @Override
            public T apply(Compliancy<T> input) {
                return input.getElement();
            }};
    }

    public static final Function<Compliancy<Artist>, String> ARTIST_NAME = new Function<Compliancy<Artist>, String>(){
        @Override
        public String apply(Compliancy<Artist> input) {
            return input.getElement().getName();
        }};
    
    public static final Function<Compliancy<Album>, String> ALBUM_ARTIST_STRING = new Function<Compliancy<Album>, String>(){

        @Override
        public String apply(Compliancy<Album> input) {
            // The album-and-artist text comes from ModelUtils.getAlbumByArtistString.
            return ModelUtils.getAlbumByArtistString(input.getElement());
        }};
        
        
    public static final Function<Track, StorageNode> STORAGE_NODE_FOR_TRACK = new Function<Track, StorageNode>(){
        @Override
        public StorageNode apply(Track track) {
            // Takes the first storage node in iteration order; a track with no storage nodes makes
            // next() throw NoSuchElementException.
            return track.getStorageNodes().iterator().next();
        }};
        
    public static final <E> Function<? super Compliancy<E>, ? extends Compliance> compliance(){
        // Returns the raw Compliance type, which drops the type argument of getCompliance.
        return  new Function<Compliancy<E>, Compliance>() {
            @Override
            public Compliance apply(Compliancy<E> input) {
                return input.getCompliance();
            }}; 
    }

        

}
