/*
 * Guards a MusicModelListener so that an album update is passed on to it only when every storage
 * node of the album exists. When any node is missing, the listener logs a warning, never forwards
 * the update, and marks the album with unknown compliance whose single error is that warning text,
 * listing the missing nodes.
 */
package com.talvolor.bliss.music.conceptual;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceError;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.ImmutableComplianceError;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.conceptual.model.MusicModelListener;
import com.talvolor.bliss.music.conceptual.model.WrapperMusicModelListener;
import com.talvolor.bliss.music.policy.MarkPolicyCommand;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import org.apache.log4j.Logger;

public class DisallowAlbumsWithNonExistentStorageNodesMusicModelListener extends WrapperMusicModelListener {

    private static final Logger LOG = Logger
            .getLogger(DisallowAlbumsWithNonExistentStorageNodesMusicModelListener.class);

    public DisallowAlbumsWithNonExistentStorageNodesMusicModelListener(MusicModelListener wrapped) {
        super(wrapped);

    }

    @Override
    public void albumUpdated(ComplianceUpdate<Album> complianceUpdate) {
        // Guava's Iterables.filter gives a lazy view, so the existence check runs again each time
        // the view is iterated, once for isEmpty and again for the join.
        Iterable<? extends StorageNode> tracksThatDontExist = Iterables.filter(complianceUpdate.getElement()
                .getStorageNodes(), Predicates.not(StorageNodePredicates.EXISTS));
        // An album with no storage nodes at all has an empty filtered view and so is forwarded.
        if (Iterables.isEmpty(tracksThatDontExist)) {
            super.albumUpdated(complianceUpdate);
        } else {
            // With three nodes where only the second is missing, the message names just that one
            // node; several missing nodes are joined with commas and no spaces.
            final String msg = "Didn't pass through " +
                    complianceUpdate.getElement() +
                    " for assessment because some of tracks don't exist: " +
                    Joiner.on(",").join(tracksThatDontExist);
            LOG.warn(msg);
            // Marks the update through its own execute method instead of forwarding it, so the
            // wrapped listener never sees albums with missing tracks.
            complianceUpdate.execute(new MarkPolicyCommand(ComplianceFactory.unknown(
                    ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()),
                    new ComplianceError[]{ImmutableComplianceError.valueOf(msg)})));
        }
    }

}
