/*
 * Checks an album's cover art against the policy through a tolerance-based automatic fixer, then
 * sets the album's cover art from what that check found. The constructor wraps a private assessor,
 * which builds a fresh storage strategy for each album from the supplied function, prepares it,
 * assesses the album and concludes with the compliance that assessment creates. execute logs the
 * start, runs the wrapped command and starts from the album that command last produced. It then
 * chooses art from the compliance and logs an outcome title. It returns an execution carrying the
 * wrapped compliance and cost but the album with the chosen art.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceUtils;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.AssessmentRecord;
import com.talvolor.bliss.music.policy.AssessmentRecords;
import com.talvolor.bliss.music.policy.Assessor;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.ToleranceAutomaticFixerPolicyCommand;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class AutomaticFixerCoverArtCommand implements PolicyCommand {

    private static final Logger LOG = Logger.getLogger(AutomaticFixerCoverArtCommand.class);

    private final ToleranceAutomaticFixerPolicyCommand<AlbumCoverArtCompliance> wrappedCommand;

    public AutomaticFixerCoverArtCommand(Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy) {
        wrappedCommand = ToleranceAutomaticFixerPolicyCommand.withScore(new CoverArtStorageStrategyAssessor(storageStrategy), 0.75);
    }


    @Override
    public ComplianceExecution<AlbumCoverArtCompliance> execute(Album album, Platform platform, ActivityLog activityLog) {

        activityLog.log(ActivityLog.Level.DEBUG, "Assessing cover art for " + ModelUtils.getAlbumByArtistString(album));
        activityLog.flush();

        ComplianceExecution<AlbumCoverArtCompliance> execution = wrappedCommand.execute(album, platform, activityLog);
        AlbumCoverArtCompliance compliance = execution.getCompliance();

        // Starts from the album the wrapped command last updated, or the input album when it made
        // no update, so the chosen art is set on top of any fixes already applied.
        Album albumToUpdate = execution.anyUpdate().getLatestAlbum().getOrElse(album);

        // If the art isn't compliant, at least set whatever art was found to the album


        if (ComplianceUtils.isCompliant(compliance)) {
            // Compliant art is preferred, but a compliant result that lists no compliant art still
            // falls back to any art found.
            albumToUpdate = setArtToCompliantArtIfExistsOrAnyOtherwise(compliance, albumToUpdate );
        }  else {
            albumToUpdate = setArtToAnyArtIfExists(compliance, albumToUpdate);
        }

        // The default title uses the lower-cased state name; only COMPLIANT replaces it with cost
        // wording, for example cost 0 gives "already compliant", cost 1 "fixed costing 1 fix" and
        // cost 3 "fixed costing 3 fixes".
        String title = "Cover art is " + execution.getCompliance().getState().toString().toLowerCase();
        switch (execution.getCompliance().getState()) {
            case COMPLIANT: title = execution.getCost() == 0 ? "Cover art was already compliant" : "Cover art was fixed costing " + execution.getCost() + (execution.getCost() == 1 ? " fix" : " fixes");
        }

        activityLog.log(ActivityLog.Level.DEBUG, title);
        activityLog.flush();

        // A new execution is built so that the album carrying the chosen art, not the wrapped
        // command's album, is what the caller receives.
        return ComplianceExecutions.itllCostYa(execution.getCompliance(), execution.getCost(), albumToUpdate);
    }

    private Album setArtToAnyArtIfExists(AlbumCoverArtCompliance compliance, Album album) {
        CoverArtLocation[] anyArt = compliance.getAnyCoverArt();
        // With no art at all the album is returned unchanged.
        if (anyArt.length > 0) {
            return album.setCoverArt(chooseArtToSet(anyArt));
        }
        return album;
    }

    /**
     * Orders the candidates with non-embedded locations first and embedded ones after, each group
     * keeping its array order; for example [E1, F1, E2, F2] becomes a fallback over F1, F2, E1,
     * E2.
     */
    private CoverArtLocation chooseArtToSet(CoverArtLocation[] anyArt) {

        // Starts as every location; once the non-embedded ones are removed below, only the
        // embedded ones remain.
        final ArrayList<CoverArtLocation> embedded = Lists.newArrayList(anyArt);

        // Collections2.filter returns a lazy view, and filtering an immutable copy means later
        // changes to the array cannot alter it.
        final Collection<CoverArtLocation> notEmbedded = Collections2.filter(ImmutableList.copyOf(anyArt), new Predicate<CoverArtLocation>() {
            @Override
            public boolean apply(CoverArtLocation input) {
                return !input.isEmbedded();
            }
        });

        // removeAll matches by equals, so any embedded entry equal to a non-embedded one is
        // dropped from the embedded group as well.
        Iterables.removeAll(embedded, notEmbedded);

        return new FallbackCoverArtLocation(Iterables.concat(notEmbedded, embedded));
    }

    private Album setArtToCompliantArtIfExistsOrAnyOtherwise(AlbumCoverArtCompliance compliance, Album album) {
        CoverArtLocation[] compliantCoverArt = compliance.getCompliantCoverArt();
        if (compliantCoverArt.length > 0) {
            return album.setCoverArt(chooseArtToSet(compliantCoverArt));
        }
        return setArtToAnyArtIfExists(compliance, album);
    }


    @Override
    public String toString() {
        return "Fix cover art command";
    }

    private static class CoverArtStorageStrategyAssessor implements Assessor<AlbumCoverArtCompliance> {

        private final Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategyFunction;

        public CoverArtStorageStrategyAssessor(Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy) {
            this.storageStrategyFunction = storageStrategy;
        }

        public AssessmentRecord<AlbumCoverArtCompliance> assess(Album album, ActivityLog activity, final Platform platform) {
            // A new strategy is obtained for every album, and prepareForAssessment is called on it
            // before assess.
            CoverArtStorageStrategy<AlbumCoverArtAssessment> storageStrategy = storageStrategyFunction.apply(album);
            storageStrategy.prepareForAssessment();
            // The assessment is turned into a compliance for this platform and wrapped as an
            // already concluded record.
            return AssessmentRecords.concluded(storageStrategy.assess(album, platform).createCompliance(platform));
        }

        @Override
        public String toString() {
            return getClass().getSimpleName();
        }
    }
}
