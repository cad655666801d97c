package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;

import java.io.Serializable;

/**
 * Defines work that should be done before writing the new cover art file fixed by the plugin.
 */
public interface CoverArtPreWork {

    /**
     * This method is called after calculating the location information for writing artwork
     * to a file, but before writing that artwork to that file. Implementations might use this
     * for backups etc.
     *
     * @param loc Not {@code null}.
     */
    public void preWriteToCoverArtLocation(CoverArtLocation loc);

    /**
     * Does nothing before the write. INSTANCE is shared, so this class must stay stateless.
     */
    public static class NoopWork implements CoverArtPreWork, Serializable {
        public static final CoverArtPreWork INSTANCE = new NoopWork();

        @Override
        public void preWriteToCoverArtLocation(CoverArtLocation loc) {
        }
    }

}
