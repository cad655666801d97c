/*
 * Holds the state of a compliance activity (source, id, title, progress, end state, timestamp and
 * execution) in final fields, and its child activities in a private list copied at construction.
 * Readers of the children get an immutable snapshot, and getComplianceChildren keeps only children
 * that are themselves compliance activities. newChildActivity is the one mutator: it builds the
 * child and appends it to this instance's list, so snapshots taken earlier do not see the new
 * child. The list has no synchronization of its own.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.ActivityBuilder;
import com.talvolor.bliss.platform.activity.ActivitySource;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A compliance activity: its source, title, progress, end state, execution and child activities.
 * A new child activity is added to the children of this instance.
 */
abstract class AbstractComplianceActivity implements ComplianceActivity {

    private static final long serialVersionUID = 1L;

    private final ActivitySource source;
    private final long id;
    private final String title;
    private final ComplianceProgress progress;
    private final ComplianceState endState;
    private final Date lastUpdated;
    private final List<Activity> children;
    private final Execution execution;

    protected AbstractComplianceActivity(ActivitySource source, long id, String title, ComplianceProgress progress,
            ComplianceState endState, Date lastUpdated, List<? extends Activity> children, Execution execution) {
        this.source = source;
        this.id = id;
        this.title = title;
        this.progress = progress;
        this.endState = endState;
        this.lastUpdated = lastUpdated;
        // Copied, so the activity owns a list it can add children to.
        this.children = Lists.<Activity>newArrayList(children);
        this.execution = execution;
    }

    @Override
    public Long getId() {
        // The primitive id is boxed on return, so getId never yields null.
        return id;
    }

    @Override
    public ActivitySource getTarget() {
        return source;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Date getLastUpdatedTimestamp() {
        return lastUpdated;
    }

    @Override
    public List<Activity> getChildren() {
        // A copy, so callers cannot change the children and later additions do not show in it;
        // ImmutableList.copyOf rejects null elements.
        return ImmutableList.copyOf(children);
    }

    @Override
    public List<ComplianceActivity> getComplianceChildren() {
        // Filtered by runtime type: children of other activity kinds are left out, and the order
        // is kept.
        return ImmutableList.copyOf(Iterables.filter(children, ComplianceActivity.class));
    }

    @Override
    public <T extends Activity> T newChildActivity(ActivityBuilder<T> builder) {
        // The builder runs before the add, so if build throws, the list stays unchanged.
        T child = builder.build();
        children.add(child);
        return child;
    }

    @Override
    public ComplianceProgress getProgress() {
        return progress;
    }

    @Override
    public ComplianceState getEndState() {
        return endState;
    }

    @Override
    public Execution getExecution() {
        return execution;
    }

    @Override
    public String toString() {
        // Source, timestamp, children and execution are left out of the text.
        return new ToStringBuilder(this).append(id).append(title).append(progress).append(endState).toString();
    }
}
