/*
 * Builds ComplianceAssessors around a CoverArtStorageStrategy; both factory methods return the
 * same assessor class and differ only in how the installer is obtained. forMissingArt asks the
 * strategy for its installer, with a thrown exception captured in a Try, while forConstraints
 * always gets the null installer. On assess, the strategy judges the album, a visitor gathers the
 * compliant art and all art, and these are packed with the installer into an execution that
 * carries the cost so far.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.music.policy.ComplianceAssessor;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ArtworkExistenceCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.AssessmentVisitors;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.CoverArtCompliance;
import com.talvolor.bliss.music.policy.coverartpolicy.compliance.ImageLocation;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.MoreObjects;

import io.vavr.API;
import io.vavr.CheckedFunction1;
import io.vavr.Predicates;
import io.vavr.collection.List;
import io.vavr.control.Try;

import java.util.function.Function;

class CoverArtComplianceAssessors
{

    public static ComplianceAssessor<ArtworkExistenceCompliance> forMissingArt(CoverArtStorageStrategy<ArtworkExistenceCompliance> ss)
    {
        // liftTry turns getInstaller's checked exceptions into a failed Try rather than throwing
        // here; the lookup runs on each assess call.
        return new CoverArtComplianceAssessorForStorageBasedPolicyDescription<>(ss, CheckedFunction1.liftTry(ss::getInstaller));
    }

    public static <C extends CoverArtCompliance> ComplianceAssessor<C> forConstraints(CoverArtStorageStrategy<C> ss)
    {
        // The installer lookup here cannot fail, so assess never throws from this step.
        return new CoverArtComplianceAssessorForStorageBasedPolicyDescription<C>(ss, platform -> Try.success(NullStorageStrategyInstaller.INSTANCE));
    }

    static final class CoverArtComplianceAssessorForStorageBasedPolicyDescription<C extends CoverArtCompliance> implements ComplianceAssessor<C>
    {
        private final CoverArtStorageStrategy<C> ss;
        /**
         * Applied once per assess call, with the platform given to that call.
         */
        private final Function<Platform,Try<StorageStrategyInstaller>> ssiFunc;

        public CoverArtComplianceAssessorForStorageBasedPolicyDescription(CoverArtStorageStrategy<C> ss,
                                                                          Function<Platform,Try<StorageStrategyInstaller>> ssiFunc)
        {
            this.ss = ss;
            this.ssiFunc = ssiFunc;
        }

        @Override
        public ComplianceExecution<C> assess(AssessorExecutionContext ctx, ActivityLog albumActivity, Platform platform) throws InterruptedException
        {
            // The assessment result is walked by the visitor below to find its artwork.
            final C assess = ss.assess(ctx.album, albumActivity, platform);

            AssessmentVisitors.ArtworkInfoAssessmentVisitor findArt = AssessmentVisitors.findArt();
            assess.accept(findArt);

            // One location per compliant image found by the visitor.
            CoverArtLocation[] compliantArt = List.ofAll(findArt.compliantArt())
                    .map(ImageInfo::getLocation)
                    .toJavaArray(CoverArtLocation[]::new);

            // Each ImageLocation may hold several images, so it is flattened first and every image
            // contributes one location.
            CoverArtLocation[] anyArt = List.ofAll(findArt.anyArt())
                    .flatMap(ImageLocation::getImages)
                    .map(ImageInfo::getLocation)
                    .toJavaArray(CoverArtLocation[]::new);

            // Only an InterruptedException from the installer lookup is rethrown as such; any
            // other failure is rethrown unchecked, wrapped if needed with the original as its cause. The
            // cost so far is carried onto the result.
            return CoverArtAssessorExecution.<C>build(() ->  assess,
            		ssiFunc.apply(platform).getOrElseThrow((Throwable t) -> (InterruptedException) API.Match(t).of(API.Case(API.$(Predicates.instanceOf(InterruptedException.class)), ie -> ie),
            				API.Case(API.$(), other -> { throw other instanceof RuntimeException ? (RuntimeException) other : new RuntimeException(other); }))),
                                                      compliantArt,
                                                      anyArt, this).withCost( ctx.costSoFar);
        }

        @Override
        public String toString()
        {
            // Shows only the strategy; the installer function is left out.
            return MoreObjects.toStringHelper( this )
                    .add( "storage strategy", ss )
                    .toString();
        }
    }

}
