/*
 * Runs a list of assessors against an album, remediating after each assessment, and repeats whole
 * passes while a pass adds cost. apply builds a context from the album. assessAndRemediate then
 * feeds each child in list order into an accumulator made by the strategy. Each accumulator
 * assesses against its current context and passes the result to handleAssessment. The cycling
 * accumulator remediates with filtered responses, moves the context to the updated album and
 * higher cost, and may re-run the same assessor. The result, or any failure, is wrapped in a Try.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumUpdates;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.ExecutionPredicates;
import com.talvolor.bliss.model.impl.AggregateExecution;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.policy.ComplianceAssessor.AssessorExecutionContext;
import com.talvolor.bliss.music.policy.ComplianceAssessorPolicyCommand.AssessmentResults;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.collections.IterablePredicates;
import com.talvolor.util.Tuple;
import com.talvolor.util.function.MoreConsumers;
import com.talvolor.util.function.MorePredicates;
import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import io.vavr.CheckedFunction0;
import io.vavr.Function3;
import io.vavr.control.Try;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.log4j.Logger;

public class AssessAndRemediateDriver<C extends Compliance> implements Function3<Album, ActivityLog, Platform, Try<AssessmentResults<C>>> {
    private static final Logger LOG = Logger.getLogger(AssessAndRemediateDriver.class);
    /**
     * An empty list gives false, so a pass that performs no remediation executions stops cycling.
     */
    private static final Predicate<List<Execution>> ANY_SUCCESSFUL_REMEDIATIONS = remediations -> remediations.stream().anyMatch(ExecutionPredicates.SUCCESS);
    private final List<? extends RemediatingComplianceAssessorExecutor<C>> children;
    private final RemediationExecutionStrategy<C> execsStrategy;
    /**
     * Only the public constructor sets this. With the package-private constructor it stays false,
     * so the injected strategy and its state are reused across apply calls.
     */
    private boolean freshStrategyPerApply;


    /**
     * The execution supplier is read once. If AlbumUpdates finds no album in its update, the
     * context keeps its current album and only the album-update step is skipped.
     */
    private static final ComplianceAssessor.AssessorExecutionContext rebuildLatestCtx(AssessorExecutionContext ctx, Supplier<Execution> execution) {
        com.talvolor.bliss.model.Album latestAlbum = AlbumUpdates.findAlbum(execution.get().anyUpdate(), ctx.album).orElse(ctx.album);
        ComplianceAssessor.AssessorExecutionContext latestCtx = ctx.albumUpdated(latestAlbum);
        return latestCtx;
    }

    public AssessAndRemediateDriver(List<? extends RemediatingComplianceAssessorExecutor<C>> children) {
        // Each apply call gets its own FilterDuplicates instance, shared by every pass of that
        // call, so a description seen once is filtered out for the rest of that call.
        // Cycling stops once no remediation succeeds or the count limiter gives false; the
        // limiter's refusal is logged.
        this(defaultStrategy(), children);
        // With this flag set, apply delegates to a new driver built with a fresh default strategy,
        // so the duplicate filter and the limiter start empty on each call.
        this.freshStrategyPerApply = true;
    }

    private static <C extends Compliance> RemediationExecutionStrategy<C> defaultStrategy() {
        // Predicate.and short-circuits, so the limiter is consulted only when some remediation
        // succeeded. One filter and one limiter are shared by every accumulator this strategy
        // creates, including child accumulators.
        return RemediationExecutionStrategy.cycleRemediation(new FilterDuplicates(), ANY_SUCCESSFUL_REMEDIATIONS.and(MorePredicates.logFalse(LOG, MorePredicates.countLimiter(9))));
    }

    /**
     * Lets a caller inject a strategy such as onlyAssess; that strategy is then used for every
     * call, with its state kept between calls.
     */
    AssessAndRemediateDriver(RemediationExecutionStrategy<C> execsStrategy, List<? extends RemediatingComplianceAssessorExecutor<C>> children) {
        this.execsStrategy = execsStrategy;
        this.children = children;
    }


    @Override
    public Try<AssessmentResults<C>> apply(Album album, ActivityLog activityLog, Platform platform){
        AssessorExecutionContext ctx = AssessorExecutionContext.forAlbum(album);
        if (freshStrategyPerApply) {
            return new AssessAndRemediateDriver<C>(AssessAndRemediateDriver.<C>defaultStrategy(), children).assessAndRemediate(ctx, activityLog, platform);
        }
        return assessAndRemediate(ctx, activityLog, platform);
    }

    private Try<AssessmentResults<C>> assessAndRemediate(AssessorExecutionContext ctx, ActivityLog activityLog, Platform platform) {
        // This is the cost before this pass; it is compared with the results' cost to decide
        // whether to run another pass.
        int latestCost = ctx.costSoFar;

        // A single accumulator is created by the supplier and each child goes through next in list
        // order. combine is used only by parallel streams, and children.stream() is sequential.
        Try<AssessmentResults<C>> assessmentAndRemediation = Try.of((CheckedFunction0 & Serializable)() -> {
            return children.stream()
                    .collect(
                            () -> execsStrategy.apply(ctx, activityLog, platform),
                            (MoreConsumers.ThrowingBiConsumer<AssessmentAccumulator<C>, RemediatingComplianceAssessorExecutor<C>>) (accumulatorSoFar, assessor) -> accumulatorSoFar.next(assessor),
                            (accumulator1, accumulator2)->accumulator1.combine(accumulator2))
                    .assessmentResults();

        });
        if(assessmentAndRemediation.isSuccess()) {
            final AssessmentResults<C> assessmentResults = assessmentAndRemediation.get();
            // For example, a cost of 5 before the pass and 8 after gives a difference of 3, which
            // triggers another pass. A failed Try, or a pass that adds no cost, is returned as is.
            boolean remediationDoneOnThisInvocation = assessmentResults.getCost() - latestCost > 0;
            if( remediationDoneOnThisInvocation ) {
                // The next pass starts from the results' context, which carries the updated album
                // and cost. It reuses this driver's strategy, so filtered descriptions persist
                // across passes.
                return assessAndRemediate(assessmentResults.getExecutionContext(), activityLog, platform);
            }
        }
        return assessmentAndRemediation;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .addValue(children)
                .toString();
    }


    /**
     * Partitions the responses found for the music assessor so that they are split between those {@link Response} instances
     * originating from {@link RemediatingResponseChooser#apply(Compliance, Stream)}
     * and those who do not.
     *
     *
     * @param <C> The {@link Compliance} type associated with the {@link RemediatingResponseChooser}
     */
    public static class ResponsePartitioner<C extends Compliance> {
        private final RemediatingResponseChooser<C> responseChooser;


        public ResponsePartitioner(RemediatingResponseChooser<C> responseChooser) {
            this.responseChooser = responseChooser;
        }

        /**
         * The incoming stream is collected first because a stream can be consumed only once, and
         * both the chooser and the filter need the responses. For example, eval [a,b,c] with
         * reccos [b] gives alternatives [a,c], keeping their order.
         */
        public Tuple<List<Response>, List<Response>> partition(C compliance, Stream<Response> responses) {
            List<Response> eval = responses.collect(Collectors.toList());
            List<Response> reccos = responseChooser.apply(compliance, eval.stream()).collect(Collectors.toList());
            List<Response> alternatives = eval.stream().filter(IterablePredicates.in(reccos).negate()).collect(Collectors.toList());
            return Tuple.create(reccos, alternatives);
        }
    }


    /**
     * Executes only the assessment portion of the {@link ComplianceAssessorExecutor} with no remediation
     */
    static class AssessmentOnlyAccumulator<C extends Compliance> extends AbstractAssessmentAccumulator<C> {
        public AssessmentOnlyAccumulator(AssessorExecutionContext ctx, ActivityLog activityLog, Platform platform) {
            super(ctx, activityLog, platform);
        }

        @Override
        public Collection<ComplianceExecution<C>> handleAssessment(RemediatingComplianceAssessorExecutor<C> assessor, ComplianceExecution<C> assessment) throws InterruptedException {
            // The assessment is returned unchanged and no remediation runs, so ctx keeps its
            // starting value.
            return ImmutableList.of(assessment);
        }

        @Override
        public AssessmentResults<C> assessmentResults() {
            return new AssessmentResults<>(ctx, this.execs);
        }
    }

    /**
     * Remediates after each assessment and, while cycleTest accepts the remediation executions,
     * re-assesses the same assessor against the updated album.
     */
    private static class CyclingDefaultAssessmentAccumulator<C extends Compliance> extends AbstractAssessmentAccumulator<C> {
        private final Predicate<Response> responseFilter;
        private final Predicate<List<Execution>> cycleTest;


        public CyclingDefaultAssessmentAccumulator(AssessorExecutionContext ctx, ActivityLog activityLog, Platform platform, Predicate<Response> responseFilter, Predicate<List<Execution>> cycleTest) {
            super(ctx, activityLog, platform);
            this.responseFilter = responseFilter;
            this.cycleTest = cycleTest;
        }

        @Override
        public Collection<ComplianceExecution<C>> handleAssessment(RemediatingComplianceAssessorExecutor<C> assessor, ComplianceExecution<C> assessment) throws InterruptedException{
            Collection<C> recentlyAcquired = assessment.getCompliance();
            // The stream is lazy, so responseFilter sees only the responses that remediate
            // actually pulls; FilterDuplicates records only those descriptions.
            Stream<Response> unmodifiableResponses = recentlyAcquired.stream().flatMap(c -> StreamSupport.stream(
                    c.getResponses( platform.getResponseBroker( ctx.album )).spliterator(), false)).flatMap(rh -> StreamSupport.stream(rh.getResponses().spliterator(), false))
                    .filter(resp -> responseFilter.test(resp));//To prevent the accumulation of duplicated responses



            // Only the first compliance is remediated. An empty collection throws
            // IllegalStateException, which ends up as a failed Try in the driver.
            final Optional<C> optComp = assessment.getCompliance().stream().findFirst();
            List<Execution> remediationExecs = assessor.remediate(optComp.orElseThrow(() -> new IllegalStateException("Expected compliance to be set")), unmodifiableResponses, activityLog, platform);

            // Wrapping the list lets one update and one total cost be read from all remediation
            // executions together.
            final AggregateExecution<Execution> allExecutions = AggregateExecution.of(remediationExecs);

            // The album is refreshed from the executions' update first, then their cost is added,
            // so later assessors and passes see both.
            ctx = rebuildLatestCtx(ctx, Suppliers.ofInstance(allExecutions)).addCost(allExecutions.getCost());

            // On a repeat, the child's context is copied back and its executions replace this
            // assessment. For example, three rounds keep only the third round's assessment.
            if( cycleTest.test( remediationExecs) ) {
                CyclingDefaultAssessmentAccumulator<C> childAccumulator = new CyclingDefaultAssessmentAccumulator<C>(ctx, activityLog, platform, responseFilter, cycleTest);
                childAccumulator.next(assessor);
                ctx = childAccumulator.ctx;
                return childAccumulator.execs;
            }
            // No further cycling, so this assessment is the one recorded for the assessor.
            return ImmutableList.of(assessment);
        }

    }


    /**
     * Keeps the context and the collected executions as mutable state, updated by each next call
     * in order.
     */
    private static abstract  class AbstractAssessmentAccumulator<C extends Compliance> implements AssessmentAccumulator<C>{
        protected AssessorExecutionContext ctx;
        protected ActivityLog activityLog;
        protected Platform platform;
        protected Collection<ComplianceExecution<C>> execs= new ArrayList<>();


        public AbstractAssessmentAccumulator(AssessorExecutionContext ctx, ActivityLog activityLog, Platform platform) {
            this.ctx = ctx;
            this.activityLog = activityLog;
            this.platform = platform;
        }


        @Override
        public void next(RemediatingComplianceAssessorExecutor<C> assessor) throws InterruptedException{
            // Assessing with the current ctx lets each assessor see the album updates and cost
            // left by earlier remediations.
            ComplianceExecution<C> assessment = assessor.assess( ctx, activityLog, platform );
            this.execs.addAll(handleAssessment(assessor, assessment));
        }

        protected abstract Collection<ComplianceExecution<C>> handleAssessment(RemediatingComplianceAssessorExecutor<C> assessor,
                                                             ComplianceExecution<C> assessment) throws InterruptedException;

        @Override
        public AssessmentAccumulator<C> combine(AssessmentAccumulator<C> accumulator2){
            // Only parallel stream reduction calls this, which the driver's sequential stream does
            // not do.
            throw new UnsupportedOperationException( "Parallel execution is not supported" );
        }

        @Override
        public AssessmentResults<C> assessmentResults() {
            return new AssessmentResults<>(ctx, this.execs);
        }
    }


    private interface AssessmentAccumulator<C extends Compliance> {

        void next(RemediatingComplianceAssessorExecutor<C> assessor) throws InterruptedException;

        AssessmentAccumulator<C> combine(AssessmentAccumulator<C> accumulator2);

        AssessmentResults<C> assessmentResults();
    }

    static class FilterDuplicates implements Predicate<Response> {
        /**
         * Keyed by Response description and never cleared, so entries last as long as this filter
         * instance. A HashSet also accepts one null description.
         */
        private final Set<String> observedResponseHolders = new HashSet<>(2);
        @Override
        public boolean test(Response t) {
            // For example, the first response described "x" passes and any later "x" is rejected.
            if(observedResponseHolders.contains(t.getDescription())) {
                return false;
            }
            observedResponseHolders.add(t.getDescription());
            return true;
        }
    }


    /**
     * Each apply makes the accumulator for one pass; the driver calls it once per pass.
     */
    interface RemediationExecutionStrategy<C extends Compliance> extends Function3<AssessorExecutionContext, ActivityLog, Platform, AssessmentAccumulator<C>> {
        public static <C extends Compliance> RemediationExecutionStrategy<C> cycleRemediation(Predicate<Response> responseFilter, Predicate<List<Execution>> cycleTest) {
            return new CycleRemediationExecutionStrategy<>( responseFilter, cycleTest );
        }

        public static <C extends Compliance> RemediationExecutionStrategy<C> onlyAssess() {
            // The intersection cast makes the lambda serializable; no remediation happens with
            // this strategy.
            return (RemediationExecutionStrategy & Serializable)(ctx, activityLog, platform) -> new AssessmentOnlyAccumulator<>(ctx, activityLog, platform);
        }



        class CycleRemediationExecutionStrategy<C extends Compliance>  implements RemediationExecutionStrategy<C> {
            private final Predicate<Response> responseFilter;
            private final Predicate<List<Execution>> cycleTest;

            public CycleRemediationExecutionStrategy(Predicate<Response> responseFilter, Predicate<List<Execution>> cycleTest) {
                this.responseFilter = responseFilter;
                this.cycleTest = cycleTest;
            }

            @Override
            public AssessmentAccumulator<C> apply(AssessorExecutionContext ctx, ActivityLog activityLog, Platform platform) {
                return new CyclingDefaultAssessmentAccumulator<C>(ctx, activityLog, platform, responseFilter, cycleTest);
            }
        }

        /**
         * Keeps the second element of each tuple, dropping the executor, in input order.
         */
        static <C extends Compliance> List<ComplianceExecution<C>> executionsForRemediators( List<Tuple<? extends RemediatingComplianceAssessorExecutor<C>,? extends  ComplianceExecution<C>>> execs ) {
            final List<ComplianceExecution<C>> executionsForRemediators =
            	    execs.stream().map(Tuple::b).collect(Collectors.toList());
            return executionsForRemediators;
        }

        /**
         * Wraps the given executions and context as an already successful result.
         */
        static <C extends Compliance> Try<AssessmentResults<C>> completed( Collection<ComplianceExecution<C>> execs, AssessorExecutionContext ctx ) {
            return Try.success( new AssessmentResults<>( ctx, execs ) );
        }
    }



}
