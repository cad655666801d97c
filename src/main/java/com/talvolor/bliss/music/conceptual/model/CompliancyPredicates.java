/*
 * Guava predicates that select Compliancy entries by compliance state, id, album or artist name,
 * name prefix, storage nodes, or the state of one assessment part, plus predicates on whether a
 * StorageNode exists. Most factories capture their arguments in an anonymous predicate, so the
 * test runs later, on each apply call, against the element's current values. Name and state checks
 * call equals on the value read from the element, so a null name or state there throws
 * NullPointerException.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;

public class CompliancyPredicates {

    /**
     * A shared instance for NONCOMPLIANT, built once through isState.
     */
    public static final Predicate<? super Compliancy<Album>> IS_UNCOMPLIANT = isState(ComplianceState.NONCOMPLIANT);

    public static Predicate<Compliancy<Album>> isState(final ComplianceState state) {
        return new Predicate<Compliancy<Album>>(){
            @Override
            public boolean apply(Compliancy<Album> input) {
                return input.getCompliance().getState().equals(state);
            }};
    }
    
    public static <T> Predicate<? super Compliancy<T>> containsElement(final T element){
        return new Predicate<Compliancy<T>>() {
            @Override
            public boolean apply(Compliancy<T> input) {
                // Relies on the element type's equals, so what counts as a match depends on how T
                // defines equality.
                return input.getElement().equals(element);
            }};
    }

    public static Predicate<? super Compliancy<Album>> isCompliancy(final long albumId) {
        return new Predicate<Compliancy<Album>>(){
            @Override
            public boolean apply(Compliancy<Album> input) {
                // Compares primitive long ids with ==, which is exact.
                return input.getId() == albumId;
            }};
    }
    
    public static Predicate<? super Compliancy<Album>> hasAlbumName(final String albumName){
        return new Predicate<Compliancy<Album>>(){
            @Override
            public boolean apply(Compliancy<Album> compliancy) {
                return compliancy.getElement().getName().equals(albumName);
            }};
    }
    
    public static Predicate<? super Compliancy<Album>> hasAlbumNameAndArtistName(final String albumName, final String artistName){
        return new Predicate<Compliancy<Album>>(){
            @Override
            public boolean apply(Compliancy<Album> compliancy) {
                // Both checks must pass: the album name must match exactly, and artistName must
                // equal the value that Artists.artistIterableName returns for the album's whole
                // artist collection.
                return compliancy.getElement().getName().equals(albumName) && Artists.artistIterableName(compliancy.getElement().getArtists()).equals(artistName);
            }};
    }
    
    /**
     * The roles are the reverse of the String overload: the compliancy is fixed and each tested
     * string is a candidate prefix; for an album named "Blue Train", "Blue" passes and "Train"
     * fails.
     */
    public static Predicate<? super String> albumNameStartsWith(final Compliancy<Album> compliancy){
        return new Predicate<String>(){
            @Override
            public boolean apply(String input) {
                return compliancy.getElement().getName().startsWith(input);
            }};
    }

    public static Predicate<Compliancy<Album>> albumNameStartsWith(final String startsWith){
        return new Predicate<Compliancy<Album>>(){
            @Override
            public boolean apply(Compliancy<Album> compliancy) {
                return compliancy.getElement().getName().startsWith(startsWith);
            }};
    }
    
    public static Predicate<Compliancy<Album>> albumNameStartsWithAny(Iterable<String> startsWith){
        // Builds one prefix predicate per string and joins them with Predicates.or, which copies
        // the components when it is called; an empty iterable yields a predicate that is always
        // false.
        return Predicates.or(Iterables.transform(startsWith, 
                new Function<String, Predicate<Compliancy<Album>>>() {
                    @Override
                    public Predicate<Compliancy<Album>> apply(String string) {
                        return albumNameStartsWith(string);
                    }}
        ));
    }
    
    public static final Predicate<StorageNode> SN_EXISTS = new Predicate<StorageNode>(){
        @Override
        public boolean apply(StorageNode input) {
            return input.exists();
        }};
    
    public static final Predicate<StorageNode> SN_DOESNT_EXIST = Predicates.not(SN_EXISTS);

    
    public static Predicate<? super Compliancy<Album>> albumHasArtistName(final String artistName) {
        return new Predicate<Compliancy<Album>>(){
            @Override
            public boolean apply(Compliancy<Album> compliancy) {
                return Artists.artistIterableName(compliancy.getElement().getArtists()).equals(artistName);
            }};
    }

    public static Predicate<? super Compliancy<Album>> albumHasStorageNode(StorageNode... sn) {
        // Copies the arguments into an ImmutableList, which throws NullPointerException on a null
        // node.
        List<StorageNode> sns = ImmutableList.copyOf(sn);
        return albumHasStorageNodes(sns);
    }

    private static Predicate<? super Compliancy<Album>> albumHasStorageNodes(final Collection<StorageNode> sns) {
        return new Predicate<Compliancy<Album>>(){
            @Override
            public boolean apply(Compliancy<Album> compliancy) {
                // containsAll ignores order and duplicates; when no nodes are required, every
                // album passes.
                return compliancy.getElement().getStorageNodes().containsAll(sns);
            }};
    }

    public static Predicate<? super Compliancy<Album>> albumHasStorageNodes(Iterable<StorageNode> sn) {
        // Takes a snapshot of the iterable, so later changes to it do not affect the predicate.
        return albumHasStorageNodes(ImmutableList.copyOf(sn));
    }

    public static Predicate<? super Compliancy<Artist>> hasArtistName(Artist artist) {
        // Only the artist's name is kept, so any other Artist with the same name also matches.
        return hasArtistName(artist.getName());
    }

    public static Predicate<? super Compliancy<Artist>> hasArtistName(final String artistName) {
        return new Predicate<Compliancy<Artist>>(){
            @Override
            public boolean apply(Compliancy<Artist> compliancy) {
                return compliancy.getElement().getName().equals(artistName);
            }};
    }

    public static Predicate<Compliancy<Album>> albumHasAllDeletedStorageNodes() {
        return new Predicate<Compliancy<Album>>() {

            @Override
            public boolean apply(Compliancy<Album> input) {
                Collection<? extends StorageNode>  extantAlbumSns = input.getElement().getStorageNodes();
                // Iterables.all is true for an empty collection, so an album with no storage nodes
                // counts as fully deleted; otherwise every node must report that it does not
                // exist.
                return Iterables.all(extantAlbumSns, CompliancyPredicates.SN_DOESNT_EXIST);
            }};
    }

    public static Predicate<Compliancy<Album>> albumIs(final Album album) {
        return new Predicate<Compliancy<Album>>() {

            @Override
            public boolean apply(Compliancy<Album> input) {
                return input.getElement().equals(album);
            }};
    }

    public static Predicate<? super Compliancy<Album>> albumNameIs(final String albumName) {
        return new Predicate<Compliancy<Album>>() {

            @Override
            public boolean apply(Compliancy<Album> input) {
                return input.getElement().getName().equals(albumName);
            }};
    }
    
    public static Predicate<? super Compliancy<Album>> partIs(final ComplianceAssessmentIdentification capId, final ComplianceState state){
        return new Predicate<Compliancy<Album>>(){
            @Override
            public boolean apply(Compliancy<Album> input) {
                // ROOT stands for the whole compliance result, so its top-level state is compared.
                if (capId.equals(ComplianceAssessmentIdentifications.ROOT)) {
                    return input.getCompliance().getState().equals(state);
                }
                else {
                    // Finds the first part whose id matches capId, with null as the default, so an
                    // album without that part never matches.
                    ComplianceAssessmentPart cap = Iterables.find(input.getCompliance().getParts(), ComplianceAssessmentPredicates.idIs(capId), null);
                    return cap != null && cap.getState().equals(state);
                }
            }};
    }
}
