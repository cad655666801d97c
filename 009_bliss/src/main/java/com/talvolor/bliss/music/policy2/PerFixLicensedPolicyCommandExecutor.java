/*
 * Runs policy responses and compliance commands only while a per-fix licence store reports fixes
 * left, and charges each execution's cost back to that store. With fixes available, work runs at
 * once and its cost goes to notifyFixed; compliance commands also get a listener that charges
 * later compliance reported on them. With no fixes, a response fails immediately with a
 * noncompliant child activity. A command is instead marked deferred and queued in a bounded set
 * with one entry per element, which getDeferred and clearDeferred expose.
 */
package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.licence.PerFixLicenceStore;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.ModelUtils;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyCommandExecutor;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.coverartpolicy.NonMusicModelComplianceUpdateListener;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

public class PerFixLicensedPolicyCommandExecutor implements PolicyCommandExecutor {
	private static final Logger LOG = Logger.getLogger(PerFixLicensedPolicyCommandExecutor.class);

	private final PerFixLicenceStore licenceStore;
	/**
	 * Holds the deferred commands, and is built with a reference back to this executor.
	 */
	private final LicencingPolicyActivityResponseListener licensingListener;
	private final FixDecrementingComplianceListener fixDecrementingComplianceListener = new FixDecrementingComplianceListener();

	private PerFixLicensedPolicyCommandExecutor(PerFixLicenceStore licenseStore) {
		this.licenceStore = licenseStore;
		this.licensingListener = new LicencingPolicyActivityResponseListener(this);
	}

	public static PerFixLicensedPolicyCommandExecutor create(PerFixLicenceStore licenseStore) {
		return new PerFixLicensedPolicyCommandExecutor(licenseStore);
	}

	public void clearDeferred() {
		licensingListener.clearDeferred();
	}
	
	/**
	 * Charges the licence store for each new compliance execution reported, then registers itself
	 * on that execution's compliance so the next one reported there is charged too.
	 */
	class FixDecrementingComplianceListener extends NonMusicModelComplianceUpdateListener {
		public void newCompliance(ComplianceExecution compliance) {
			licenceStore.notifyFixed(compliance.getCost());
			compliance.getCompliance().addListener(this);
		}
	}

	/**
	 * The store is only asked whether any fix remains; the cost is charged after the response has
	 * run, using the cost the execution reports.
	 */
	public Execution executeResponse(Response response, Activity activity, Platform context) {
		if (licenceStore.hasAvailableFixes()) {
			Execution execute = response.execute(activity, context);
			licenceStore.notifyFixed(execute.getCost());
			return execute;
		} else {
			// A child activity records the refusal as completed but noncompliant, and the same
			// message is returned as a failed execution.
			Activity cantExecActivity = activity.newChildActivity();
			String msg = "Can't execute " + response.getTitle() + " because there are no fixes left";
			cantExecActivity.setTitle(msg);
			cantExecActivity.setProgress(ComplianceProgress.COMPLETED);
			cantExecActivity.setEndState(ComplianceState.NONCOMPLIANT);
			activity.commit();
			return FailedResponseExecution.message(msg);
		}
	}

	@Override
	public void executeCommand(ComplianceUpdate<Album> update, PolicyCommand command) {
		if (licenceStore.hasAvailableFixes()) {
			try {
				// If execute throws, the catch below logs it and nothing is charged or listened
				// to, so a failing command never propagates out of this method.
				ComplianceExecution compliance = update.execute(command);
				if (LOG.isDebugEnabled()) {
					LOG.debug("Policy command returned: " + compliance + " at the cost of "+compliance.getCost());
				}
				// The listener covers later compliance reported on this execution; the cost of
				// this first execution is charged directly on the next line.
				compliance.getCompliance().addListener(this.fixDecrementingComplianceListener);
				licenceStore.notifyFixed(compliance.getCost());
			} catch (Throwable t) {
				LOG.error("Caught an exception while executing command: " + ToStringBuilder.reflectionToString(command), t);
			}
		} else {
			{
				// With no fixes, the update's own activity is closed with an unknown end state and
				// a title naming the album and artist, then the pair is queued for later.
				Activity activity = update.getActivity();
				activity.setTitle("Deferred " + ModelUtils.getAlbumByArtistString((Album) update.getElement()));
				activity.setProgress(ComplianceProgress.COMPLETED);
				activity.setEndState(ComplianceState.UNKNOWN);
				activity.commit();
			}
			licensingListener.addDeferredCommand(ComplianceUpdateAndCommand.valueOf(update, command));
		}
	}

	/**
	 * Returns a snapshot of the queued updates, oldest first, without their commands; later
	 * deferrals do not change the returned list.
	 */
	public List<ComplianceUpdate> getDeferred() {
		return Lists.newArrayList(Collections2.transform(licensingListener.getCommands(), new Function<ComplianceUpdateAndCommand, ComplianceUpdate>() {
			public ComplianceUpdate<?> apply(ComplianceUpdateAndCommand input) {
				return input.compliancy;
			}
		}));
	}

	/**
	 * Pairs a deferred update with its command; equality and hash use only the update's element,
	 * so two deferrals for the same element count as duplicates whatever their commands.
	 */
	private static final class ComplianceUpdateAndCommand {
		private ComplianceUpdate compliancy;
		private PolicyCommand command;

		private ComplianceUpdateAndCommand(ComplianceUpdate compliancy, PolicyCommand command) {
			this.compliancy = compliancy;
			this.command = command;
		}

		public static ComplianceUpdateAndCommand valueOf(ComplianceUpdate compliancy, PolicyCommand command) {
			return new ComplianceUpdateAndCommand(compliancy, command);
		}

		public String toString() {
			return compliancy + " to execute: " + command;
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof ComplianceUpdateAndCommand)) {
				return false;
			}
			ComplianceUpdateAndCommand compare = (ComplianceUpdateAndCommand) obj;

			return new EqualsBuilder().append(this.compliancy.getElement(), compare.compliancy.getElement()).isEquals();
		}

		public int hashCode() {
			return new HashCodeBuilder().append(compliancy.getElement()).toHashCode();
		}
	}

	public static class LicencingPolicyActivityResponseListener {
		private static final int MAX_SIZE_DEFERRED = 10;
		private final Set<ComplianceUpdateAndCommand> commands = Sets.newLinkedHashSet();
		private final PerFixLicensedPolicyCommandExecutor executor;
		private ExecutorService threadExecutor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat("deferred policy command executor"));

		LicencingPolicyActivityResponseListener(PerFixLicensedPolicyCommandExecutor executor) {
			this.executor = executor;
		}

		private void clearDeferred() {
			commands.clear();
		}

		/**
		 * Re-deferring an element removes its old entry first, so the newest command wins and
		 * moves to the end of the insertion order.
		 */
		public void addDeferredCommand(final ComplianceUpdateAndCommand compliancyAndCommand) {
			synchronized (commands) {
				if (commands.contains(compliancyAndCommand)) {
					commands.remove(compliancyAndCommand);
				}
				// drop the oldest entries so the deferred set stays bounded
				Iterator<ComplianceUpdateAndCommand> removalIterator = commands.iterator();
				// Example: with 10 entries and a new element, the oldest is dropped to leave 9,
				// and the add brings the set back to 10, the maximum.
				while (commands.size() >= MAX_SIZE_DEFERRED) {
					removalIterator.next();
					removalIterator.remove();
				}
				commands.add(compliancyAndCommand);
			}
		}

		/**
		 * Copies the entries, in insertion order, into a new list the caller owns.
		 */
		public List<ComplianceUpdateAndCommand> getCommands() {
			return Lists.newArrayList(commands);
		}
	}
}
