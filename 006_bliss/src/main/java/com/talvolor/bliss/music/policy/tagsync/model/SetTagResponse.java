/*
 * A policy response that writes tag values into a collection of storage nodes and reports what
 * happened. The constructor picks one of three Changer strategies: one tag set to a constant,
 * several tag/value pairs set as constants, or one tag rewritten by a function of its current
 * value on nodes that pass a predicate. execute runs the changer under a child activity. The
 * changer returns a SetTagExecution holding the outcome and the nodes it wrote. updatePlatform
 * then asks the platform's album mapper for an update covering exactly those nodes. Description
 * and title are delegated to the same changer.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.NullAlbumUpdate;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class SetTagResponse extends DefaultResponse implements Serializable {

    private static final Logger LOG = Logger.getLogger(SetTagResponse.class);

    /**
     * Strategy chosen by the constructor; execute, getDescription and getTitle all delegate to it.
     */
    protected final Changer changer;

    public static Optional<SetTagResponse> ignoreAlreadyChangedInAlbum(final Option<String> descriptor,
            Album album, final Tag tag, final String expected) {
        return ignoreAlreadyChanged(descriptor, album.getStorageNodes(), tag, expected);
    }

    /**
     * Skips nodes whose tag already holds the expected value. For example, if two of three nodes
     * already read "Rock", the response targets only the third. If none need changing, the result
     * is absent rather than a response that would do nothing. The filtered view is copied into an
     * ImmutableList so the target set is fixed at this point.
     */
    public static Optional<SetTagResponse> ignoreAlreadyChanged(final Option<String> descriptor,
            final Collection<? extends StorageNode> storageNodes, final Tag tag, String expected) {
        Collection<? extends StorageNode> toChange = ImmutableList.copyOf(Iterables.filter(storageNodes,
                Predicates.not(StorageNodePredicates.<StorageNode> propertyIs(tag, expected))));
        if (toChange.isEmpty()) {
            return Optional.absent();
        } else {
            return Optional.of(new SetTagResponse(descriptor, toChange, tag, expected));
        }
    }

    public SetTagResponse(Album album, Tag tag, String expected) {
        // The descriptor defaults to the tag's name.
        this(Option.some(tag.name()), album, tag, expected);
    }

    public SetTagResponse(Option<String> descriptor, Album album, Tag tag, String expected) {
        this(descriptor, album.getStorageNodes(), tag, expected);
    }

    public SetTagResponse(Album album, Tag tag, Function<Object, String> changeFunction) {
        this(album.getStorageNodes(), tag, changeFunction);
    }

    public SetTagResponse(Collection<? extends StorageNode> storageNodes, Tag tag,
            Function<Object, String> changeFunction) {
        // alwaysTrue means the function is applied to every node in the collection.
        this(Option.some(tag.name()), storageNodes, tag, Predicates.<StorageNode> alwaysTrue(), changeFunction);
    }

    public SetTagResponse(Option<String> descriptor, Collection<? extends StorageNode> storageNodes, Tag tag,
            Predicate<StorageNode> predicate, Function<Object, String> changeFunction) {
        super(descriptor);
        // The function receives each node's current tag value and returns the value to write.
        this.changer = new FunctionChanger(storageNodes, tag, predicate, changeFunction);
    }

    public SetTagResponse(Collection<? extends StorageNode> storageNodes, Tag tag, String expected) {
        this(Option.some(tag.name()), storageNodes, tag, expected);
    }

    public SetTagResponse(Option<String> descriptor, Collection<? extends StorageNode> storageNodes, Tag tag,
            String expected) {
        super(descriptor);
        this.changer = new ChangerToConstant(storageNodes, tag, expected);
    }

    public SetTagResponse(Option<String> descriptor, Collection<? extends StorageNode> storageNodes,
            Map<Tag, String> toChange) {
        super(descriptor);
        // Each node receives every tag/value pair in the map.
        this.changer = new ChangerToMultipleConstant(storageNodes, toChange);
    }

    /**
     * Pairs the outcome of a change with the nodes actually written. On failure this list is
     * partial, holding only the nodes written before the error.
     */
    static class SetTagExecution {
        final Execution execution;
        private final Collection<? extends StorageNode> affected;

        SetTagExecution(Execution execution, Collection<? extends StorageNode> affected) {
            this.execution = execution;
            this.affected = affected;
        }

        /**
         * Asks the album mapper for an update only when at least one node was written; otherwise
         * it uses the NullAlbumUpdate singleton. The returned Execution forwards exception, state,
         * message and cost to the wrapped execution and replaces only anyUpdate, which is computed
         * once here rather than on each call.
         */
        public Execution updatePlatform(Platform platform) {
            final AlbumMapper.AlbumUpdate anyUpdate;
            if (affected.isEmpty()) {
                anyUpdate = NullAlbumUpdate.INSTANCE;
            } else {
                anyUpdate = platform.getAlbumMapper().updated(affected);
            }
            return new Execution() {
                @Override
                public Option<Throwable> getException() {
                    return execution.getException();
                }

                @Override
                public State getState() {
                    return execution.getState();
                }

                @Override
                public String getMessage() {
                    return execution.getMessage();
                }

                @Override
                public int getCost() {
                    return execution.getCost();
                }

                @Override
                public AlbumMapper.AlbumUpdate anyUpdate() {
                    return anyUpdate;
                }
            };
        }
    }

    /**
     * Base strategy holding the target nodes; subclasses supply the write logic, description and
     * title.
     */
    protected static abstract class Changer implements Serializable {

        public final Collection<? extends StorageNode> storageNodes;

        public Changer(Collection<? extends StorageNode> storageNodes) {
            this.storageNodes = storageNodes;
        }
        
        abstract SetTagExecution change(Activity activity);

        abstract String getDescription();

        /**
         * Joins base file names with commas, dropping directories. For example, paths
         * "a/b/01.flac" and "a/b/02.flac" give "01.flac,02.flac".
         */
        public String getFilenames() {
            return Joiner.on(",").join(Iterables.transform(storageNodes, new Function<StorageNode, String>() {
                @Override
                public String apply(StorageNode input) {
                    return FilenameUtils.getName(input.getLibraryRelativePath().getPath());
                }
            }));
        }

        abstract String getTitle();
    }

    protected static abstract class IndividualTagChanger extends Changer {
        public final Tag tag;

        public IndividualTagChanger(Tag tag, Collection<? extends StorageNode> storageNodes) {
            super(storageNodes);
            this.tag = tag;
        }
    }

    protected static class ChangerToConstant extends IndividualTagChanger {
        public final String constant;

        public ChangerToConstant(Collection<? extends StorageNode> storageNodes, Tag tag, String expected) {
            super(tag, storageNodes);
            this.constant = expected;
        }

        /**
         * The child activity is titled and committed before any write, then committed again with
         * either an exception or a completion record. The loop stops at the first failing node.
         * Nodes after it are not attempted, and nodes before it stay written and are listed in
         * affected.
         */
        public SetTagExecution change(Activity activity) {
            Activity setTagActivity = activity.newChildActivity();
            setTagActivity.setTitle(new StringBuilder("Setting ").append(tag).append(" to ").append(constant)
                    .toString());
            setTagActivity.commit();
            Collection<StorageNode> affected = Lists.newArrayList();
            for (StorageNode storageNode : storageNodes) {
                try {
                    storageNode.setProperty(tag, constant);
                    // Added only after setProperty returns, so a node whose write threw is not
                    // counted as affected.
                    affected.add(storageNode);
                    LOG.info(new StringBuilder("Set ").append(tag).append(" to ").append(constant).append(" in ")
                            .append(storageNode.getLibraryRelativePath().getPath()).toString());
                } catch (StorageNodeStoreException e) {
                    String msg = new StringBuilder("Failed to update ").append(tag).append(" in ")
                            .append(storageNode.getLibraryRelativePath().getPath()).append(" to ").append(constant)
                            .toString();
                    LOG.warn(msg, e);
                    Activities.exception(setTagActivity, msg, e);
                    setTagActivity.commit();
                    // Both exception branches log, mark the activity with the exception, commit
                    // it, and return a failed execution carrying the partial affected list.
                    return new SetTagExecution(FailedResponseExecution.message(msg, e), affected);
                } catch (IOException e) {
                    String msg = new StringBuilder("Failed to update ").append(tag).append(" in ")
                            .append(storageNode.getLibraryRelativePath().getPath()).append(" to ").append(constant)
                            .toString();
                    LOG.warn(msg, e);
                    Activities.exception(setTagActivity, msg, e);
                    setTagActivity.commit();
                    return new SetTagExecution(FailedResponseExecution.message(msg, e), affected);
                }
            }
            Activities.completed(
                    setTagActivity,
                    new StringBuilder("Set ").append(tag).append(" to ").append(constant).append(" in ")
                            .append(Joiner.on(",").join(Iterables.transform(affected, StorageNodeFunctions.GET_FILENAME)))
                            .toString(), ComplianceState.COMPLIANT);
            setTagActivity.commit();
            // Success costs 1 regardless of how many nodes were written.
            return new SetTagExecution(SuccessfulResponseExecution.costing(1), affected);
        }

        String getDescription() {
            // For example, a constant of Rock across two files gives: Set <tag> in 01.flac,02.flac
            // to "Rock", with the tag rendered by its toString.
            return new StringBuilder("Set ").append(tag).append(" in ").append(getFilenames()).append(" to \"")
                    .append(constant).append("\"").toString();
        }

        String getTitle() {
            return new StringBuilder("Set to ").append(constant).toString();
        }

    }

    protected static class ChangerToMultipleConstant extends Changer {
        private final Map<Tag, String> toChange;

        public ChangerToMultipleConstant(Collection<? extends StorageNode> storageNodes, Map<Tag, String> toChange) {
            super(storageNodes);
            this.toChange = toChange;
        }

        /**
         * Renders each map entry as "key to value" joined with ", ", in the map's iteration order.
         * For example, two entries give "A to x, B to y".
         */
        private String getSetMessage() {
            return Joiner.on(", ").join(
                    Iterables.transform(toChange.entrySet(), new Function<Map.Entry<Tag, String>, String>() {
                        @Override
                        public String apply(Map.Entry<Tag, String> entry) {
                            return entry.getKey() + " to " + entry.getValue();
                        }
                    }));
        }

        @Override
        public SetTagExecution change(Activity activity) {
            Activity setTagActivity = activity.newChildActivity();
            setTagActivity.setTitle(new StringBuilder("Setting ").append(getSetMessage()).toString());
            setTagActivity.commit();
            Collection<StorageNode> affected = Lists.newArrayList();
            for (StorageNode storageNode : storageNodes) {
                // All tags are written to one node before moving to the next. A failure on any tag
                // ends the whole change at once.
                for (Map.Entry<Tag, String> tag : toChange.entrySet()) {
                    try {
                        storageNode.setProperty(tag.getKey(), tag.getValue());
                        LOG.info(new StringBuilder("Set ").append(tag.getKey()).append(" to ").append(tag.getValue())
                                .append(" in ").append(storageNode.getLibraryRelativePath().getPath()).toString());
                    } catch (StorageNodeStoreException e) {
                        String msg = new StringBuilder("Failed to update ").append(tag.getKey()).append(" in ")
                                .append(storageNode.getLibraryRelativePath().getPath()).append(" to ")
                                .append(tag.getValue()).toString();
                        LOG.warn(msg, e);
                        Activities.exception(setTagActivity, msg, e);
                        setTagActivity.commit();
                        return new SetTagExecution(FailedResponseExecution.message(msg, e), affected);
                    } catch (IOException e) {
                        String msg = new StringBuilder("Failed to update ").append(tag.getKey()).append(" in ")
                                .append(storageNode.getLibraryRelativePath().getPath()).append(" to ")
                                .append(tag.getValue()).toString();
                        LOG.warn(msg, e);
                        Activities.exception(setTagActivity, msg, e);
                        setTagActivity.commit();
                        return new SetTagExecution(FailedResponseExecution.message(msg, e), affected);
                    }
                }
                // Reached only when every tag in the map was written to this node. A node that
                // fails partway may therefore hold some new values without being listed in
                // affected.
                affected.add(storageNode);
            }
            Activities.completed(
                    setTagActivity,
                    new StringBuilder("Set ").append(getSetMessage()).append(" in ")
                            .append(Joiner.on(",").join(Iterables.transform(storageNodes, StorageNodeFunctions.GET_FILENAME)))
                            .toString(), ComplianceState.COMPLIANT);
            setTagActivity.commit();
            return new SetTagExecution(SuccessfulResponseExecution.costing(1), affected);
        }

        @Override
        String getDescription() {
            return new StringBuilder("Set ").append(getSetMessage()).append(" in ").append(getFilenames()).toString();
        }

        @Override
        String getTitle() {
            return "Set tags";
        }
    }

    protected static class FunctionChanger extends IndividualTagChanger {

        /**
         * Applied to the current value read from each node; its toString also serves as the title
         * and as part of the description.
         */
        private final Function<Object, String> function;
        /**
         * Nodes that fail this test are neither read nor written and are not added to affected.
         */
        private final Predicate<StorageNode> predicate;

        public FunctionChanger(Collection<? extends StorageNode> storageNodes, Tag tag,
                Predicate<StorageNode> predicate, Function<Object, String> changeFunction) {
            super(tag, storageNodes);
            this.function = changeFunction;
            this.predicate = predicate;
        }

        public SetTagExecution change(Activity activity) {
            Activity setTagActivity = activity.newChildActivity();
            setTagActivity.setTitle(new StringBuilder("Setting ").append(tag).append(" using function").toString());
            setTagActivity.commit();
            Collection<StorageNode> affected = Lists.newArrayList();
            // Two try blocks separate the failure cases. The outer one catches errors from reading
            // the current value (IOException or UnsupportedPropertyRetrievalException). The inner
            // one catches StorageNodeStoreException from the write. Each case builds its own
            // message, and the first failure ends the loop through failedToSetTag.
            for (StorageNode storageNode : storageNodes) {
                try {
                    if (predicate.apply(storageNode)) {
                        String current = storageNode.getProperty(tag);
                        String newVal = function.apply(current);
                        try {
                            storageNode.setProperty(tag, newVal);
                            affected.add(storageNode);
                            LOG.info(new StringBuilder("Set ").append(tag).append(" to ").append(newVal)
                                    .append(" in ").append(storageNode.getLibraryRelativePath().getPath()).toString());
                        } catch (StorageNodeStoreException e) {
                            String msg = new StringBuilder("Failed to update ").append(tag).append(" in ")
                                    .append(storageNode).append(" to ").append(newVal).toString();
                            return failedToSetTag(setTagActivity, e, msg, affected);
                        }
                    }
                } catch (IOException e) {
                    String msg = new StringBuilder("Failed to update ").append(tag).append(" in ").append(storageNode)
                            .toString();
                    return failedToSetTag(setTagActivity, e, msg, affected);
                } catch (UnsupportedPropertyRetrievalException e) {
                    String msg = new StringBuilder("Failed to update ").append(tag).append(" in ").append(storageNode)
                            .append(" because ").append(tag).append(" was not supported").toString();
                    return failedToSetTag(setTagActivity, e, msg, affected);
                }
            }

            Activities.completed(
                    setTagActivity,
                    new StringBuilder("Set ").append(tag).append(" using function in ")
                            .append(Joiner.on(",").join(Iterables.transform(storageNodes, StorageNodeFunctions.GET_FILENAME)))
                            .toString(), ComplianceState.COMPLIANT);
            setTagActivity.commit();
            return new SetTagExecution(SuccessfulResponseExecution.costing(1), affected);
        }

        /**
         * Shared failure path for change: logs, records the exception on the activity, commits it,
         * and returns a failed execution with the nodes written so far.
         */
        private SetTagExecution failedToSetTag(Activity setTagActivity, Exception e, String string,
                Collection<StorageNode> affected) {
            LOG.warn(string, e);
            Activities.exception(setTagActivity, string, e);
            setTagActivity.commit();
            return new SetTagExecution(FailedResponseExecution.message(string, e), affected);
        }

        @Override
        String getDescription() {
            return new StringBuilder("Set ").append(tag).append(" in ").append(getFilenames()).append(" to \"")
                    .append(function.toString()).append("\"").toString();
        }

        @Override
        String getTitle() {
            return function.toString();
        }

    }

    @Override
    public Execution execute(Activity activity, Platform platform) {
        SetTagExecution execution = changer.change(activity);
        return execution.updatePlatform(platform);
    }

    @Override
    public String getDescription() {
        return changer.getDescription();
    }

    @Override
    public URL getImageLocation() {
        // No image is offered for this response; callers receive null.
        return null;
    }

    @Override
    public double getProbability() {
        // A fixed value of 0.5 for every tag-setting response, whatever the strategy.
        return 0.5;
    }

    @Override
    public URL getThumbnailLocation() {
        return null;
    }

    @Override
    public String getTitle() {
        return changer.getTitle();
    }
}
