/*
 * Removes one tag from a fixed, non-empty collection of storage nodes. The constructor wraps the
 * nodes and the tag in a ChangerToRemove. execute has that changer remove the tag node by node,
 * logging to the activity log, and then applies the resulting change to the platform. Title and
 * description come from the changer, the probability is fixed, and there is no image or thumbnail.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.storage.StorageNodeChange;
import com.talvolor.bliss.music.policy.storage.StorageNodeChanges;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.lang.Throwables;
import com.talvolor.util.Option;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A response to remove a tag from one or more {@link StorageNode} instances
 */
public class RemoveTagResponse extends DefaultResponse implements Serializable
{
    private static final Logger LOG = Logger.getLogger(RemoveTagResponse.class);

    /**
     * Holds the tag and the nodes; execute, getDescription and getTitle all go through it.
     */
    protected final SetTagResponse.Changer changer;

    public RemoveTagResponse(Option<String> descriptor,
                             Collection<? extends StorageNode> storageNodes,
                             Tag tag)
    {
        super(descriptor);
        // An empty collection is rejected here, before the changer is built.
        if (storageNodes.isEmpty())
        {
            throw new IllegalArgumentException("storageNodes must not be empty");
        }
        // The superclass constructor takes the tag first and the nodes second, the reverse of this
        // constructor's order.
        this.changer = new ChangerToRemove(storageNodes, tag);
    }

    protected static class ChangerToRemove extends SetTagResponse.IndividualTagChanger
    {
        public ChangerToRemove(Collection<? extends StorageNode> storageNodes, Tag tag)
        {
            super(tag, storageNodes);
        }

        @Override
        public StorageNodeChange change(ActivityLog activity)
        {
            activity.log(ActivityLog.Level.DEBUG, "Removing " + tag);
            activity.flush();
            // Collects only the nodes whose removal succeeded, so a failure result lists just the
            // nodes already changed.
            Collection<StorageNode> affected = Lists.newArrayList();
            // Work stops at the first failure: with nodes a, b and c, if b fails then affected is
            // [a] and c is never attempted.
            for (StorageNode storageNode : storageNodes)
            {
                try
                {
                    storageNode.removeProperty(tag);
                    affected.add(storageNode);
                    LOG.info("Removed " + tag + " in " + storageNode.getLibraryRelativePath().getPath());
                }
                catch (StorageNodeStoreException e)
                {
                    // The message ends with the root cause of the exception, joined by ": ".
                    String msg = "Failed to remove " + tag + " in " + storageNode.getLibraryRelativePath().getPath()
                            + Throwables.rootCauseMessage(e, ": ");
                    return StorageNodeChanges.updated(FailedResponseExecution.message(msg, e), affected, activity);
                }
                catch (IOException e)
                {
                    String msg = "Failed to remove " + tag + " in " + storageNode.getLibraryRelativePath().getPath()
                            + Throwables.rootCauseMessage(e, ": ");
                    // Both exception types produce the same failure result.
                    return StorageNodeChanges.updated(FailedResponseExecution.message(msg, e), affected, activity);
                }
            }
            // The cost is 1 however many nodes were changed.
            SuccessfulResponseExecution exec = SuccessfulResponseExecution.costing(1);
            activity.log(ActivityLog.Level.DEBUG, "Removed " + tag + " in "
                    + Joiner.on(",").join(Iterables.transform(affected, StorageNodeFunctions.GET_FILENAME)));
            return StorageNodeChanges.updated(exec, affected, activity);
        }

        @Override
        String getDescription()
        {
            return "Remove " + tag + " in " + getFilenames();
        }

        @Override
        String getTitle()
        {
            return "Remove " + tag;
        }
    }

    @Override
    public Execution execute(ActivityLog activityLog, Platform platform)
    {
        StorageNodeChange change = changer.change(activityLog);
        // The platform is updated with whatever change came back, including a partial one from a
        // failed run.
        return change.updatePlatform(platform);
    }

    @Override
    public String getDescription()
    {
        return changer.getDescription();
    }

    @Override
    public URL getImageLocation()
    {
        return null;
    }

    @Override
    public double getProbability()
    {
        // A fixed value that does not depend on the tag or the nodes.
        return 0.5;
    }

    @Override
    public URL getThumbnailLocation()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return changer.getTitle();
    }
}
