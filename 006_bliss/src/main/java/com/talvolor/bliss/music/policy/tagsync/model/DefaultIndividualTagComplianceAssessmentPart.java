/*
 * Represents a compliance-assessment result for a single storage tag, together with the responses
 * that can act on it and an identifier. The constructor overloads fill in defaults and all end in
 * the seven-argument constructor. The defaults are: no thumbnail, an empty response list, and an
 * id built from the name with its whitespace removed. Java serialization goes through a nested
 * proxy. writeReplace writes a proxy holding the current values, and the proxy's readResolve
 * rebuilds a part through that same constructor. find, getTag, getTags and getSummary all answer
 * from the one stored tag.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.music.conceptual.model.DefaultComplianceAssessmentPart;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;

public class DefaultIndividualTagComplianceAssessmentPart extends DefaultComplianceAssessmentPart implements
        IndividualTagComplianceAssessmentPart, Serializable {

    /**
     * The single tag this part assesses, shared by find, getTag, getTags and getSummary.
     */
    protected final Tag tag;
    /**
     * Returned unchanged by getResponses; the list is stored as passed, without a copy.
     */
    private final List<ResponseHolder> responses;
    /**
     * Value returned by getId; when a constructor is given no id, it is derived from the name by
     * createDefaultCapId.
     */
    private final ComplianceAssessmentIdentification capId;

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state, String description) {
        this(tag, name, state, description, Optional.<URL> absent());
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state,
            String description, Optional<URL> thumbnail) {
        this(tag, name, state, description, createDefaultCapId(name), thumbnail);
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state,
            String description, ComplianceAssessmentIdentification capId) {
        this(tag, name, state, description, ImmutableList.<ResponseHolder> of(), capId, Optional.<URL> absent());
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state,
            String description, ComplianceAssessmentIdentification capId, Optional<URL> thumbnail) {
        this(tag, name, state, description, ImmutableList.<ResponseHolder> of(), capId, thumbnail);
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state,
            String description, List<ResponseHolder> responses) {
        this(tag, name, state, description, responses, Optional.<URL> absent());
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state,
            String description, List<ResponseHolder> responses, Optional<URL> thumbnail) {
        this(tag, name, state, description, responses, createDefaultCapId(name), thumbnail);
    }

    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state,
            String description, List<ResponseHolder> responses, ComplianceAssessmentIdentification capId) {
        this(tag, name, state, description, responses, capId, Optional.<URL> absent());
    }

    /**
     * Every other overload delegates here; name, state, description and thumbnail go to the
     * superclass, and the rest is kept in this class's fields.
     */
    public DefaultIndividualTagComplianceAssessmentPart(Tag tag, String name, ComplianceState state,
            String description, List<ResponseHolder> responses, ComplianceAssessmentIdentification capId,
            Optional<URL> thumbnail) {
        super(name, state, description, thumbnail);
        this.tag = tag;
        this.responses = responses;
        this.capId = capId;
    }

    /**
     * CharMatcher.WHITESPACE removes every whitespace character, not only leading and trailing
     * ones, so the name "Missing Genre Tag" becomes "MissingGenreTag" before valueOf.
     */
    private static ComplianceAssessmentIdentification createDefaultCapId(String name) {
        return ComplianceAssessmentIdentification.valueOf(CharMatcher.WHITESPACE.removeFrom(name));
    }

    /**
     * Serialization hook: the stream receives the proxy instead of this object, filled from the
     * superclass getters (getDetail supplies the description) plus this class's tag, responses and
     * id.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new DefaultIndividualTagComplianceAssessmentPartSerialisationProxy(tag, getName(), getState(),
                getDetail(), responses, capId, getThumbnail());
    }

    /**
     * Carries the part's state through serialization; its readResolve turns it back into a
     * DefaultIndividualTagComplianceAssessmentPart.
     */
    protected static class DefaultIndividualTagComplianceAssessmentPartSerialisationProxy extends
            DefaultComplianceAssessmentPartSerialisationProxy implements Serializable {
        protected final Tag tag;
        private final List<ResponseHolder> responses;
        private final ComplianceAssessmentIdentification capId;

        @SuppressWarnings("unused")
        protected DefaultIndividualTagComplianceAssessmentPartSerialisationProxy(Tag tag) {
            this(tag, null, null, null, ImmutableList.<ResponseHolder> of(), null, Optional.<URL> absent());
        }

        public DefaultIndividualTagComplianceAssessmentPartSerialisationProxy(Tag tag, String name,
                ComplianceState state, String desc, List<ResponseHolder> responses,
                ComplianceAssessmentIdentification capId, Optional<URL> thumbnail) {
                    super(name, state, desc, thumbnail);
            this.tag = tag;
            this.responses = responses;
            this.capId = capId;
        }

        @SuppressWarnings("unused")
        private Object readResolve() throws ObjectStreamException {
            return new DefaultIndividualTagComplianceAssessmentPart(tag, name, complianceState, resultDescription,
                    responses, capId, thumbnail);
        }
    }

    @Override
    public Collection<TagComplianceAssessmentPart> find(Tag tag) {
        return tag.equals(this.tag) ? ImmutableSet.of((TagComplianceAssessmentPart) this) : ImmutableSet
                .<TagComplianceAssessmentPart> of();
    }

    @Override
    public Tag getTag() {
        return tag;
    }

    @Override
    public String getSummary() {
        return Tags.toFriendlyName(tag);
    }

    @Override
    public MusicPolicyName getSource() {
        return TagSyncPolicyName.NAME;
    }

    @Override
    public Tag[] getTags() {
        return new Tag[] { tag };
    }

    @Override
    public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
        return responses;
    }

    @Override
    public ComplianceAssessmentIdentification getId() {
        return capId;
    }
}
