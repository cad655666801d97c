/*
 * Decides which cover art an album should point to after an automatic fixing pass. The work is
 * delegated to a tolerance-based fixer built with a score of 0.75 around an assessor that asks the
 * given function for a storage strategy for each album. `execute` records progress on the activity
 * and runs the wrapped command. It then sets the newest album's art to compliant art if the result
 * is compliant and such art exists, and otherwise to any art found. Candidate locations are
 * ordered with non-embedded ones ahead of embedded ones and wrapped in a
 * `FallbackCoverArtLocation`.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceUtils;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.Assessor;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.ToleranceAutomaticFixerPolicyCommand;
import com.talvolor.bliss.music.policy.coverartpolicy.assessment.AlbumCoverArtAssessment;
import com.talvolor.bliss.platform.activity.model.Activity;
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

	private static final Logger LOG = Logger
			.getLogger(AutomaticFixerCoverArtCommand.class);
	private final ToleranceAutomaticFixerPolicyCommand<AlbumCoverArtCompliance> wrappedCommand;

	public AutomaticFixerCoverArtCommand(
			final Platform platform,
			final Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy) {
		super();
		// The assessor is built once and reused by every `execute`, but it asks the function for a
		// new strategy on each assessment.
		this.wrappedCommand = ToleranceAutomaticFixerPolicyCommand.withScore(
				platform,
				new CoverArtStorageStrategyAssessor(storageStrategy), 0.75);
	}

	@Override
	public ComplianceExecution<AlbumCoverArtCompliance> execute(
			final Album albumIn, final Activity activity) {
		activity.setTitle("Assessing cover art for "
				+ ModelUtils.getAlbumByArtistString(albumIn));
		// Committed before delegating, so the assessing title is recorded before the wrapped
		// command does its work.
		activity.commit();
		final ComplianceExecution<AlbumCoverArtCompliance> execution = wrappedCommand
				.execute(albumIn, activity);
		Album albumToUpdate;

		final AlbumCoverArtCompliance compliance = execution.getCompliance();
		// When the execution carries no updated album, the input album is used, so art selection
		// always starts from the newest album available.
		albumToUpdate = execution.anyUpdate().getLatestAlbum()
				.getOrElse(albumIn);
		// Even a non-compliant result still gets any art that was found, so the album is not left
		// without art while other art exists.
		if (ComplianceUtils.isCompliant(compliance)) {
			albumToUpdate = setArtToCompliantArtIfExistsOrAnyOtherwise(
					compliance, albumToUpdate);
		} else {
			albumToUpdate = setArtToAnyArtIfExists(compliance, albumToUpdate);
		}

		String title = "Cover art is "
				+ execution.getCompliance().getState().toString().toLowerCase();
		// Only COMPLIANT gets its own title: cost 0 gives "already compliant", cost 1 gives
		// "costing 1 fix" and cost 3 gives "costing 3 fixes". Other states keep "Cover art is
		// <state in lower case>".
		switch (execution.getCompliance().getState()) {
		case COMPLIANT:
			title = execution.getCost() == 0 ? "Cover art was already compliant"
					: "Cover art was fixed costing " + execution.getCost()
							+ (execution.getCost() == 1 ? " fix" : " fixes");
			break;
		default:
			break;
		}
		activity.setTitle(title);
		activity.setProgress(ComplianceProgress.COMPLETED);
		activity.setEndState(execution.getCompliance().getState());
		activity.commit();
		// Keeps the wrapped execution's compliance and cost and replaces only the album with the
		// one chosen above.
		return ComplianceExecutions.itllCostYa(execution.getCompliance(),
				execution.getCost(), albumToUpdate);
	}

	private Album setArtToAnyArtIfExists(
			final AlbumCoverArtCompliance compliance, Album album) {
		CoverArtLocation[] anyArt = compliance.getAnyCoverArt();
		// An empty array leaves the album unchanged.
		if (anyArt.length > 0) {
			album = album.setCoverArt(chooseArtToSet(anyArt));
		}
		return album;
	}

	private CoverArtLocation chooseArtToSet(final CoverArtLocation[] anyArt) {
		// `embedded` starts as a copy of all locations, and removing the non-embedded ones leaves
		// only the embedded ones. For [file A, embedded B, file C] this gives [A, C] then [B],
		// concatenated as [A, C, B], with order kept inside each group.
		ArrayList<CoverArtLocation> embedded = Lists.newArrayList(anyArt);
		Collection<CoverArtLocation> notEmbedded = Collections2.filter(
				ImmutableList.copyOf(anyArt),
				new Predicate<CoverArtLocation>() {

					@Override
					public boolean apply(final CoverArtLocation input) {
						return !input.isEmbedded();
					}
				});
		Iterables.removeAll(embedded, notEmbedded);
		return new FallbackCoverArtLocation(Iterables.concat(notEmbedded,
				embedded));
	}

	private Album setArtToCompliantArtIfExistsOrAnyOtherwise(
			final AlbumCoverArtCompliance compliance, Album album) {
		CoverArtLocation[] compliantArt = compliance.getCompliantCoverArt();
		// If there is no compliant art, any art is used instead.
		if (compliantArt.length > 0) {
			album = album.setCoverArt(chooseArtToSet(compliantArt));
		} else {
			album = setArtToAnyArtIfExists(compliance, album);
		}
		return album;
	}

	@Override
	public String toString() {
		return "Fix cover art command";
	}

	private static class CoverArtStorageStrategyAssessor implements
			Assessor<AlbumCoverArtCompliance> {

		private final Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategyFunction;

		public CoverArtStorageStrategyAssessor(
				final Function<Album, CoverArtStorageStrategy<AlbumCoverArtAssessment>> storageStrategy) {
			this.storageStrategyFunction = storageStrategy;
		}

		@Override
		public AlbumCoverArtCompliance assess(
				final Album album, final Activity activity) {

			final CoverArtStorageStrategy<AlbumCoverArtAssessment> storageStrategy = storageStrategyFunction
					.apply(album);

			// Must run before `assess` on the same strategy instance.
			storageStrategy.prepareForAssessment();

			final AlbumCoverArtAssessment assessment = storageStrategy
					.assess(album);
			return assessment.createCompliance();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName();
		}
	}
}
