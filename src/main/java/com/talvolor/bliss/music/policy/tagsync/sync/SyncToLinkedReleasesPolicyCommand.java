/*
 * Runs one tag's compliance check on an album as a textual policy command and logs the outcome.
 * The evaluator function does the actual assessment; this class wraps its single part into an
 * album-level compliance execution.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.TagCompliance;
import com.talvolor.bliss.music.policy.tagsync.TagComplianceFromParts;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class SyncToLinkedReleasesPolicyCommand implements TextualPolicyCommand {
    /**
     * Used only to build the friendly tag name in the debug log line; the evaluator is what
     * decides compliance.
     */
    final Tag tag;
    private Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator;

    public SyncToLinkedReleasesPolicyCommand(Tag tag, Function<SyncAssessmentInput, TagComplianceAssessmentPart> createEvaluator) {
        this.tag = tag;
        this.createEvaluator = createEvaluator;
    }

    /**
     * Calls the evaluator once, wraps its part in a TagComplianceFromParts named after the album,
     * and logs "<Tag name> was <state in lower case>". The log is flushed before returning so the
     * line is written even if the caller discards the log.
     */
    public ComplianceExecution<? extends TagCompliance> execute(Album album, Platform platform, ActivityLog activityLog) {
        TagComplianceAssessmentPart cap = createEvaluator.apply(new SyncAssessmentInput(album, platform));
        ComplianceExecution<TagComplianceFromParts> exec = ComplianceExecutions.free(new TagComplianceFromParts(album.getName(), cap));
        activityLog.log(ActivityLog.Level.DEBUG, StringUtils.capitalize(Tags.toFriendlyName(tag)) + " was " + exec.getCompliance().getState().toString().toLowerCase());

        activityLog.flush();
        return exec;
    }

    /**
     * Every context maps to a one-element list holding only its initialValue, so using this
     * command as a function leaves values unchanged. A null initialValue makes ImmutableList.of
     * throw NullPointerException.
     */
    public <T> com.google.common.base.Function<FunctionExecutionContext<T>, ? extends Collection<T>> asFunction() {
        return new com.google.common.base.Function<FunctionExecutionContext<T>, Collection<T>>() {
            public Collection<T> apply(FunctionExecutionContext<T> input) {
                T t = input.initialValue;
                return ImmutableList.of(t);
            }
        };
    }
}
