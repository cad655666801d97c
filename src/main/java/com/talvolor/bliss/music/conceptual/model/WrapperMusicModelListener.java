/*
 * Decorator base that passes every listener call unchanged to the wrapped listener. Subclasses
 * override only the calls they need to intercept and can call super to keep forwarding.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;

public abstract class WrapperMusicModelListener implements MusicModelListener {

    private final MusicModelListener wrapped;

    public WrapperMusicModelListener(MusicModelListener wrapped) {
        this.wrapped = wrapped;
    }

    public void albumUpdated(ComplianceUpdate<Album> compliancy) {
        wrapped.albumUpdated(compliancy);
    }

    public void musicModelCleared() {
        wrapped.musicModelCleared();
    }

    public void cancelAssessments() {
        wrapped.cancelAssessments();
    }

    public void lockNotifications(Album lockedAlbum) {
        wrapped.lockNotifications(lockedAlbum);
    }

    public void unlockNotifications(Album unlockedAlbum) {
        wrapped.unlockNotifications(unlockedAlbum);
    }

    public void unlockAll() {
        wrapped.unlockAll();
    }
}
