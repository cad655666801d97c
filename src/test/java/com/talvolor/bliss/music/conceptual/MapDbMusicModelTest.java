/*
 * Tests a music model stored with MapDB in a database file under a temporary folder. Before each
 * test a fresh model is opened on that file, and after each test the model is shut down. Tests add
 * albums through updateCompliancy, then check totals, pages by compliance state or start
 * characters, which updates reach live-update listeners, and that the data survives a shutdown and
 * reopening on the same file. Tests that reopen assign the new instance to the model field, so the
 * @After step closes that instance.
 */
package com.talvolor.bliss.music.conceptual;

import static org.junit.Assert.assertEquals;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.AlbumBuilder;
import com.talvolor.bliss.music.conceptual.model.ArtistImpl;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.Compliancy;
import com.talvolor.bliss.platform.activity.ActivityStreams;
import com.talvolor.util.RangeListener;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapDbMusicModelTest {

    /**
     * The rule removes the folder after each test, so no database carries over from one test to
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file is kept in a field so that reopening tests can open a second model on the same
     * file.
     */
    private File dbFile;
    private MapDbMusicModel model;

    @Before
    public void openModel() throws Exception {
        // newFolder gives an empty directory, and the database file is named inside it.
        dbFile = new File(tmp.newFolder(), "musicmodel");
        model = new MapDbMusicModel(ActivityStreams.inMemory(), dbFile);
    }

    @After
    public void closeModel() {
        // Shuts down whichever instance the field holds at the end of the test, including one
        // reopened during the test.
        model.shutdown();
    }

    private static Album album(String name, String artist) {
        // Builds an album with only a name and an artist; no tracks or storage nodes are given.
        return new AlbumBuilder().name(name).artist(artist).buildEager();
    }

    /**
     * Keeps the page's order, so assertions on the result check order as well as content.
     */
    private static List<String> names(List<Compliancy<Album>> compliancies) {
        List<String> names = Lists.newArrayList();
        for (Compliancy<Album> compliancy : compliancies) {
            names.add(compliancy.getElement().getName());
        }
        return names;
    }

    /**
     * Records the name of every added or updated album in the given list; deletions are ignored.
     */
    private static RangeListener<Compliancy<Album>> recordingNamesIn(final List<String> updated) {
        return new RangeListener<Compliancy<Album>>() {
            @Override
            public void added(Compliancy<Album> element) {
                updated.add(element.getElement().getName());
            }

            @Override
            public void updated(Compliancy<Album> element) {
                updated.add(element.getElement().getName());
            }

            @Override
            public void deleted(Compliancy<Album> element) {
            }
        };
    }

    @Test
    public void sendsUpdatesOfAnArtistsAlbumsToThatArtistsListener() throws Exception {
        final List<String> updated = Lists.newArrayList();
        // This listener takes the range 0 to 10 and only Joy Division's albums. Closer reaches it
        // and Blue by Joni Mitchell does not, so the list ends as ["Closer"].
        model.getLiveUpdates().addAlbumsCompliancyListener(recordingNamesIn(updated), new ArtistImpl("Joy Division"), 0, 10);

        model.updateCompliancy(album("Closer", "Joy Division"), ComplianceFactory.uncompliant("Closer", "no cover art"));
        model.updateCompliancy(album("Blue", "Joni Mitchell"), ComplianceFactory.compliant("Blue", "all fine"));

        assertEquals(Lists.newArrayList("Closer"), updated);
    }

    @Test
    public void holdsAlbumsWithTheirCompliancePagesThemAndSendsUpdates() throws Exception {
        final List<String> updated = Lists.newArrayList();
        // With no artist filter, every update in range reaches this listener, in the order the
        // calls are made.
        model.getLiveUpdates().addListener(recordingNamesIn(updated), 0, 10);

        model.updateCompliancy(album("Closer", "Joy Division"), ComplianceFactory.uncompliant("Closer", "no cover art"));
        model.updateCompliancy(album("Abbey Road", "The Beatles"), ComplianceFactory.uncompliant("Abbey Road", "no cover art"));
        model.updateCompliancy(album("Blue", "Joni Mitchell"), ComplianceFactory.compliant("Blue", "all fine"));

        // Three albums in total: Closer and Abbey Road are non-compliant, and Blue is compliant.
        assertEquals(3, model.size());
        assertEquals(2, model.size(ComplianceState.NONCOMPLIANT));
        assertEquals(1, model.size(ComplianceState.COMPLIANT));
        // Pages of the non-compliant albums, in album name order; both ends of a page are included.
        assertEquals(Lists.newArrayList("Abbey Road"), names(model.getAlbumsCompliancy(ComplianceState.NONCOMPLIANT, 0, 0)));
        // By name, Abbey Road comes before Closer, so index 1 of the non-compliant albums is
        // Closer.
        assertEquals(Lists.newArrayList("Closer"), names(model.getAlbumsCompliancy(ComplianceState.NONCOMPLIANT, 1, 1)));
        // With no state given, all albums are paged together by name, and the inclusive range 0 to
        // 2 holds all three.
        assertEquals(Lists.newArrayList("Abbey Road", "Blue", "Closer"), names(model.getAlbumsCompliancy(0, 2)));
        // The listener sees updates in the order they were made, not in name order.
        assertEquals(Lists.newArrayList("Closer", "Abbey Road", "Blue"), updated);

        // Fixing an album moves it to the compliant albums.
        model.updateCompliancy(album("Closer", "Joy Division"), ComplianceFactory.compliant("Closer", "fixed"));
        // Updating an album with the same name and artist replaces its entry instead of adding
        // one, so the non-compliant count drops from 2 to 1.
        assertEquals(1, model.size(ComplianceState.NONCOMPLIANT));
        // Closer now sorts after Blue among the compliant albums.
        assertEquals(Lists.newArrayList("Blue", "Closer"), names(model.getAlbumsCompliancy(ComplianceState.COMPLIANT, 0, 10)));
        // The move from one state to the other reaches the listener as the last recorded name.
        assertEquals("Closer", updated.get(updated.size() - 1));
    }

    @Test
    public void keepsAlbumsAndComplianceAcrossReopening() throws Exception {
        model.updateCompliancy(album("Closer", "Joy Division"), ComplianceFactory.uncompliant("Closer", "no cover art"));
        // The first model is shut down before a second one opens the same file.
        model.shutdown();

        // Reassigning the field means the @After step closes this reopened instance.
        model = new MapDbMusicModel(ActivityStreams.inMemory(), dbFile);
        List<Compliancy<Album>> nonCompliant = model.getAlbumsCompliancy(ComplianceState.NONCOMPLIANT, 0, 10);
        assertEquals(Lists.newArrayList("Closer"), names(nonCompliant));
        // The compliance detail, and not only the state, is read back from the file.
        assertEquals("no cover art", nonCompliant.get(0).getCompliance().getDetail());
        assertEquals(1, model.size(ComplianceState.NONCOMPLIANT));

        // The reopened state index orders by the comparator MapDB stored with it.
        model.updateCompliancy(album("Closer", "Joy Division"), ComplianceFactory.compliant("Closer", "fixed"));
        // A count of zero shows that the stored non-compliant entry was found and removed after
        // reopening.
        assertEquals(0, model.size(ComplianceState.NONCOMPLIANT));
        assertEquals(1, model.size(ComplianceState.COMPLIANT));
    }

    @Test
    public void pagesAlbumsByUpperCaseStartCharacters() throws Exception {
        model.updateCompliancy(album("Abbey Road", "The Beatles"), ComplianceFactory.uncompliant("Abbey Road", "no cover art"));
        model.updateCompliancy(album("Blue", "Joni Mitchell"), ComplianceFactory.compliant("Blue", "all fine"));

        // Only names starting with "A" are paged, so Blue is left out.
        assertEquals(Lists.newArrayList("Abbey Road"), names(model.getAlbumsCompliancy(new String[] { "A" }, 0, 10)));
    }

    @Test
    public void updatesCompliancyOfAnAlbumWithAnEmptyName() throws Exception {
        // An empty name is an edge case. The second update must replace the first, leaving one
        // album.
        model.updateCompliancy(album("", "The Beatles"), ComplianceFactory.uncompliant("", "no cover art"));
        model.updateCompliancy(album("", "The Beatles"), ComplianceFactory.compliant("", "fixed"));

        assertEquals(1, model.size());
        assertEquals(0, model.size(ComplianceState.NONCOMPLIANT));
        assertEquals(1, model.size(ComplianceState.COMPLIANT));
    }

    @Test
    public void holdsAlbumsAddedAfterClearingAcrossReopening() throws Exception {
        model.updateCompliancy(album("Closer", "Joy Division"), ComplianceFactory.uncompliant("Closer", "no cover art"));
        // Clearing also empties the artists, as the artist count of 0 shows.
        model.clear();
        assertEquals(0, model.artistsSize());

        model.updateCompliancy(album("Blue", "Joni Mitchell"), ComplianceFactory.uncompliant("Blue", "no cover art"));
        // An album added after clearing counts its artist again.
        assertEquals(1, model.artistsSize());
        assertEquals(Lists.newArrayList("Blue"), names(model.getAlbumsCompliancy(ComplianceState.NONCOMPLIANT, 0, 10)));
        model.shutdown();

        model = new MapDbMusicModel(ActivityStreams.inMemory(), dbFile);
        // After reopening, only Blue, which was added after the clear, is present; the cleared
        // Closer does not come back.
        assertEquals(Lists.newArrayList("Blue"), names(model.getAlbumsCompliancy(ComplianceState.NONCOMPLIANT, 0, 10)));
        assertEquals(1, model.size(ComplianceState.NONCOMPLIANT));
    }
}
