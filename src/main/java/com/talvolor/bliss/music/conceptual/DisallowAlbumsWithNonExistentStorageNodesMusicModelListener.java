/*
 * Guards album updates before they reach the wrapped listener. An update whose album has every
 * storage node existing is passed on unchanged. An update with any missing node stops here: a
 * warning listing the missing nodes is logged, and the update is marked with an unknown compliance
 * result carrying that same message as its error.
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
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import org.apache.log4j.Logger;

public class DisallowAlbumsWithNonExistentStorageNodesMusicModelListener extends WrapperMusicModelListener {
	private static final Logger LOG = Logger.getLogger(DisallowAlbumsWithNonExistentStorageNodesMusicModelListener.class); 
	
	public DisallowAlbumsWithNonExistentStorageNodesMusicModelListener(MusicModelListener wrapped) {
		super(wrapped);
	}

	@Override
	public void albumUpdated(ComplianceUpdate<Album> complianceUpdate) {
		// Iterables.filter gives a lazy view, so the existence predicate runs again each time
		// isEmpty and later Joiner walk it.
		Iterable<? extends StorageNode> tracksThatDontExist = Iterables.filter(complianceUpdate.getElement().getStorageNodes(), Predicates.not(StorageNodePredicates.EXISTS));
		if (Iterables.isEmpty(tracksThatDontExist)) {
			super.albumUpdated(complianceUpdate);
		} else {
			String msg = "Didn't pass through " + complianceUpdate.getElement() + " for assessment because some of tracks don't exist: " + Joiner.on(",").join(tracksThatDontExist);
			LOG.warn(msg);
			// The command runs against NullPlatform.INSTANCE, and the wrapped listener never sees
			// this update.
			complianceUpdate.execute(new MarkPolicyCommand(ComplianceFactory.unknown(ModelUtils.getAlbumByArtistString(complianceUpdate.getElement()), new ComplianceError[] { ImmutableComplianceError.valueOf(msg) })), NullPlatform.INSTANCE);
		}
	}
}
