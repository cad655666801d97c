/*
 * Builds evaluator functions that turn a SyncAssessmentInput into a TagComplianceAssessmentPart,
 * for callers that need the Function shape. passThru hands each input straight to the supplied
 * correctness function and returns its part unchanged.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.base.Function;

public class CompletenessEvaluators {
    /**
     * The tag and pipeline tag source are accepted, but the returned function reads neither of
     * them. Its result depends only on correctnessFunc, which is called once for each apply.
     */
    public static Function<SyncAssessmentInput, TagComplianceAssessmentPart> passThru(final Tag tag,
                                                                                       final Function<? super Platform, ? extends TagSource> pipelineTs,
                                                                                       final Function<SyncAssessmentInput, TagComplianceAssessmentPart> correctnessFunc) {
        return new Function<SyncAssessmentInput, TagComplianceAssessmentPart>() {
            public TagComplianceAssessmentPart apply(SyncAssessmentInput i) {
                return correctnessFunc.apply(i);
            }
        };
    }
}
