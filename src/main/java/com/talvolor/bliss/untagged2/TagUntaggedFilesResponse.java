/*
 * Applies suggested tags to files that have none, then re-evaluates compliancy of the albums those
 * tag writes touched. Each suggestion becomes a single-file SetTagResponse that runs at once and
 * yields its own Execution. After every suggestion has run, the latest albums from all executions
 * are re-evaluated, and the collected executions decide whether the whole response succeeds or
 * fails with their joined messages.
 */
package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumUpdateFunctions;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.WriteableMusicModel;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.ExecutionFunctions;
import com.talvolor.bliss.music.policy.ExecutionPredicates;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.untagged.UntaggedFileSuggestion;
import com.talvolor.util.Option;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TagUntaggedFilesResponse extends DefaultResponse {
    public static final String TITLE = "Tag files";
    public static final String DESCRIPTION = "Tag untagged files";
    /**
     * Walked twice per execute call, once to size the list and once to run the tags, so it must
     * support repeated iteration.
     */
    private final Iterable<UntaggedFileSuggestion> untaggedFileSuggestions;

    public TagUntaggedFilesResponse(Iterable<UntaggedFileSuggestion> untaggedFileSuggestions) {
        this.untaggedFileSuggestions = untaggedFileSuggestions;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public URL getImageLocation() {
        return null;
    }

    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    /**
     * Fixed at zero regardless of how many suggestions are held.
     */
    public double getProbability() {
        return 0.;
    }

    @Override
    public Execution execute(ActivityLog activityLog, Platform platform) {
        // Sized by a first full pass over the suggestions so the list holds exactly one execution
        // per suggestion.
        List<Execution> executions = Lists.<Execution> newArrayListWithCapacity(Iterables.size(untaggedFileSuggestions));
        for (UntaggedFileSuggestion fileSugg : untaggedFileSuggestions) {
            Map<Tag, String> suggestedTags = fileSugg.getSuggestedTags();
            // Each file is tagged in its own execution, and all suggestions run before any outcome
            // is checked.
            SetTagResponse setTagResponse = new SetTagResponse(Option.<String> none(), Collections.singleton(fileSugg.getFile()), suggestedTags);
            executions.add(setTagResponse.execute(activityLog, platform));
        }

        // The latest albums from every execution are re-evaluated. With no suggestions,
        // nothing is re-evaluated.
        Iterable<Album> lastUpdate = Iterables.concat(Iterables.transform(executions, Functions.compose(AlbumUpdateFunctions.LATEST_ALBUMS, ExecutionFunctions.ANY_UPDATE)));
        for (Album album : lastUpdate) {
            WriteableMusicModel musicModel = platform.getClient().getMusicModel();
            musicModel.reevaluateCompliancy(album);
        }

        // Iterables.all is true for an empty list, so no suggestions yields success, and any
        // number of successes costs a flat 1.
        if (Iterables.all(executions, ExecutionPredicates.SUCCESS)) {
            return SuccessfulResponseExecution.costing(1);
        } else {
            Iterable<Execution> failed = Iterables.filter(executions, Predicates.not(ExecutionPredicates.SUCCESS));
            // Failure messages are joined with a bare comma, so two failures read "Failed to set
            // tags because a,b".
            return FailedResponseExecution.message("Failed to set tags because " + Joiner.on(",").join(Iterables.transform(failed, ExecutionFunctions.MESSAGE)));
        } 
    }
}
