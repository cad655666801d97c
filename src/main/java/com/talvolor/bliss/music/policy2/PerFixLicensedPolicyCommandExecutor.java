/*
 * Runs policy commands and single responses only while the licence store reports fixes available,
 * reporting each successful execution's cost back to the store. When no fixes remain,
 * executeCommand marks the update's activity as deferred with an unknown end state. It then queues
 * the update and command in the nested listener's bounded, insertion-ordered set, which keeps at
 * most one entry per album; getDeferred and clearDeferred read and empty that set. executeResponse
 * records its progress as a compliance activity on the platform's activity stream, titled as
 * executing, executed or failed.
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
import com.talvolor.bliss.platform.NullPlatform;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityDaos;
import com.talvolor.bliss.platform.activity.model.ActivityLogs;
import com.talvolor.bliss.platform.activity.model.ComplianceActivity;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityBuilder;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDao;
import com.talvolor.bliss.platform.activity.model.ComplianceActivityDaoParentAndChild;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.util.ThreadFactories;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Handles 'executing' policy commands. Basically, that means modifying a compliance model update
 * with a policy command, and applying it back to the compliance model.
 */
public class PerFixLicensedPolicyCommandExecutor implements PolicyCommandExecutor {

    private static final Logger LOG = Logger.getLogger(PerFixLicensedPolicyCommandExecutor.class);

    /**
     * Gates every execution through hasAvailableFixes and receives each execution's cost through
     * notifyFixed.
     */
    private final PerFixLicenceStore licenceStore;
    private final LicencingPolicyActivityResponseListener licensingListener;
    /**
     * Used only by executeCommand; executeResponse takes its platform as an argument.
     */
    private final Supplier<Platform> platformSupplier;

    @Inject
    public PerFixLicensedPolicyCommandExecutor(PerFixLicenceStore licenseStore, Supplier<Platform> platform) {
        this.platformSupplier = platform;
        this.licenceStore = licenseStore;
        licensingListener = new LicencingPolicyActivityResponseListener(this);
    }

    public static PerFixLicensedPolicyCommandExecutor create(PerFixLicenceStore licenseStore) {
        // Builds an executor whose platform supplier always returns NullPlatform.INSTANCE.
        return new PerFixLicensedPolicyCommandExecutor(licenseStore, Suppliers.ofInstance(NullPlatform.INSTANCE));
    }

    public void clearDeferred() {
        // Drops every queued deferred command without running any of them.
        licensingListener.clearDeferred();
    }

    public Execution executeResponse(Response response, ComplianceActivityBuilder<? extends ComplianceActivity> activityBuilder, Platform platform) {
        // Lower-cases the first letter so the title reads inside the activity titles, e.g. "Remove
        // file" becomes "remove file" and the activity is titled "Executing remove file".
        String responseTitleForActivity = StringUtils.uncapitalize(response.getTitle());
        activityBuilder = activityBuilder.withTitle("Executing " + responseTitleForActivity);
        LOG.info("Executing: [" + response.getDescriptor() + "] " + responseTitleForActivity);

        // Created before the licence check, so the no-fixes branch can still attach a child
        // activity to it.
        ComplianceActivityDao<? extends ComplianceActivity> activityDao = ActivityDaos.newComplianceActivityDao(platform.getClient().getActivityStream(), activityBuilder);
        if (licenceStore.hasAvailableFixes()) {
            ActivityLog activityLog = ActivityLogs.wrapWithLog4jLog(response.getClass(),
                    activityDao.newActivityLog());
            try {
                // Any Throwable from executing, flushing, reporting the cost, re-reading or
                // committing lands in the catch below and turns into a failed execution.
                Execution execute = response.execute(activityLog, platform);
                activityLog.flush();
                // Only a successful execution reports its cost; the failure path leaves the
                // licence store untouched.
                licenceStore.notifyFixed(execute.getCost());

                // Re-reads the activity by id from the stream, so the new title and execution are
                // set on the activity as the stream now holds it rather than on the dao built
                // above.
                ComplianceActivityDao<ComplianceActivity> updatedActivityDao = ActivityDaos.newComplianceActivityDao(platform.getClient().getActivityStream(), (ComplianceActivity) platform.getClient().getActivityStream()
                        .getActivityForId(activityDao.getActivity().getId()));

                updatedActivityDao = updatedActivityDao.setTitle("Executed " + responseTitleForActivity);
                updatedActivityDao = updatedActivityDao.setExecution(execute);
                updatedActivityDao = Activities.commitQuietly(updatedActivityDao);
                LOG.info("Executed: [" + response.getDescriptor() + "] " + responseTitleForActivity);

                return execute;
            } catch (Throwable t) {
                activityLog.flush();
                String msg = "Exception while executing: " + response;
                FailedResponseExecution execution = FailedResponseExecution.message(msg + ": " + t.toString(), t);
                ComplianceActivityDao<ComplianceActivity> updatedActivityDao = ActivityDaos.newComplianceActivityDao(platform.getClient().getActivityStream(), (ComplianceActivity) platform.getClient().getActivityStream()
                        .getActivityForId(activityDao.getActivity().getId()));
                updatedActivityDao = updatedActivityDao.setTitle("Failed to execute " + responseTitleForActivity);
                updatedActivityDao = updatedActivityDao.setExecution(execution);
                updatedActivityDao = Activities.commitQuietly(updatedActivityDao);
                LOG.info("Exception while executing: [" + response.getDescriptor() + "] " + responseTitleForActivity, t);
                return execution;

            }
        } else {
            String msg = "Can't execute " + responseTitleForActivity + " because there are no fixes left";
            // With no fixes left the response never runs: a child text activity records the reason
            // and is completed as noncompliant, and a failed execution carrying the same message
            // is returned.
            ComplianceActivityDaoParentAndChild<?, ? extends ComplianceActivityDao<?>> parentAndChild = activityDao.newComplianceChildActivity(ActivityBuilders.complianceTextActivity(msg));
            ComplianceActivityDao<?> cantExecActivityDao = parentAndChild.child();
            activityDao = cantExecActivityDao.setTitle(msg).setProgress(ComplianceProgress.COMPLETED).setEndState(ComplianceState.NONCOMPLIANT);
            activityDao = Activities.commitQuietly(activityDao);
            LOG.info("Can't execute: [" + response.getDescriptor() + "] " + responseTitleForActivity + " because there are no fixes left");
            return FailedResponseExecution.message(msg);
        }
    }


    /**
     * Execute the command given by the policy and apply the response to the compliancy via the
     * ComplianceModel
     */

    @Override
    public void executeCommand(ComplianceUpdate<Album> update, PolicyCommand command) {
        // Same licence gate as executeResponse, but here the update runs the command against the
        // supplier's current platform.
        if (licenceStore.hasAvailableFixes()) {
            try {
                ComplianceExecution compliance = update.execute(command, platformSupplier.get());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Policy command returned: " + compliance + " at the cost of " + compliance.getCost());
                }
                // Reported only after the update executes without throwing.
                licenceStore.notifyFixed(compliance.getCost());

            } catch (Throwable t) {
                // Failures are logged with a reflective dump of the command and not rethrown.
                LOG.error("Caught an exception while executing command: " + ToStringBuilder.reflectionToString(command), t);
            }
        } else {
            ComplianceActivityDao<? extends ComplianceActivity> activity = update.getActivityDao();
            // The title is "Deferred " followed by the album-by-artist string of the update's
            // element, and the activity is closed as completed with an unknown end state.
            activity = activity.setTitle("Deferred " + ModelUtils.getAlbumByArtistString(update.getElement()))
                    .setProgress(ComplianceProgress.COMPLETED).setEndState(ComplianceState.UNKNOWN);
            activity = Activities.commitQuietly(activity);

            // Queued rather than dropped; the entry stays until newer entries evict it or
            // clearDeferred runs.
            licensingListener.addDeferredCommand(ComplianceUpdateAndCommand.valueOf(update, command));
        }
    }

    public List<ComplianceUpdate> getDeferred() {
        // Returns a fresh list of the queued updates in queue order, oldest first, without their
        // commands.
        return Lists.newArrayList(Collections2.transform(licensingListener.getCommands(), new Function<ComplianceUpdateAndCommand, ComplianceUpdate>() {
            @Override
            public ComplianceUpdate<?> apply(ComplianceUpdateAndCommand entry) {
                return entry.compliancy;
            }
        }));
    }


    /**
     * Owns the deferred queue and guards each access to it by locking the set itself.
     */
    public static class LicencingPolicyActivityResponseListener {
        /**
         * At most ten entries are kept; adding an eleventh distinct album evicts the oldest.
         */
        private static final int MAX_SIZE_DEFERRED = 10;
        /**
         * Linked, so iteration follows insertion order and eviction takes the oldest entry from
         * the front.
         */
        private final Set<ComplianceUpdateAndCommand> commands = Sets.newLinkedHashSet();
        private final PerFixLicensedPolicyCommandExecutor executor;
        private ExecutorService threadExecutor = Executors.newSingleThreadExecutor(ThreadFactories.daemonWithNameFormat("deferred policy command executor"));

        LicencingPolicyActivityResponseListener(PerFixLicensedPolicyCommandExecutor executor) {
            this.executor = executor;
        }


        private void clearDeferred() {
            synchronized (commands) {
                commands.clear();
            }
        }

        public void addDeferredCommand(ComplianceUpdateAndCommand compliancyAndCommand) {
            synchronized (commands) {
                // Entries are equal when they share an album, so any queued entry for this album
                // is removed first. A plain add would keep the old entry and its older command in
                // place, while removing and re-adding puts the new one at the back.
                if (commands.contains(compliancyAndCommand)) {
                    commands.remove(compliancyAndCommand);
                }
                Iterator<ComplianceUpdateAndCommand> removalIterator = commands.iterator();
                // With ten distinct albums queued, the loop removes the front entry once, leaving
                // nine, and the add then brings the count back to ten.
                while (commands.size() >= MAX_SIZE_DEFERRED) {
                    removalIterator.next();
                    removalIterator.remove();
                }
                commands.add(compliancyAndCommand);
            }
        }

        public List<ComplianceUpdateAndCommand> getCommands() {
            synchronized (commands) {
                // Copied under the lock so callers can iterate without holding it.
                return Lists.newArrayList(commands);
            }
        }
    }

    /**
     * Pairs a deferred update with its command; equality for the queue comes only from the
     * update's element.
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


        @Override
        public String toString() {
            return compliancy + " to execute: " + command;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ComplianceUpdateAndCommand))
                return false;

            ComplianceUpdateAndCommand compare = (ComplianceUpdateAndCommand) obj;

            // Compares only the updates' elements and ignores the commands, so two commands for
            // the same album count as one queue entry.
            return new EqualsBuilder()
                    .append(compliancy.getElement(), compare.compliancy.getElement())
                    .isEquals();
        }

        @Override
        public int hashCode() {
            // Hashes the same element that equals compares, as the hash set requires.
            return new HashCodeBuilder()
                    .append(compliancy.getElement())
                    .toHashCode();
        }
    }
}
