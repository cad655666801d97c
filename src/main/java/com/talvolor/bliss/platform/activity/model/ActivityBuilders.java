package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.platform.activity.ActivitySource;

/**
 * Builders of new activities.
 */
public class ActivityBuilders {

    private ActivityBuilders() {
    }

    /**
     * A new activity with the given text as title.
     */
    public static ComplianceActivityBuilder<ComplianceActivity> textActivity(String title) {
        return new ComplianceActivityBuilderOfInstance<ComplianceActivity>(new ComplianceTextActivity(title));
    }

    public static ComplianceActivityBuilder<ComplianceActivity> textActivity(ActivitySource source, String title) {
        return textActivity(title).from(source);
    }

    public static ComplianceActivityBuilder<ComplianceActivity> complianceTextActivity(String title) {
        return textActivity(title);
    }

    /**
     * A new assessment of the album.
     */
    public static ComplianceActivityBuilder<ComplianceActivity> newAlbumAssessment(Album album) {
        return AlbumActivityBuilder.forAlbum(album);
    }

    /**
     * A builder starting from an existing activity.
     */
    public static <T extends ComplianceActivity> ComplianceActivityBuilder<T> ofInstanceCompliance(T activity) {
        return new ComplianceActivityBuilderOfInstance<T>(activity);
    }
}
