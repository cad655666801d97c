package com.talvolor.bliss.music.policy.albumintegrity.trackduplicates;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.ImmutableTrack;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class TrackDuplicatesAssessorTest {

	private static Track track(final String name, final int number, final String path) {
		return new ImmutableTrack().setName(name).setTrackNumber(number).setStorageNode(new MutablePropertyStorageNode("/library", path));
	}

	private static DuplicatesAssessmentPart assess(final Track... tracks) {
		final Album album = Albums.build("Album", ArtistFunctions.FOR_STRING.apply("Artist"), ImmutableList.copyOf(tracks));
		return new TrackDuplicatesAssessor().assess(album, NullActivityLog.INSTANCE, null).getCompliance();
	}

	@Test
	public void sameTitleWithAnotherNumberIsNotADuplicate() {
		assertEquals(ComplianceState.COMPLIANT, assess(
				track("Reprise", 1, "a/01 Reprise.mp3"),
				track("Reprise", 9, "a/09 Reprise.mp3")).getState());
	}

	@Test
	public void titlesDifferingOnlyInCaseAndSpacesAreTheSameTrack() {
		assertEquals(1, assess(
				track("Intro", 1, "a/01 Intro.flac"),
				track(" intro", 1, "a/01 Intro.mp3")).duplicateGroups().size());
	}
}
