/*
 * Wraps regex rule-script builders in a fluent writer. Each configuring call forwards to the
 * builder and wraps the builder's result in a fresh writer, and writeScript finally builds the
 * policy command. Album-level writers evaluate one named expression and drop any target
 * description. Calling elementSubject on either kind moves to the attribute writer, which sets a
 * nested attribute on the builder and forwards the target description. The two factories pick the
 * starting writer: album subjects start album-level, and track subjects start as attribute writers
 * over a track-collection builder.
 */
package com.talvolor.bliss.music.policy.tagsync.rulescript;

import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueNestedRuleScriptBuilder;
import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder;
import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTrackCollectionTagValueRuleScriptBuilder;
import com.talvolor.bliss.platform.storage.Tag;
import com.google.common.collect.ImmutableList;

/**
 * Callers must use each returned writer, since calls create new wrapper objects rather than
 * changing the current one.
 */
interface RuleScriptWriter {

    RuleScriptWriter replacements(Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> replacements);

    RuleScriptWriter otherwiseUpdate(Tag tag);

    RuleScriptWriter targetDesc(String targetDesc);

    RuleScriptWriter withReason(String reason);

    RuleScriptWriter forComplianceAssessmentPart(String capName);

    RuleScriptWriter elementSubject(String elementAttrib);

    PolicyCommand writeScript();

    RuleScriptWriter loadResourcesWith(ClassLoader classLoader);

    /**
     * Writer for nested-attribute subjects. Unlike its parent, it forwards targetDesc, and every
     * call keeps the result as this type so later calls still reach the nested builder.
     */
    class AlbumAttributeRuleScriptWriter extends AlbumLevelRuleScriptWriter<RegexMustMatchTagValueNestedRuleScriptBuilder> {

        public AlbumAttributeRuleScriptWriter(RegexMustMatchTagValueNestedRuleScriptBuilder scriptBuilder) {
            super(scriptBuilder);
        }

        @Override
        public RuleScriptWriter replacements(Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> replacements) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.replacements(replacements));
        }

        @Override
        public RuleScriptWriter otherwiseUpdate(Tag tag) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.otherwiseUpdate(tag));
        }

        @Override
        public RuleScriptWriter loadResourcesWith(ClassLoader classLoader) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.loadResourcesWith(classLoader));
        }

        @Override
        public RuleScriptWriter forComplianceAssessmentPart(String capName) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.forComplianceAssessmentPart(capName));
        }

        @Override
        public RuleScriptWriter withReason(String reason) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.withReason(reason));
        }

        @Override
        public RuleScriptWriter targetDesc(String targetDesc) {
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.targetDesc(targetDesc));
        }

        @Override
        public RuleScriptWriter elementSubject(String elementAttrib) {
            // Calling elementSubject again replaces the nested attribute through the builder, so
            // the last attribute given is the one passed on.
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.nestedAttribute(elementAttrib));
        }
    }

    /**
     * Base writer over any regex must-match builder. Its calls rewrap results in the raw base
     * type, so only elementSubject leads to an attribute writer.
     */
    class AlbumLevelRuleScriptWriter<T extends RegexMustMatchTagValueRuleScriptBuilder> implements RuleScriptWriter {

        protected final T scriptBuilder;

        public AlbumLevelRuleScriptWriter(T scriptBuilder) {
            this.scriptBuilder = scriptBuilder;
        }

        @Override
        public RuleScriptWriter elementSubject(String elementAttrib) {
            // After this call the chain continues as an attribute writer, so a later targetDesc is
            // honored rather than ignored.
            return new AlbumAttributeRuleScriptWriter(scriptBuilder.nestedAttribute(elementAttrib));
        }

        @Override
        public RuleScriptWriter forComplianceAssessmentPart(String capName) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.forComplianceAssessmentPart(capName));
        }

        @Override
        public RuleScriptWriter withReason(String reason) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.withReason(reason));
        }

        @Override
        public RuleScriptWriter otherwiseUpdate(Tag tag) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.otherwiseUpdate(tag));
        }

        @Override
        public RuleScriptWriter loadResourcesWith(ClassLoader classLoader) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.loadResourcesWith(classLoader));
        }

        @Override
        public PolicyCommand writeScript() {
            // Ends the chain; the builder turns everything configured so far into the policy
            // command.
            return scriptBuilder.build();
        }

        @Override
        public RuleScriptWriter targetDesc(String targetDesc) {
            // At album level the target description is dropped, so the builder never receives it.
            return this;
        }

        @Override
        public RuleScriptWriter replacements(Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> replacements) {
            return new AlbumLevelRuleScriptWriter(scriptBuilder.replacements(replacements));
        }

    }

    public class RuleScriptWriters {

        public static RuleScriptWriter albumSubject(String name) {
            // Album subjects evaluate a single named expression on the album, such as "name" or
            // "year".
            return new AlbumLevelRuleScriptWriter(RegexMustMatchTagValueRuleScriptBuilder.evaluationOf(name));
        }

        public static RuleScriptWriter trackSubject(String name) {
            // Track subjects pass an empty list as the first argument and the expression name as
            // the second, and start as attribute writers so targetDesc reaches the builder.
            return new AlbumAttributeRuleScriptWriter(RegexMustMatchTrackCollectionTagValueRuleScriptBuilder.evaluationOf(ImmutableList.<String>of(), name));
        }

    }

}
