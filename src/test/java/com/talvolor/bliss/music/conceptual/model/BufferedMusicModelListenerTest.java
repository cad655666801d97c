/*
 * Checks that a buffered listener still limits its pending album updates after an update was sent
 * twice for one album and then cancelled. The wrapped listener is a NullMusicModelListener, and
 * the test looks only at whether a caller blocks.
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertTrue;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDao;
import com.talvolor.bliss.platform.model.Platform;

import org.junit.After;
import org.junit.Test;

public class BufferedMusicModelListenerTest {

    private final BufferedMusicModelListener listener = new BufferedMusicModelListener(new NullMusicModelListener());

    /**
     * Element and enforceable are the same album, and execute and getActivityDao return null.
     * These updates only need to take up buffer slots.
     */
    private static ComplianceUpdate<Album> update(final Album album) {
        return new ComplianceUpdate<Album>() {
            public Album getElement() {
                return album;
            }

            public Album getEnforceable() {
                return album;
            }

            public ComplianceExecution execute(PolicyCommand configuration, Platform platform) {
                return null;
            }

            public ComplianceActivityDao<? extends ComplianceActivity> getActivityDao() {
                return null;
            }
        };
    }

    private static Album album(String name) {
        return new AlbumBuilder().name(name).artist("The Beatles").buildEager();
    }

    @After
    public void cancel() {
        // Cancels whatever is still pending after each test.
        listener.cancelAssessments();
    }

    @Test
    public void staysBoundedAfterCancellingAReplacedUpdate() throws Exception {
        Album abbeyRoad = album("Abbey Road");
        listener.albumUpdated(update(abbeyRoad));
        // The same album is updated again while its first update is still pending, and both are
        // then cancelled.
        listener.albumUpdated(update(abbeyRoad));
        listener.cancelAssessments();

        // The buffer holds 200 pending updates; the 201st caller waits for a free slot.
        for (int i = 0; i < 200; i++) {
            listener.albumUpdated(update(album("Album " + i)));
        }
        // The 201st call runs on its own thread because it is expected to block. Blocking the test
        // thread would hang the test.
        Thread beyondBound = new Thread(new Runnable() {
            @Override
            public void run() {
                listener.albumUpdated(update(album("Album 200")));
            }
        });
        beyondBound.start();
        // Waits at most 500 ms. If the thread is still alive, the call is still waiting for a
        // slot, so the bound holds.
        beyondBound.join(500);
        assertTrue(beyondBound.isAlive());
    }
}
