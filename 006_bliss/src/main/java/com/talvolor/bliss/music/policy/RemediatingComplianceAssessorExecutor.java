package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.Compliance;
import com.talvolor.bliss.music.conceptual.model.ComplianceAssessment;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.NullComplianceExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.Tuple;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Provides a driver for a {@link ComplianceAssessor} and a
 * {@link ComplianceRemediationStrategy}, allowing the two to be used in
 * conjunction.
 *
 * @param <C> The {@link Compliance} type of interest.
 * @see RemediatingComplianceAssessorExecutorImpl
 */
public interface RemediatingComplianceAssessorExecutor<C extends ComplianceAssessment>
		extends ComplianceAssessor<C> {

	/**
	 * Remediates those of the given responses that are chosen for remediation.
	 */
	List<Execution> remediate(C compliance, Stream<Response> responses, ActivityLog activityLog, Platform platform)
			throws InterruptedException;

	/**
	 * Partitions a stream of compliance {@link Response}, returning a
	 * {@link Tuple} consisting of failed responses to be remediated and
	 * remaining responses (that is passed responses or responses that should be
	 * left alone).
	 *
	 * @param compliance The compliance for those entities identified in the
	 *                   stream of responses.
	 * @param responses  The stream of responses.
	 * @return The list of partitioned responses.
	 */
	Tuple<List<Response>, List<Response>> partitionResponses(C compliance, Stream<Response> responses);

	/**
	 * Collects executors from active policies only. Each policy may contribute several, kept in
	 * policy order. With no active policies the list is empty.
	 */
	public static <T extends Compliance> List<RemediatingComplianceAssessorExecutor<T>> executorsForPolicyDescriptions(
			final MusicPolicyDescriptions<T, ?> describePolicies) {
		List<? extends PolicyDescription<T>> activePds = describePolicies.activePolicies();
		Stream<? extends RemediatingComplianceAssessorExecutor<T>> flatMap = activePds.stream().flatMap(pd -> {
			List<? extends RemediatingComplianceAssessorExecutor<T>> assessors = pd.createAssessorsAndRemediators();
			return assessors.stream();
		});
		List<RemediatingComplianceAssessorExecutor<T>> aas = flatMap.collect(Collectors.toList());
		return aas;
	}

	/**
	 * The returned executor hands back the same execution on every assess call and never
	 * remediates anything.
	 */
	public static <C extends Compliance> RemediatingComplianceAssessorExecutor<C> withResult(C c) {
		return new ConstantRemediatingComplianceAssessorExecutor<>(ComplianceExecutions.free(c));
	}

	public static <C extends Compliance> RemediatingComplianceAssessorExecutor<C> withExecution(ComplianceExecution<C> ce) {
		return new ConstantRemediatingComplianceAssessorExecutor<>(ce);
	}

	/**
	 * Executor that does nothing. Its results ignore every argument, and the responses stream is
	 * never read, so a caller may still use it afterwards.
	 */
	public static class NullRemediatingComplianceAssessorExecutor<C extends ComplianceAssessment>
			implements RemediatingComplianceAssessorExecutor<C> {

		public static final <C extends ComplianceAssessment> NullRemediatingComplianceAssessorExecutor<C> newInstance() {
			return new NullRemediatingComplianceAssessorExecutor<>();
		}

		@Override
		public ComplianceExecution<C> assess(AssessorExecutionContext ctx, ActivityLog activityLog, Platform platform)
				throws InterruptedException {
			return NullComplianceExecution.newInstance();
		}

		@Override
		public List<Execution> remediate(C compliance, Stream<Response> responses, ActivityLog activityLog,
				Platform platform) throws InterruptedException {
			return ImmutableList.of();
		}

		@Override
		public Tuple<List<Response>, List<Response>> partitionResponses(C compliance, Stream<Response> responses) {
			return Tuple.create(ImmutableList.of(), ImmutableList.of());
		}

	}

	/**
	 * Replays a fixed execution and never remediates. Unlike the null executor, responses are
	 * still run through the partitioner, using the chooser from RemediatingResponseChooser.none().
	 */
	public static class ConstantRemediatingComplianceAssessorExecutor<C extends Compliance>
			implements RemediatingComplianceAssessorExecutor<C> {

		/**
		 * Only ever set by the constructor, so assess returns this same instance on every call.
		 */
		private ComplianceExecution<C> ce;

		public ConstantRemediatingComplianceAssessorExecutor(ComplianceExecution<C> ce) {
			this.ce = ce;
		}

		@Override
		public ComplianceExecution<C> assess(AssessorExecutionContext ctx, ActivityLog activityLog, Platform platform)
				throws InterruptedException {
			return ce;
		}

		@Override
		public List<Execution> remediate(C compliance, Stream<Response> responses, ActivityLog activityLog,
				Platform platform) throws InterruptedException {
			return ImmutableList.of();
		}

		@Override
		public Tuple<List<Response>, List<Response>> partitionResponses(C compliance, Stream<Response> responses) {
			// Partitioning and remediation here share no chooser, so the partition does not
			// describe what remediate did.
			return RemediatingComplianceAssessorExecutorImpl.partitionResponses(compliance, responses,
					RemediatingResponseChooser.none());
		}

	}

	/**
	 * The default implementation of an
	 * {@link RemediatingComplianceAssessorExecutor} that simply couples a
	 * {@link ComplianceAssessor} with a {@link ComplianceRemediationStrategy}.
	 */
	public static class RemediatingComplianceAssessorExecutorImpl<C extends Compliance>
			implements RemediatingComplianceAssessorExecutor<C> {

		private static final Logger LOG = Logger
				.getLogger(RemediatingComplianceAssessorExecutor.RemediatingComplianceAssessorExecutorImpl.class);

		private final ComplianceAssessor<C> assessor;
		private final ComplianceRemediationStrategy remediator;
		private final RemediatingResponseChooser<C> responseChooser;

		/**
		 * Constructs this driver for the specified {@link ComplianceAssessor}
		 * and {@link ComplianceRemediationStrategy}.
		 * 
		 * @param assessor        The assessor used by this driver.
		 * @param remediator      The remediator used by this driver.
		 * @param responseChooser The function which chooses the responses that
		 *                        should be remediated.
		 */
		public RemediatingComplianceAssessorExecutorImpl(ComplianceAssessor<C> assessor,
				ComplianceRemediationStrategy remediator, RemediatingResponseChooser<C> responseChooser) {
			this.assessor = assessor;
			this.remediator = remediator;
			this.responseChooser = responseChooser;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ComplianceExecution<C> assess(AssessorExecutionContext ctx, ActivityLog activityLog, Platform platform)
				throws InterruptedException {
			// The guard skips building the message, including the assessor's toString, when info
			// logging is off.
			if (LOG.isInfoEnabled()) {
				LOG.info("Assessing " + assessor);
			}
			ComplianceExecution<C> assessmentExecution = assessor.assess(ctx, activityLog, platform);

			if (LOG.isInfoEnabled()) {
				LOG.info("Assessment " + assessmentExecution);
			}

			return assessmentExecution;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public List<Execution> remediate(C compliance, Stream<Response> responses, ActivityLog activityLog,
				Platform platform) throws InterruptedException {
			// Only the responses picked by the chooser reach the remediator. The given stream is
			// used up here, so partitioning the same responses needs a fresh stream.
			return remediator.remediate(responseChooser.apply(compliance, responses), platform, activityLog);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Tuple<List<Response>, List<Response>> partitionResponses(C compliance, Stream<Response> responses) {
			RemediatingResponseChooser<C> responseChooser2 = responseChooser;

			return partitionResponses(compliance, responses, responseChooser2);
		}

		/**
		 * Static so the constant executor can partition with its own chooser rather than one held
		 * by an instance. The responses stream is consumed.
		 */
		protected static <C extends Compliance> Tuple<List<Response>, List<Response>> partitionResponses(
				C compliance, Stream<Response> responses, RemediatingResponseChooser<C> responseChooser) {
			return new AssessAndRemediateDriver.ResponsePartitioner<>(responseChooser).partition(compliance,
					responses);
		}

		@Override
		public String toString() {
			// The response chooser is left out of the text.
			return MoreObjects.toStringHelper(this).add("assessor", assessor).add("remediator", remediator).toString();
		}
	}

}
