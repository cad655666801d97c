/*
 * Builds a policy command from a rule-script template in which a regex check on a subject sits
 * inside one or more enclosing parent subjects. Each fluent method returns a new immutable
 * builder. build() first expands the parent placeholders into nested any(...) and forEach(...)
 * wrappers, then lets the base class fill the shared placeholders those wrappers contain, and
 * finally fills $target. nestedAttribute pushes the current subject onto the parent path so deeper
 * levels can be chained.
 */
package com.talvolor.bliss.music.policy.tagsync.regex;

import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.policy.parsed.ParsedPolicyCommand;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class RegexMustMatchTagValueNestedRuleScriptBuilder extends RegexMustMatchTagValueRuleScriptBuilder {
    /**
     * Package-visible and loaded at class initialization; the track-collection subclass declares
     * its own field of the same name, which hides this one, so each build() picks the template of
     * its own class.
     */
    static final String MUST_MATCH_CODE = loadScript("regexMustMatchNestedTagValue.rule");
    private static final String loadScript(String scriptName) {
        try (InputStream in = RegexMustMatchTagValueNestedRuleScriptBuilder.class.getResourceAsStream(scriptName)) {
            return IOUtils.toString(in);
        }
        catch (IOException e) {
            throw new RuntimeException("Couldn't load script: " + scriptName);
        }
    }
    /**
     * Enclosing subject scripts, outermost first; each entry becomes one any(...) level and one
     * forEach(...) level.
     */
    protected final List<String> parentSubject;
    /**
     * Text put in place of $target; evaluationOf leaves it null, so targetDesc must be called
     * before build or replace throws.
     */
    protected final String target;
    protected RegexMustMatchTagValueNestedRuleScriptBuilder(String capName, String reason, List<String> parentSubject, String subject,
            Tag tagToUpdate, String target, Iterable<FindAndReplace> findAndReplace, Optional<ClassLoader> classloader) {
        super(capName, reason, subject, tagToUpdate, findAndReplace, classloader);
        this.parentSubject = parentSubject;
        this.target = target;        
    }
    /**
     * Starts with a single parent level and no replacements; name, reason, tag and target are all
     * null here and must be set through the fluent methods before build.
     */
    public static RegexMustMatchTagValueNestedRuleScriptBuilder evaluationOf(String albumSubject, String subjectScript) {
        return new RegexMustMatchTagValueNestedRuleScriptBuilder(null, null, ImmutableList.of(albumSubject),subjectScript, null, null, ImmutableList.<FindAndReplace>of(), Optional.<ClassLoader>absent());
    }
    /**
     * Each fluent override copies every field into a new instance with one value changed, so
     * returned builders can be reused and branched without affecting each other.
     */
    @Override
    public RegexMustMatchTagValueNestedRuleScriptBuilder forComplianceAssessmentPart(String name) {
        return new RegexMustMatchTagValueNestedRuleScriptBuilder(name, reason, parentSubject, subjectScript, tagToUpdate, target, findAndReplace, classloader);
    }
    @Override
    public RegexMustMatchTagValueNestedRuleScriptBuilder withReason(String reason) {
        return new RegexMustMatchTagValueNestedRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, target, findAndReplace, classloader);
    }
    @Override
    public RegexMustMatchTagValueNestedRuleScriptBuilder otherwiseUpdate(Tag tag) {
        return new RegexMustMatchTagValueNestedRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tag, target, findAndReplace, classloader);
    }
    @Override
    public RegexMustMatchTagValueNestedRuleScriptBuilder replacements(Iterable<FindAndReplace> findAndReplace) {
        return new RegexMustMatchTagValueNestedRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, target, findAndReplace, classloader);
    }
    public RegexMustMatchTagValueNestedRuleScriptBuilder targetDesc(String targetDesc) {
        return new RegexMustMatchTagValueNestedRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, targetDesc, findAndReplace, classloader);
    }
    @Override
    public RegexMustMatchTagValueNestedRuleScriptBuilder loadResourcesWith(ClassLoader classloader) {
        return new RegexMustMatchTagValueNestedRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, target, findAndReplace, Optional.of(classloader));
    }
    @Override
    public PolicyCommand build() {
        return new ParsedPolicyCommand(replace(MUST_MATCH_CODE), classloader.or(RegexMustMatchTagValueNestedRuleScriptBuilder.class.getClassLoader()));
    }
    @Override
    protected String replace(String mustMatchCode) {
        if (parentSubject==null) throw new IllegalArgumentException("trackSubject cannot be null");
        if (target==null) throw new IllegalArgumentException("target cannot be null");
        // The parent wrappers go in first because their text carries $condition, $tagToUpdate,
        // $replace and $respDescr, which super.replace fills only if they are already present.
        final String recurseParentsMatch = recurseParentsForMatch(parentSubject);
        mustMatchCode = StringUtils.replace(mustMatchCode, "$trackSubjectCondition", recurseParentsMatch);
        final String recurseParentsChange = recurseParentsForChangeOpt(parentSubject);
        mustMatchCode = StringUtils.replace(mustMatchCode, "$trackSubjectFix", recurseParentsChange);
        mustMatchCode = super.replace(mustMatchCode);
        // Done after super.replace because the forEach wrappers inserted above contain $target,
        // and the base replace does not handle that placeholder.
        mustMatchCode = StringUtils.replace(mustMatchCode, "$target", target);
        return mustMatchCode;
    }    
    // Wraps the condition in one any(...) per parent level, outermost parent first
    private String recurseParentsForMatch(List<String> parents) {
        // Example: parents [A, B] give any(A, any(B, $condition)); an empty list returns the bare
        // $condition for the base class to fill.
        if (parents.isEmpty()) return "$condition";
        final ImmutableList<String> tail = ImmutableList.<String>builder().addAll(parents.subList(1, parents.size())).build();
        return "any("+parents.get(0)+", " +recurseParentsForMatch(tail)+")";
    }
    /**
     * With no parents the plain Set statement carries its own as "$respDescr" suffix; otherwise
     * each forEach wrapper appends that suffix and the innermost Set has none.
     */
    private String recurseParentsForChangeOpt(List<String> parents) {
        if (parents.isEmpty()) {
            return "Set $tagToUpdate to $replace as \"$respDescr\"";
        }
        return recurseParentsForChange(parents);
    }
    // Wraps the update in one forEach(...) per parent level, outermost parent first
    private String recurseParentsForChange(List<String> parents) {
        if (parents.isEmpty()) return "Set $tagToUpdate to $replace";
        final ImmutableList<String> tail = ImmutableList.<String>builder().addAll(parents.subList(1, parents.size())).build();
        // Example: parents [A] give forEach("Set $tagToUpdate to $target", A, Set $tagToUpdate to
        // $replace as "$respDescr").
        return "forEach(\"Set $tagToUpdate to $target\", "+parents.get(0)+", " +recurseParentsForChange(tail)+" as \"$respDescr\")";
    }
    @Override
    public RegexMustMatchTagValueNestedRuleScriptBuilder nestedAttribute(String elemAttrib) {
        // Moves the current subject to the end of the parent path and makes elemAttrib the new
        // subject: path [A] with subject B becomes path [A, B] with subject elemAttrib.
        final List<String> newPath = ImmutableList.<String>builder().addAll(parentSubject).add(subjectScript).build();
        return new RegexMustMatchTagValueNestedRuleScriptBuilder(capName, reason, newPath, elemAttrib, tagToUpdate, target, findAndReplace, classloader);
    }
}
