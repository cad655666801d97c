/*
 * Checks that when an album's update fails during assessment, a later update of the same album is
 * still forwarded. The wrapped listener adds each update it gets to forwarded, so the test can
 * count them and run them itself.
 */
package com.talvolor.bliss.music.conceptual.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDao;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

public class ExclusiveAlbumMusicModelListenerTest {

    private final List<ComplianceUpdate<Album>> forwarded = Lists.newArrayList();

    /**
     * The other three constructor arguments are null, and the test goes only through the
     * forwarding path.
     */
    private final ExclusiveAlbumMusicModelListener listener = new ExclusiveAlbumMusicModelListener(new NullMusicModelListener() {
        @Override
        public void albumUpdated(ComplianceUpdate<Album> compliancy) {
            forwarded.add(compliancy);
        }
    }, null, null, null);

    /**
     * Its execute throws IllegalStateException and so acts as an assessment that fails.
     */
    private static ComplianceUpdate<Album> failingUpdate(final Album album) {
        return new ComplianceUpdate<Album>() {
            public Album getElement() {
                return album;
            }

            public Album getEnforceable() {
                return album;
            }

            public ComplianceExecution execute(PolicyCommand configuration, Platform platform) {
                throw new IllegalStateException("assessment failed");
            }

            public ComplianceActivityDao<? extends ComplianceActivity> getActivityDao() {
                return null;
            }
        };
    }

    @Test
    public void forwardsTheNextUpdateOfAnAlbumWhoseUpdateFailed() {
        Album closer = new AlbumBuilder().name("Closer").artist("Joy Division").buildEager();
        listener.albumUpdated(failingUpdate(closer));
        // The first update is forwarded straight away.
        assertEquals(1, forwarded.size());
        try {
            // Running the forwarded update must rethrow the stub's exception, so the failure comes
            // back to the caller.
            forwarded.get(0).execute(null, null);
            fail();
        } catch (IllegalStateException e) {
            // the wrapped update failed
        }

        listener.albumUpdated(failingUpdate(closer));
        // A count of 2 shows that the failed update no longer holds the album back from later
        // updates.
        assertEquals(2, forwarded.size());
    }
}
