/*
 * Holds the outcome of checking one tag for compliance: the tag, an optional set of affected
 * storage nodes, the responses that can act on it and an identifier, with name, state, description
 * and thumbnail kept by the superclass. Each shorter constructor fills in defaults (an empty
 * response list, an absent thumbnail, absent affected nodes, or an identifier built from the name
 * with whitespace removed) and delegates until the eight-argument constructor stores everything.
 * Serialization goes through a nested proxy: writeReplace puts a proxy carrying every value into
 * the stream, and the proxy's readResolve rebuilds the part through that same full constructor.
 * Lookups by tag answer only in terms of the one stored tag. The part reports itself as a leaf
 * storage-node part only when its affected nodes hold exactly one distinct node.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart;
import com.talvolor.bliss.music.conceptual.model.StorageNodeAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This {@link com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentPart} can take {@link
 * ResponseHolder}s.
 */
public class DefaultIndividualTagComplianceAssessmentPart extends DefaultComplianceAssessmentPart implements
        IndividualTagComplianceAssessmentPart, Serializable
{
    /**
     * The one tag this part is about; find, getTag, getTags and getSummary are all built from it.
     */
    protected final Tag tag;
    /**
     * Stored as given, with no copy made here; getResponses hands this same list back.
     */
    private final List<ResponseHolder> responses;
    /**
     * Returned by getId; when no identifier is passed in, it is derived from the name by
     * createDefaultCapId.
     */
    private final ComplianceAssessmentIdentification capId;
    /**
     * Absent means nothing is known about which nodes are affected;
     * getLeafStorageNodeAssessmentParts reads this to decide whether the part is a leaf.
     */
    private final Optional<? extends Iterable<? extends StorageNode>> affectedNodes;

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description)
    {
        // Adds absent affected nodes; the next constructor then derives the identifier from the
        // name.
        this(tag, name, state, description, Optional.<Iterable<? extends StorageNode>> absent());
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        Optional<? extends Iterable<? extends StorageNode>> affectedNodes)
    {
        // A name of "Missing Genre" yields an identifier made from "MissingGenre".
        this(tag, name, state, description, createDefaultCapId(name), affectedNodes);
    }

    /**
     * A constructor with this parameter list would have the same erasure as the five-argument
     * affected-nodes constructor, because both last parameters erase to Optional, so a named
     * factory takes its place.
     */
    public static DefaultIndividualTagComplianceAssessmentPart withThumbnail(Tag tag,
                                                                            String name,
                                                                            ComplianceState state,
                                                                            String description,
                                                                            Optional<URL> thumbnail)
    {
        return new DefaultIndividualTagComplianceAssessmentPart(tag, name, state, description, thumbnail,
                Optional.<Iterable<? extends StorageNode>> absent());
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        Optional<URL> thumbnail,
                                                        Optional<? extends Iterable<? extends StorageNode>> affectedNodes)
    {
        // Supplies an empty immutable response list; the delegate then derives the identifier from
        // the name.
        this(tag, name, state, description, ImmutableList.<ResponseHolder> of(), thumbnail, affectedNodes);
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state,
            String description,
            List<ResponseHolder> responses,
            Optional<URL> thumbnail)
    {
        // Goes through the seven-argument constructor, which adds absent affected nodes.
        this(tag, name, state, description, responses, createDefaultCapId(name), thumbnail);
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        List<ResponseHolder> responses,
                                                        Optional<URL> thumbnail,
                                                        Optional<? extends Iterable<? extends StorageNode>> affectedNodes)
    {
        this(tag, name, state, description, responses, createDefaultCapId(name), thumbnail, affectedNodes);
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        ComplianceAssessmentIdentification capId)
    {
        // Empty responses and no thumbnail; the seven-argument constructor it calls then adds
        // absent affected nodes.
        this(tag, name, state, description, ImmutableList.<ResponseHolder> of(), capId, Optional.<URL> absent());
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        ComplianceAssessmentIdentification capId,
                                                        Optional<? extends Iterable<? extends StorageNode>> affectedNodes)
    {
        this(tag, name, state, description, ImmutableList.<ResponseHolder> of(), capId, Optional.<URL> absent(),
                affectedNodes);
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        List<ResponseHolder> responses)
    {
        // Passes through the six-argument and seven-argument constructors, which add an absent
        // thumbnail and absent affected nodes in turn.
        this(tag, name, state, description, responses, createDefaultCapId(name));
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        List<ResponseHolder> responses,
                                                        ComplianceAssessmentIdentification capId)
    {
        this(tag, name, state, description, responses, capId, Optional.<URL> absent());
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        List<ResponseHolder> responses,
                                                        ComplianceAssessmentIdentification capId,
                                                        Optional<URL> thumbnail)
    {
        this(tag, name, state, description, responses, capId, thumbnail, Optional
                .<Iterable<? extends StorageNode>> absent());
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag,
                                                        String name,
                                                        ComplianceState state,
                                                        String description,
                                                        List<ResponseHolder> responses,
                                                        ComplianceAssessmentIdentification capId,
                                                        Optional<URL> thumbnail,
                                                        Optional<? extends Iterable<? extends StorageNode>> affectedNodes)
    {
        // The superclass keeps these four values; writeReplace reads them back through getName,
        // getState, getDetail and getThumbnail.
        super(name, state, description, thumbnail);
        this.tag = tag;
        this.responses = responses;
        this.capId = capId;
        this.affectedNodes = affectedNodes;
    }

    private static ComplianceAssessmentIdentification createDefaultCapId(String name)
    {
        // Names that differ only in whitespace map to the same identifier: "Total Play" and
        // "TotalPlay" both give "TotalPlay".
        return ComplianceAssessmentIdentification.valueOf(CharMatcher.WHITESPACE.removeFrom(name));
    }

    /**
     * Java serialization calls this before writing, so the stream holds the proxy rather than this
     * object; the final fields are then set again through a constructor on reading.
     */
    private Object writeReplace() throws ObjectStreamException
    {
        return new DefaultIndividualTagComplianceAssessmentPartSerialisationProxy(tag, getName(), getState()
                , getDetail(), responses, capId, getThumbnail(), affectedNodes);
    }

    /**
     * Serialized form of the part; it holds the same values so that readResolve can call the full
     * constructor.
     */
    protected static class DefaultIndividualTagComplianceAssessmentPartSerialisationProxy extends DefaultComplianceAssessmentPart.DefaultComplianceAssessmentPartSerialisationProxy
            implements Serializable
    {
        protected final Tag tag;
        private final List<ResponseHolder> responses;
        /**
         * The inherited proxy fields name, complianceState, resultDescription and thumbnail carry
         * the remaining values and are read in readResolve.
         */
        protected final ComplianceAssessmentIdentification capId;
        protected final Optional<? extends Iterable<? extends StorageNode>> affectedNodes;

        /**
         * Leaves everything but the tag null, with an empty response list, no thumbnail and no
         * affected nodes.
         */
        protected DefaultIndividualTagComplianceAssessmentPartSerialisationProxy(Tag tag)
        {
            this(tag, null, null, null, ImmutableList.<ResponseHolder> of(), null, Optional.<URL> absent(),
                    Optional.<Iterable<? extends StorageNode>> absent());
        }

        public DefaultIndividualTagComplianceAssessmentPartSerialisationProxy(Tag tag,
                                                                              String name,
                                                                              ComplianceState state,
                                                                              String desc,
                                                                              List<ResponseHolder> responses,
                                                                              ComplianceAssessmentIdentification capId,
                                                                              Optional<URL> thumbnail,
                                                                              Optional<? extends Iterable<? extends StorageNode>> affectedNodes)
        {
            super(name, state, desc, thumbnail);
            this.tag = tag;
            this.responses = responses;
            this.capId = capId;
            this.affectedNodes = affectedNodes;
        }

        public DefaultIndividualTagComplianceAssessmentPartSerialisationProxy(
                DefaultIndividualTagComplianceAssessmentPart part)
        {
            // Reads the part's fields directly, in the same order that writeReplace passes them.
            this(part.tag, part.getName(), part.getState(), part.getDetail(), part.responses, part.capId,
                    part.getThumbnail(), part.affectedNodes);
        }

        private Object readResolve() throws ObjectStreamException
        {
            // Deserialization hands back the object returned here, so readers get a real part and
            // never the proxy.
            return new DefaultIndividualTagComplianceAssessmentPart(tag, name, complianceState, resultDescription
                    , responses, capId, thumbnail, affectedNodes);
        }
    }

    @Override
    public Collection<TagComplianceAssessmentPart> find(Tag tag)
    {
        // A null argument throws NullPointerException, because equals is called on it. The result
        // is either a one-element set holding this part or an empty set.
        return tag.equals(this.tag) ? (Set<TagComplianceAssessmentPart>) ImmutableSet
                .<TagComplianceAssessmentPart> of(this) : ImmutableSet.<TagComplianceAssessmentPart> of();
    }

    @Override
    public Tag getTag()
    {
        return tag;
    }

    @Override
    public String getSummary()
    {
        // The summary comes from the tag's friendly name, not from the part's name.
        return Tags.toFriendlyName(tag);
    }

    @Override
    public MusicPolicyName getSource()
    {
        // Every part of this class reports the tag sync policy as its source.
        return TagSyncPolicyName.NAME;
    }

    @Override
    public Tag[] getTags()
    {
        // A new array on each call, so a caller writing into it leaves the part unchanged.
        return new Tag[] { tag };
    }

    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker)
    {
        // The broker is ignored; the stored list is returned whatever is passed.
        return responses;
    }

    @Override
    public ComplianceAssessmentIdentification getId()
    {
        return capId;
    }

    @Override
    public Optional<? extends Iterable<? extends StorageNode>> getAffectedStorageNodes()
    {
        return affectedNodes;
    }

    @Override
    public String toString()
    {
        // @formatter:off
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .add("tag", getTag())
            .addValue(getState())
            .add("in", getAffectedStorageNodes())
            .toString();
        // @formatter:on
    }

    @Override
    public Collection<? extends StorageNodeAssessmentPart> getLeafStorageNodeAssessmentParts()
    {
        if (affectedNodes.isPresent())
        {
            // Only a part affecting exactly one node counts as a leaf
            Set<? extends StorageNode> nodes = ImmutableSet.copyOf(affectedNodes.get());
            // Copying into a set removes nodes that are equal, so affected nodes [a, a] count as
            // one node and make this part a leaf.
            if (nodes.size() == 1)
            {
                return ImmutableList.<StorageNodeAssessmentPart>of(this);
            }
        }
        // Reached when affected nodes are absent, empty, or hold two or more distinct nodes.
        return ImmutableList.<StorageNodeAssessmentPart> of();
    }
}
