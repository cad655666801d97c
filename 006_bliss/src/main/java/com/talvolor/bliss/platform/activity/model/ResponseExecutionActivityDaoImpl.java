/*
 * DAO for a response-execution activity tied to an ActivityStream. Each setter derives a builder
 * from the current root activity, changes one field, and commits it through createNewWithBuilder,
 * returning that call's result.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentSource;

import java.util.Collection;

public class ResponseExecutionActivityDaoImpl<A extends ResponseExecutionActivity, B extends ResponseExecutionActivityBuilder<A, B>> extends ActivityStreamUpdatingActivityDao<A, ResponseExecutionActivityDaoImpl<A, B>, B> implements ResponseExecutionActivityDao<A, ResponseExecutionActivityDaoImpl<A, B>> {

    public ResponseExecutionActivityDaoImpl(ActivityStream activityStream) {
        super(activityStream);
    }

    @Override
    public ResponseExecutionActivityDaoImpl<A, B> setExecutionState(Execution.State state) {
        return createNewWithBuilder(builder.derive(rootActivity).withExecutionState(state));
    }

    @Override
    public ResponseExecutionActivityDaoImpl<A, B> setCost(int cost) {
        return createNewWithBuilder(builder.derive(rootActivity).withCost(cost));
    }

    @Override
    public ResponseExecutionActivityDaoImpl<A, B> setSources(Collection<ComplianceAssessmentSource> sources) {
        // The whole collection is handed to the builder's withSource in one call.
        return createNewWithBuilder(builder.derive(rootActivity).withSource(sources));
    }

    /**
     * Not part of the DAO interface; it copies album data into the activity by deriving from an
     * AlbumActivitySource built for the album.
     */
    public ResponseExecutionActivityDaoImpl<A, B> updateAlbumInfo(Album album) {
        return createNewWithBuilder(builder.derive(rootActivity).from(AlbumActivitySource.of(album)));
    }
}
