/*
 * Identifies untagged audio files by acoustic fingerprint. suggest first checks whether any of a
 * directory's files still lack a stored suggestion. If so, doSuggest fingerprints them through
 * AcoustID and intersects the release ids that every fingerprinted file matched. It narrows that
 * set by MusicBrainz candidates already stored for the directory, looks each remaining release up
 * on MusicBrainz, and stores one suggestion whose candidates carry per-file tag sets. configure
 * must run before suggest, because it sets the mapper, progress monitor, activity stream, library
 * root and HTTP settings that every later step reads.
 */
package com.talvolor.bliss.untagged.acoustid;

import aQute.bnd.annotation.component.Component;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.client.Client;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.policy.tag.auto.ReleaseFunctions;
import com.talvolor.bliss.music.policy.tag.auto.ReleasePredicates;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.model.WriteableProgressMonitor;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.bliss.policy.tag.auto.AcoustidLookup;
import com.talvolor.bliss.policy.tag.auto.AcoustidLookupResult;
import com.talvolor.bliss.policy.tag.auto.Medium;
import com.talvolor.bliss.policy.tag.auto.Release;
import com.talvolor.bliss.untagged.Candidate;
import com.talvolor.bliss.untagged.CandidateFunctions;
import com.talvolor.bliss.untagged.UntaggedFileSuggestion;
import com.talvolor.bliss.untagged.UntaggedFilesParent;
import com.talvolor.bliss.untagged.UntaggedRecognitionStrategy;
import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.talvolor.bliss.untagged.WriteableUntaggedSuggestionMapper;
import com.talvolor.bliss.untagged2.CandidatePredicates;
import com.talvolor.bliss.untagged2.UntaggedFileSuggestionBuilder;
import com.talvolor.bliss.untagged2.UntaggedSuggestionBuilder;
import com.talvolor.bliss.untagged2.UntaggedSuggestionFunctions;
import com.talvolor.musicbrainz.Releases;
import com.talvolor.musicbrainz.Track;
import com.talvolor.musicbrainz.mapping.MusicBrainzMapping;
import com.talvolor.musicbrainz.query.ReleaseLookupBuilder;
import com.talvolor.util.FileFunctions;
import com.talvolor.util.FilenameUtils;
import com.talvolor.util.Option;
import com.talvolor.util.OptionFunctions;
import com.talvolor.util.OptionPredicates;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import scala.collection.JavaConversions;
import scala.collection.immutable.List;

@Component
public class AcoustidUntaggedRecognitionStrategy implements UntaggedRecognitionStrategy {

    private static final Logger LOG = Logger.getLogger(AcoustidUntaggedRecognitionStrategy.class);

    /**
     * Store of suggestions keyed by parent directory; it is read to skip already-handled files and
     * to merge earlier results, and written once per doSuggest.
     */
    private WriteableUntaggedSuggestionMapper mapper;
    private WriteableProgressMonitor progMonitor;
    private ActivityStream activityStream;
    private File rootDir;
    private HttpClientConfiguration httpConfig;


    /**
     * Must be called before suggest; every field used later is assigned only here. The HTTP
     * configuration sends a user agent built from the client version and accepts gzip responses.
     */
    public void configure(WriteableUntaggedSuggestionMapper mapper, Client client, WriteableProgressMonitor pm, File rootDir) {
        this.mapper = mapper;
        this.progMonitor = pm;
        this.activityStream = client.getActivityStream();
        this.rootDir = rootDir;
        this.httpConfig = HttpClientConfigurations.userAgentAndAcceptGzip(client.getContext().getVersion());
    }


    /**
     * Orders releases by their total track count across all mediums, ascending. For example, a
     * one-track single scores 1 and sorts before a two-disc album with 10 and 12 tracks, which
     * scores 22.
     */
    private static final Ordering<Release> RELEASE_CANDIDATE_ORDERING =
            Ordering.natural().onResultOf(new Function<Release, Comparable>() {

                // Flattens every medium's tracks into one sequence so apply can count them.
                private Iterable<com.talvolor.bliss.policy.tag.auto.Track> tracks(Release input) {
                    return Iterables.concat(Iterables.transform(ImmutableList.copyOf(input.mediums()), new Function<Medium, Iterable<com.talvolor.bliss.policy.tag.auto.Track>>() {
                        @Override
                        public Iterable<com.talvolor.bliss.policy.tag.auto.Track> apply(Medium input) {
                            return ImmutableList.copyOf(input.tracks());
                        }
                    }));
                }

                public Comparable apply(Release from) {
                    return Iterables.size(tracks(from));
                }
            });


    /**
     * Entry point for one batch of files, whose common parent is used as the key into the
     * suggestion store.
     */
    public void suggest(File... files) {
        String parent = UntaggedFilesParent.create(files).parent;
        try {
            Iterable<UntaggedSuggestion> sugs = mapper.suggestions(parent);
            // Is there anything we haven't already suggested for at this location?
            Collection<File> suggested = ImmutableSet.copyOf(Iterables.concat(Iterables.transform(sugs, UntaggedSuggestionFunctions.UNTAGGED_FILES)));
            // Work goes ahead if at least one given file is not yet covered. Only when all are
            // covered does the method return early, so re-running on a fully handled directory
            // does no network work.
            if (Iterables.any(ImmutableList.copyOf(files), Predicates.not(Predicates.in(suggested)))) {
                // Continue below
            } else {
                if (LOG.isDebugEnabled()) LOG.debug("Already fingerprinted " + parent);
                return;
            }
        } catch (IOException e) {
            // A store read failure is turned into an unchecked exception, so nothing is
            // fingerprinted for this batch.
            throw new RuntimeException("Couldn't find existing suggestions for " + parent);
        }

        String msg = "Fingerprinting files in " + getLibraryRelativeParentPath(files);
        if (LOG.isDebugEnabled()) LOG.debug(msg);
        // One unit of work is announced here and always reported done in the finally block, so the
        // monitor stays balanced even if doSuggest throws.
        progMonitor.willWork(1, msg);
        // The top activity is committed as pending before any network call, so progress is visible
        // while fingerprinting runs.
        Activity top = activityStream.newActivity(ActivityBuilders.textActivity(msg));
        top.setProgress(ComplianceProgress.PENDING);
        top.commit();
        try {
            doSuggest(parent, files, top);
        } finally {
            progMonitor.worked(1, msg);
            Activities.completed(top, "Fingerprinted files in " + getLibraryRelativeParentPath(files), ComplianceState.COMPLIANT);
            Activities.commit(top);
        }    
    }


    /**
     * Collects the distinct parent directories of the files, joins them with commas into one path,
     * and makes it relative to the library root. Files all in one directory give just that
     * directory's relative path.
     */
    private String getLibraryRelativeParentPath(File... files) {
        return FilenameUtils.relativise(rootDir, new File(Joiner.on(",").join(ImmutableSet.copyOf(Iterables.transform(ImmutableList.copyOf(files), FileFunctions.PARENT_FILE))))).getPath();
    }


    /**
     * Builds and stores one suggestion for the batch. The result is left unchanged if no release
     * survives the intersection or no MusicBrainz lookup succeeds.
     */
    private void doSuggest(String parent, File[] files, Activity parentActivity) {
        Map<File, Collection<Release>> resultMap = lookupFileResults(parentActivity, files);
        Set<String> commonReleaseIds = null;

        // The first file's release ids seed the set and each later file keeps only ids it shares.
        // For example, {r1,r2} and {r2,r3} leave {r2}. Only files with an entry in the map take
        // part.
        for (Collection<Release> releases: resultMap.values()) {
            if (commonReleaseIds == null) {
                commonReleaseIds = Sets.newHashSet(Iterables.transform(releases, ReleaseFunctions.ID));
            } else {
                commonReleaseIds.retainAll(Collections2.transform(releases, ReleaseFunctions.ID));
            }
        }
        if (LOG.isDebugEnabled()) LOG.debug("After fingerprinting, intersection of release ids is: " + commonReleaseIds);
        
        // No fingerprint results at all
        if (commonReleaseIds == null) commonReleaseIds = ImmutableSet.of();
        // Narrow down to the releases already suggested for this location, if there are any
        else addExistingReleaseIdsAlreadyDiscovered(parent, commonReleaseIds);

        Activity lookupActivity = parentActivity.newChildActivity();
        lookupActivity.setTitle("Looking up data for fingerprints");
        lookupActivity.setProgress(ComplianceProgress.PENDING);
        Activities.commit(parentActivity, lookupActivity);

        UntaggedSuggestionBuilder suggB = UntaggedSuggestionBuilder.create();

        // Each surviving release is looked up on MusicBrainz separately. An IOException for one
        // release is logged and the loop moves to the next, so one failure doesn't lose the
        // others.
        for (String releaseId: commonReleaseIds) {
            try {
                Option<com.talvolor.musicbrainz.Release> rel = ReleaseLookupBuilder.forMbid(releaseId).createLookup(httpConfig).execute();
                if (rel.populated()) {
                    final Map<Tag, String> releaseAttribs = MusicBrainzMapping.attributes(rel.get());

                    // Maps a file to its tag suggestion for the current release. It yields none
                    // when the file's fingerprint results don't contain this release id. It reads
                    // resultMap, releaseId and rel from the enclosing scope.
                    class SuggestionForFile implements Function<File, Option<UntaggedFileSuggestion>> {

                        private final Map<Tag, String> releaseAttribs;

                        SuggestionForFile(Map<Tag, String> releaseAttribs) {
                            this.releaseAttribs = releaseAttribs;
                        }

                        public Option<UntaggedFileSuggestion> apply(File from) {
                            Release fprintRelease = Iterables.find(resultMap.get(from),
                                    ReleasePredicates.withId(releaseId), null);
                            if (fprintRelease != null) {
                                // Add all the attributes
                                UntaggedFileSuggestionBuilder fileBuilder = UntaggedFileSuggestionBuilder.forFile(from);
                                // Track-level tags are only available when the fingerprint result
                                // pins one medium and one track (see getTrack). Otherwise the file
                                // gets release-level tags alone.
                                Optional<Track> track = getTrack(fprintRelease, rel.get());
                                if (track.isPresent()) {
                                    Map<Tag, String> trackAttribs = MusicBrainzMapping.attributes(track.get());
                                    for (Map.Entry<Tag, String> tag : trackAttribs.entrySet()) fileBuilder = fileBuilder.addTags(tag.getKey(), tag.getValue());
                                } else LOG.info("No track info for " + from.getPath());
                                // Release attributes are added after any track attributes, so
                                // every matched file carries the album-wide tags.
                                for (Map.Entry<Tag, String> e: releaseAttribs.entrySet()) fileBuilder = fileBuilder.addTags(e.getKey(), e.getValue());
                                return Option.some(fileBuilder.build());
                            } else return Option.none();
                        }
                    }

                    // Applies SuggestionForFile to every file and drops the files that produced
                    // none.
                    Iterable<UntaggedFileSuggestion> bestCandidateSuggestions =
                            Iterables.transform(Iterables.filter(Iterables.transform(ImmutableList.copyOf(files), new SuggestionForFile(releaseAttribs)), OptionPredicates.EXTANT), OptionFunctions.<UntaggedFileSuggestion>get());
                    
                    // Add existing file => release suggestions for easy propagation
                    bestCandidateSuggestions = Iterables.concat(bestCandidateSuggestions, existingFileSuggestionsForRelease(parent, rel.get().getUri()));

                    // Add the common release id we still have
                    String albumName = releaseAttribs.get(CommonTags.ALBUM_NAME);
                    // The candidate is labelled by album name when MusicBrainz supplied one,
                    // otherwise by the raw release id.
                    suggB = suggB.addCandidate(albumName != null ? albumName : releaseId,
                            CandidateFunctions.MUSICBRAINZ_URI.apply(releaseId), Releases.releaseEndpoint(releaseId).toURL(), ImmutableList.copyOf(bestCandidateSuggestions));
                    
                }
            } catch (IOException e) {
                LOG.warn("Failed to lookup " + releaseId + " on MusicBrainz, giving up");
            }
        }
        
        UntaggedSuggestion untaggedSuggestion = suggB.build();
        // Stores the suggestion only if at least one release was found on MusicBrainz. In both
        // branches the lookup activity is completed as compliant, so it never stays pending.
        if (!Iterables.isEmpty(untaggedSuggestion.getCandidates())) {
            String message = "Found MusicBrainz data for release IDs: " + getReleaseIds(untaggedSuggestion);
            Activities.completed(lookupActivity, message, ComplianceState.COMPLIANT);
            Activities.commit(parentActivity, lookupActivity);
            if (LOG.isDebugEnabled()) LOG.debug(message);
            try {
                mapper.add(untaggedSuggestion);
            } catch (IOException e) {
                // A failed store write is logged but not rethrown, so the caller's finally block
                // still completes the top activity normally.
                LOG.error("Failed to add to untagged store: " + untaggedSuggestion, e);
            }
        } else {
            String message = "Couldn't find any information.";
            Activities.completed(lookupActivity, message, ComplianceState.COMPLIANT);
            Activities.commit(parentActivity, lookupActivity);
            if (LOG.isDebugEnabled()) LOG.debug(message);
        }
    }


    /**
     * Finds stored candidates for this directory whose URL equals the given MusicBrainz URI and
     * flattens their file suggestions. A store read failure yields an empty list rather than an
     * exception.
     */
    private Iterable<UntaggedFileSuggestion> existingFileSuggestionsForRelease(String parent, URI mbUrl) {
        try {
            Iterable<UntaggedSuggestion> suggestions = mapper.suggestions(parent);
            Iterable<Candidate> correspondingCandidates = Iterables.filter(Iterables.concat(Iterables.transform(suggestions, UntaggedSuggestionFunctions.CANDIDATES)), CandidatePredicates.urlIs(mbUrl.toURL()));
            return Iterables.concat(Iterables.transform(correspondingCandidates, CandidateFunctions.FILE_SUGGESTIONS));
        } catch (IOException e) {
            LOG.error("Failed to lookup existing suggestions for " + parent + " candidate " + mbUrl, e);
            return ImmutableList.of();
        }
    }


    /**
     * Restricts the set to release ids that appear as MusicBrainz candidates in earlier
     * suggestions for the directory. If no such candidates exist, the set is left untouched rather
     * than emptied. For example, {r2,r3} with stored {r3,r9} becomes {r3}.
     */
    private void addExistingReleaseIdsAlreadyDiscovered(String parent, Set<String> commonReleaseIds) {
        try {
            Iterable<UntaggedSuggestion> suggestions = mapper.suggestions(parent);
            Iterable<URI> mbUris = Iterables.filter(Iterables.concat(Iterables.transform(suggestions, UntaggedSuggestionFunctions.CANDIDATE_URIS)), CandidatePredicates.IS_MUSICBRAINZ_URI);
            if (!Iterables.isEmpty(mbUris)) {
                Iterable<String> releaseIds = Iterables.transform(mbUris, CandidateFunctions.URI_ID);
                commonReleaseIds.retainAll(ImmutableSet.copyOf(releaseIds));
                if (LOG.isDebugEnabled())
                    LOG.debug("After incorporating existing suggestions, intersection of release ids is: " + commonReleaseIds);
            }
        } catch (IOException e) {
            LOG.error("Failed to lookup existing suggestions for " + parent, e);
        }
    }


    /**
     * Fingerprints all files in one AcoustID call under a child activity, then returns a map from
     * each file to its matched releases.
     */
    private Map<File, Collection<Release>> lookupFileResults(Activity parent, File...files) {

        Activity fingerprinting = parent.newChildActivity();
        fingerprinting.setTitle("Fingerprinting " + Joiner.on(",").join(files));
        fingerprinting.setProgress(ComplianceProgress.PENDING);
        Activities.commit(fingerprinting, parent);

        // Sized from the number of files, though only files present in the lookup result get an
        // entry.
        Map<File, Collection<Release>> result = Maps.newHashMapWithExpectedSize(files.length);
        @SuppressWarnings("deprecation")
        Map<File, List<AcoustidLookupResult>> fileMap
                = JavaConversions.mapAsJavaMap(AcoustidLookup.forFiles(httpConfig,
                        JavaConversions.asScalaIterator(Iterators.emptyIterator()),
                        JavaConversions.asScalaBuffer(ImmutableList.copyOf(files))));
        // For each file, the releases of all its AcoustID results are flattened and sorted with
        // fewest tracks first. A release reached through two results appears twice.
        for (Map.Entry<File, List<AcoustidLookupResult>> e: fileMap.entrySet()) {
            result.put(e.getKey(),
                    RELEASE_CANDIDATE_ORDERING.sortedCopy(Iterables.concat(Iterables.transform(JavaConversions.asJavaIterable(e.getValue()),
                            new Function<AcoustidLookupResult, Iterable<Release>>() {
                                public Iterable<Release> apply(AcoustidLookupResult from) {
                                    return ImmutableList.copyOf(from.releases());
                                }
                            }))));
        }

        // Completed as compliant even when the lookup found nothing for any file.
        Activities.completed(fingerprinting, "Completed fingerprinting", ComplianceState.COMPLIANT);
        Activities.commit(fingerprinting, parent);

        return result;
    }


    /**
     * Joins each candidate's URL, not a bare id, with commas for the log and activity message.
     */
    private String getReleaseIds(UntaggedSuggestion untaggedSuggestion) {
        return Joiner.on(",").join(Iterables.transform(untaggedSuggestion.getCandidates(), CandidateFunctions.URL));
    }


    /**
     * Returns the MusicBrainz track only when the fingerprint release has exactly one medium
     * holding exactly one track. It then uses their positions, taken as 1-based, as indexes into
     * the MusicBrainz release. For example, medium position 2 and track position 5 read
     * mediums.get(1).getTracks().get(4).
     */
    static Optional<Track> getTrack(Release fpRelease, com.talvolor.musicbrainz.Release mbRelease) {
        Iterable<Medium> fpMediums = ImmutableList.copyOf(fpRelease.mediums());
        if (Iterables.size(fpMediums) != 1) return Optional.absent();
        Medium fpMedium = fpMediums.iterator().next();
        Iterable<com.talvolor.bliss.policy.tag.auto.Track> fpTracks = ImmutableList.copyOf(fpMedium.tracks());
        if (Iterables.size(fpTracks) != 1) return Optional.absent();
        com.talvolor.bliss.policy.tag.auto.Track fpTrack = fpTracks.iterator().next();
        java.util.List<com.talvolor.musicbrainz.Medium> mbMediums = mbRelease.getMediums();
        // Returns absent when the MusicBrainz release has fewer mediums than the fingerprint's
        // position, instead of indexing past the end.
        if (mbMediums.size() < fpMedium.position()) return Optional.absent();
        java.util.List<Track> mbTracks = mbMediums.get(fpMedium.position() - 1).getTracks();
        // The same bounds check is repeated for the track within the chosen medium.
        if (mbTracks.size() < fpTrack.position()) return Optional.absent();
        return Optional.of(mbTracks.get(fpTrack.position() - 1));
    }
}
