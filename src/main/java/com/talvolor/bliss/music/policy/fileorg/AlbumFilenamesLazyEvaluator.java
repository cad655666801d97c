/*
 * Sorts an album's tracks into compliant, uncompliant and failed by comparing each track's current
 * library-relative path with the name a FileOrgPattern expects. The constructor picks the
 * comparison once from the album's libraries. It is case-sensitive if any library is on a
 * case-sensitive filesystem and case-insensitive otherwise. Both forms also accept
 * Unicode-equivalent names and names that differ only by a clash marker. The first assess call
 * does the work and caches three record lists; every call then wraps the cached records in new
 * assessment parts.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.fileorg.pattern.CouldntEvaluateException;
import com.talvolor.bliss.music.policy.fileorg.pattern.FileOrgPattern;
import com.talvolor.bliss.music.policy.fileorg.pattern.TrackFileMissingException;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.util.FilePredicates;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AlbumFilenamesLazyEvaluator implements FilenamesEvaluator  {

    private static final Logger LOG = Logger.getLogger( AlbumFilenamesLazyEvaluator.class );

    private final Album album;
    private final FileOrgPattern fileOrgPattern;
    /**
     * compliant, uncompliant and failures stay null until lazyEvaluate runs; after that they hold
     * the records of the evaluated tracks.
     */
    private List<FilenameCompliantAssessmentRecord> compliant;
    private List<FilenameUncompliantAssessmentRecord> uncompliant;
    private List<FilenameAssessmentRecord> failures;
    private final Function<String[], Boolean> evaluator;
    private final StorageNodeFactory snFactory;

    public AlbumFilenamesLazyEvaluator(Album album, FileOrgPattern fileOrgPattern, final StorageNodeFactory snFactory) {
        this.snFactory = snFactory;
        this.album = album;
        this.fileOrgPattern = fileOrgPattern;

        // Distinct library roots of all the album's nodes. The album needs at least one node, or
        // next() below throws NoSuchElementException.
        Set<File> libraries = Sets.newHashSet(Iterables.transform(album.getStorageNodes(), StorageNodeFunctions.GET_LIBRARY_PATH));

        if( libraries.size() > 1 ) {
            LOG.warn( "Only expected one library but there was: " + libraries );
        }

        // A single case-sensitive library is enough to make the whole album compare
        // case-sensitively, which is the stricter choice.
        boolean anySnsOnCaseSensitiveFilesystem = Iterables.any(libraries, FilePredicates.ON_CASE_SENSITIVE_FS);

        // With several libraries, the set's iteration order decides which one is used for the
        // clash-marker checks.
        File firstLib = libraries.iterator().next();
        evaluator = anySnsOnCaseSensitiveFilesystem ?
                new AlbumFilenamesLazyEvaluator.CaseSensitiveFunction(firstLib) :
                new AlbumFilenamesLazyEvaluator.CaseInsensitiveFunction(firstLib);
    }

    /**
     * Shared matching rule: two names match if they are equal under the subclass's case rule, or
     * if ClashingFilenameResolution finds they differ only by a clash marker for this library.
     */
    private static abstract class AllowForFileClashMarkerAndUnicodeCanonicalisation implements Function<String[], Boolean> {

        private final File lib;

        public AllowForFileClashMarkerAndUnicodeCanonicalisation(File lib) {
            this.lib = lib;
        }

        @Override
        public Boolean apply(String[] filenames) {
            // use canonical forms since we don't want to count differences between precomposed and decomposed as failures.
            String expected = Normalizer.normalize(filenames[0], Normalizer.Form.NFC);
            // Example: "é" written as one code point and "e" followed by a combining accent both
            // become the one-code-point form, so they compare as equal.
            String actual   = Normalizer.normalize(filenames[1], Normalizer.Form.NFC);

            return isEquals(expected, actual) || ClashingFilenameResolution.isEqualsMinusClashMarker(lib, expected, actual) ;
        }

        protected abstract boolean isEquals(String expected, String actual);
    }

    private static class CaseSensitiveFunction extends AllowForFileClashMarkerAndUnicodeCanonicalisation {

        public CaseSensitiveFunction(File lib) {
            super(lib);
        }

        @Override
        protected boolean isEquals(String expected, String actual) {
            return StringUtils.equals( expected, actual );
        }
    }

    private static class CaseInsensitiveFunction extends AllowForFileClashMarkerAndUnicodeCanonicalisation {
        public CaseInsensitiveFunction(File lib) {
            super(lib);
        }

        @Override
        protected boolean isEquals(String expected, String actual) {
            // Example: expected "01 Song.mp3" and actual "01 song.mp3" match here but not in
            // CaseSensitiveFunction.
            return StringUtils.equalsIgnoreCase( expected, actual );
        }
    }

    @Override
    public List<? extends FilenameAssessedComplianceAssessmentPart> assess() {
        // Evaluation runs only on the first call; later calls reuse the cached records.
        lazyEvaluate();
        // Parts come out in the order compliant, uncompliant, failures. Only the uncompliant parts
        // get the StorageNodeFactory, and failed records become FilenameUncompliantAssessmentPart
        // rather than the can-fix kind.
        return Lists.newArrayList( Iterables.concat(
                        Iterables.transform(compliant, new Function<FilenameCompliantAssessmentRecord, FilenameAssessedComplianceAssessmentPart>() {
                            @Override
                            public FilenameCompliantAssessmentPart apply(FilenameCompliantAssessmentRecord from) {
                                return new FilenameCompliantAssessmentPart(from);
                            }
                        })
                        ,
                        Iterables.transform(uncompliant, new Function<FilenameUncompliantAssessmentRecord, FilenameAssessedComplianceAssessmentPart>() {
                            @Override
                            public FilenameUncompliantCanFixAssessmentPart apply(FilenameUncompliantAssessmentRecord from) {
                                return new FilenameUncompliantCanFixAssessmentPart(from, AlbumFilenamesLazyEvaluator.this.snFactory);
                            }
                        })
                        ,
                        Iterables.transform(failures, new Function<FilenameAssessmentRecord, FilenameAssessedComplianceAssessmentPart>() {
                            @Override
                            public FilenameUncompliantAssessmentPart apply(FilenameAssessmentRecord from) {
                                return new FilenameUncompliantAssessmentPart<>(from);
                            }
                        })
                ) );

    }

    private void lazyEvaluate() {
        // Either list being non-null means evaluation has already run, because all three are set
        // together below.
        if( compliant != null || uncompliant != null ) return;

        compliant = Lists.newArrayList();
        uncompliant = Lists.newArrayList();
        failures    = Lists.newArrayList();

        Collection<Track> tracks = album.getTracks();

        for( Track track : tracks ) {
            // Taken before the try so that the failure records below can carry it; it is null when
            // the track has no storage nodes.
            String actualFilename = currentFilename( album, track );
            try {
                // Computed before the empty-node check, so a track with no nodes can still land in
                // failures if the pattern throws.
                String expectedFilename = fileOrgPattern.filenameFor( album, track );

                Collection<? extends StorageNode> storageNodes = track.getStorageNodes();
                if( storageNodes.isEmpty() ) {
                    LOG.warn( "No storage nodes for " + track  + ", continuing with other tracks in " + ModelUtils.getAlbumByArtistString(album) );
                    continue;
                }

                // Element 0 is the expected name and element 1 the actual library-relative path;
                // the evaluator chosen in the constructor decides whether they match.
                Boolean matches = evaluator.apply(new String[]{expectedFilename, actualFilename, storageNodes.iterator().next().getLibraryPath().getPath()});
                if( matches ) {
                    compliant.add( new FilenameCompliantAssessmentRecord( track, actualFilename) );
                } else {
                    uncompliant.add( new FilenameUncompliantAssessmentRecord( album, track, expectedFilename, actualFilename ) );
                }
            } catch (TrackFileMissingException e) {
                // A missing track file leaves the track out of all three lists, so no assessment
                // part is produced for it.
                LOG.warn( "Couldn't find track " + track + " for " + album + ". Will ignore", e );

            } catch( IOException e ) {
                LOG.error( IOException.class.getSimpleName() + " when evaluating filename for " + track + ". Ignoring in assessment", e );
                // Unlike a missing file, a read error is kept as a failure record, so it still
                // appears in the assessment.
                failures.add( new FilenameUncompliantCouldntReadExistingFileAssessmentRecord( track, actualFilename, e ) );
            } catch( CouldntEvaluateException e ) {
                LOG.error( CouldntEvaluateException.class.getSimpleName() + " when evaluating filename for " + track + ". Will return uncompliant.", e );
                failures.add( new FilenameUncompliantCouldntEvaluateAssessmentRecord( track, actualFilename, e ) );
            }
        }
    }

    private String currentFilename(Album album, Track track) {
        Collection<? extends StorageNode> storageNodes = track.getStorageNodes();
        if( storageNodes.isEmpty() ) {
            LOG.warn( "No files for " + track.getName() + " in " + album );
            return null;
        }

        // Only the first node is examined, so a track with several files is judged by that one
        // file; the path uses the platform separator that File.getPath returns.
        StorageNode firstNode = storageNodes.iterator().next();
        File file = firstNode.getLibraryRelativePath();
        return file.getPath();
    }
}
