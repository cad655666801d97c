/*
 * Runs a tag-compliance policy by writing a regex rule script on the fly. execute picks a subject
 * writer for the tag, either from a static table or from a generic album-property fallback. It
 * then adds a reason, the compliance part name, the subclass's find/replace pairs, the tag to
 * update, a target description and a class loader, and builds and runs the resulting command.
 * asFunction applies the same pairs straight to a string value without building a script.
 */
package com.talvolor.bliss.music.policy.tagsync.rulescript;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.talvolor.bliss.policy.parsed.RegexExpressions;
import com.talvolor.bliss.policy.parsed.SubstituteRegexParser;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class RuleScriptWriterPolicyCommand implements TextualPolicyCommand {

    private final Tag tag;
    /**
     * Compliance assessment part name passed to forComplianceAssessmentPart on each execute.
     */
    private final String capName;

    public RuleScriptWriterPolicyCommand(Tag tag, String capName) {
        this.tag = tag;
        this.capName = capName;
    }
    

    /**
     * Built once and shared by every instance: tag to preconfigured subject writer. Entries that
     * add elementSubject start out as attribute writers and so keep the target description, while
     * bare album subjects drop it.
     */
    private static final Map<Tag, RuleScriptWriter> tagToSubject = new ImmutableMap.Builder<Tag, RuleScriptWriter>()
            .put(CommonTags.ALBUM_NAME, RuleScriptWriter.RuleScriptWriters.albumSubject("name"))
            .put(CommonTags.ALBUM_ARTIST, RuleScriptWriter.RuleScriptWriters.albumSubject("artists.iterator.next.name"))
            .put(CommonTags.TRACK_NAME, RuleScriptWriter.RuleScriptWriters.trackSubject("name.get"))
            .put(CommonTags.ARTIST, RuleScriptWriter.RuleScriptWriters.trackSubject("trackArtist").elementSubject("_.name"))
            .put(CommonTags.YEAR, RuleScriptWriter.RuleScriptWriters.albumSubject("year").elementSubject("_"))
            .put(CommonTags.COMMENT, RuleScriptWriter.RuleScriptWriters.trackSubject("properties(\"comment\")").elementSubject("_"))
            .put(CommonTags.GENRE, RuleScriptWriter.RuleScriptWriters.albumSubject("genre").elementSubject("_"))
            .put(CommonTags.TRACK_NUMBER, RuleScriptWriter.RuleScriptWriters.trackSubject("_.rawTrackNumber.get"))
            .put(CommonTags.DISC_NUMBER, RuleScriptWriter.RuleScriptWriters.albumSubject("discNumber.get"))
            .put(CommonTags.COMPOSER, RuleScriptWriter.RuleScriptWriters.trackSubject("properties(\"composer\")"))
            .put(CommonTags.RECORD_LABEL, RuleScriptWriter.RuleScriptWriters.trackSubject("properties(\"record_label\")"))
            .put(CommonTags.COMPILATION, RuleScriptWriter.RuleScriptWriters.trackSubject("properties(\"compilation\")"))
        .build();

    public ComplianceExecution execute(Album album, Platform platform, ActivityLog activityLog) {
        RuleScriptWriter subject = tagToSubject.get(tag);
        // Any tag not in the table falls back to an album property named after the tag. For a tag
        // named "mood" the subject becomes
        // albumSubject("properties(\"mood\")").elementSubject("_").
        if (subject == null) {
            String tagName = tag.name();
            subject = RuleScriptWriter.RuleScriptWriters
                .albumSubject("properties(\"" + tagName + "\")").elementSubject("_");
        }

        final PolicyCommand script = parsePolicyCommand(subject);
        return script.execute(album, platform, activityLog);
    }

    private PolicyCommand parsePolicyCommand(RuleScriptWriter subject) {
        // The reason reads "<friendly tag name> wasn't <friendly name>". getFriendlyName and
        // findAndReplace are called on each execute, so subclasses must return consistent values
        // every time.
        PolicyCommand script = subject
                .withReason(Tags.toFriendlyName(tag) + " wasn't " + getFriendlyName())
                .forComplianceAssessmentPart(capName)
                    .replacements(findAndReplace())
                    .otherwiseUpdate(tag).targetDesc(getFriendlyName())
                .loadResourcesWith(getClassLoader())
                .writeScript();
        return script;
    }

    /**
     * Default loader is that of the concrete subclass; subclasses can override it to supply their
     * own.
     */
    protected ClassLoader getClassLoader() {
        return this.getClass().getClassLoader();
    }

    protected abstract String getFriendlyName();

    protected abstract Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> findAndReplace();

    /**
     * Applies every pair to the input value in order, feeding each result into the next step. For
     * each pair, every replacement in the pair's replace set is parsed as a substitution
     * expression and evaluated with the find pattern, compiled again on each step.
     */
    @Override
    public Function<FunctionExecutionContext<String>, Collection<String>> asFunction() {
        return new Function<FunctionExecutionContext<String>, Collection<String>>() {

            @Override
            public Collection<String> apply(FunctionExecutionContext<String> input) {
                String eval = input.initialValue;

                Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> findAndReplace = findAndReplace();
                for (RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace pair : findAndReplace) {
                    // A pair may carry several replacements, and all of them are applied in turn
                    // in the set's iteration order.
                    Set<String> replacements = pair.replace.asSet();
                    for (String replacement: replacements) {
                        SubstituteRegexParser substituteRegexParser = new SubstituteRegexParser();
                        RegexExpressions.SubstituteRegex expression = substituteRegexParser.parseToExpression(replacement);
                        eval = expression.eval(Pattern.compile(pair.find), eval);
                    }
                }
                // A null final value yields an empty list rather than a list holding null.
                return eval != null ? ImmutableList.of(eval) : ImmutableList.<String>of();
            }
        };
    }
}
