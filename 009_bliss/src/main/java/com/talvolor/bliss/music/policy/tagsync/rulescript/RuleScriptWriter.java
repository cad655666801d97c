/*
 * Wraps a regex tag-value rule script builder in a fluent writer that ends in a PolicyCommand. A
 * chain starts at RuleScriptWriters.albumSubject at album level, and elementSubject switches to a
 * writer over a nested-attribute builder, after which calls keep the attribute-level type. Each
 * fluent call passes its argument to the matching builder method and wraps the returned builder in
 * a new writer, so callers continue from the returned writer. writeScript ends the chain by
 * building with the given HTTP settings.
 */
package com.talvolor.bliss.music.policy.tagsync.rulescript;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder;
import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTrackCollectionTagValueRuleScriptBuilder;
import com.talvolor.bliss.platform.storage.Tag;

interface RuleScriptWriter {

    RuleScriptWriter replacements(Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> replacements);

    RuleScriptWriter otherwiseUpdate(Tag tag);

    RuleScriptWriter targetDesc(String targetDesc);

    RuleScriptWriter withReason(String reason);

    RuleScriptWriter forComplianceAssessmentPart(String capName);

    RuleScriptWriter elementSubject(String elementAttrib);

    PolicyCommand writeScript(final HttpClientConfiguration httpConfig);

    RuleScriptWriter loadResourcesWith(ClassLoader classLoader);

    /**
     * The type parameter lets the attribute-level subclass keep its narrower builder type in the
     * shared field.
     */
    static class AlbumLevelRuleScriptWriter<T extends RegexMustMatchTagValueRuleScriptBuilder> implements
            RuleScriptWriter {

        protected final T scriptBuilder;

        public AlbumLevelRuleScriptWriter(T scriptBuilder) {
            this.scriptBuilder = scriptBuilder;
        }

        /**
         * The result of nestedAttribute feeds an attribute-level writer, so the chain continues in
         * AlbumAttributeRuleScriptWriter from here on.
         */
        public RuleScriptWriter elementSubject(String elementAttrib) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.nestedAttribute(elementAttrib));
        }

        public RuleScriptWriter forComplianceAssessmentPart(String capName) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.forComplianceAssessmentPart(capName));
        }

        public RuleScriptWriter withReason(String reason) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.withReason(reason));
        }

        public RuleScriptWriter otherwiseUpdate(Tag tag) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.otherwiseUpdate(tag));
        }

        public RuleScriptWriter loadResourcesWith(ClassLoader classLoader) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.loadResourcesWith(classLoader));
        }

        /**
         * Both writers use this; the attribute-level subclass inherits it unchanged.
         */
        public PolicyCommand writeScript(final HttpClientConfiguration httpConfig) {
            return scriptBuilder.build(httpConfig);
        }

        /**
         * At album level the target description is ignored and the same writer is returned, so
         * calling this before elementSubject has no effect. Only the attribute-level writer passes
         * the value to its builder.
         */
        public RuleScriptWriter targetDesc(String targetDesc) {
            // do nothing
            return this;
        }

        public RuleScriptWriter replacements(final Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> replacements) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.replacements(replacements));
        }
    }

    /**
     * Each override rewraps its result in this class rather than the album-level one, so later
     * calls stay at attribute level. Only writeScript is inherited.
     */
    static class AlbumAttributeRuleScriptWriter
            extends AlbumLevelRuleScriptWriter<RegexMustMatchTrackCollectionTagValueRuleScriptBuilder> {

        public AlbumAttributeRuleScriptWriter(RegexMustMatchTrackCollectionTagValueRuleScriptBuilder scriptBuilder) {
            super(scriptBuilder);
        }

        public RuleScriptWriter replacements(Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> replacements) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.replacements(replacements));
        }

        public RuleScriptWriter otherwiseUpdate(Tag tag) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.otherwiseUpdate(tag));
        }

        public RuleScriptWriter loadResourcesWith(ClassLoader classLoader) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.loadResourcesWith(classLoader));
        }

        public RuleScriptWriter forComplianceAssessmentPart(String capName) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.forComplianceAssessmentPart(capName));
        }

        public RuleScriptWriter withReason(String reason) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.withReason(reason));
        }

        public RuleScriptWriter targetDesc(String targetDesc) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.targetDesc(targetDesc));
        }

        public RuleScriptWriter elementSubject(String elementAttrib) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.nestedAttribute(elementAttrib));
        }
    }

    static class RuleScriptWriters {

        /**
         * Entry point that builds an album-level writer over the builder returned by evaluationOf
         * for the given subject.
         */
        public static RuleScriptWriter albumSubject(String subject) {
            return new AlbumLevelRuleScriptWriter(RegexMustMatchTagValueRuleScriptBuilder.evaluationOf(subject));
        }
    }
}
