/*
 * Gives tag-sync policies the album under check, the tag source that supplies expected values, and
 * the platform, and offers a fluent builder for all three. The builder's setters may be called in
 * any order or skipped; build passes null for any field that was not set.
 */
package com.talvolor.bliss.music.policy.tagsync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.talvolor.bliss.platform.model.Platform;

public interface TagSyncPolicyContext extends PolicyContext {

    public Album getAlbum();

    public TagSource getTagSource();

    public Platform getPlatform();

    public static Builder builder() {
        return new Builder();
    };

    public class Builder {

        private TagSource ts;
        private Album album;
        private Platform platform;

        public Builder withTagSource(TagSource ts) {
            this.ts = ts;
            return this;
        }

        public Builder withAlbum(Album album) {
            this.album = album;
            return this;
        }

        public Builder withPlatform(Platform platform) {
            this.platform = platform;
            return this;
        }

        /**
         * Each call creates a new context from the current fields, so the builder can be changed
         * and built again.
         */
        public TagSyncPolicyContext build() {
            return new StubTagSyncPolicyContext(ts, album, platform);
        }

    }

}
