/*
 * Variant of the nested builder that fills a different template, read from its own resource, while
 * reusing the inherited placeholder expansion in replace. Every fluent method is overridden only
 * to construct this subclass, so a chain started from evaluationOf keeps building this template.
 * The parent versions would return the nested builder, and its build would use the nested script
 * instead.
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

public class RegexMustMatchTrackCollectionTagValueRuleScriptBuilder extends RegexMustMatchTagValueNestedRuleScriptBuilder {
    /**
     * Hides the parent's field of the same name; the build override below reads this one, so the
     * parent's build would not pick it up.
     */
    static final String MUST_MATCH_CODE = loadScript("regexMustMatchTrackCollectionTagValue.rule");    
    private static final String loadScript(String scriptName) {
        try (InputStream in = RegexMustMatchTrackCollectionTagValueRuleScriptBuilder.class.getResourceAsStream(scriptName)) {
            return IOUtils.toString(in);
        }
        catch (IOException e) {
            throw new RuntimeException("Couldn't load script: " + scriptName);
        }
    }
    /**
     * Private, so instances come only from evaluationOf and the fluent methods of this class.
     */
    private RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(String capName, String reason, List<String> parentSubject, String subject,
            Tag tagToUpdate, String target, Iterable<FindAndReplace> findAndReplace, Optional<ClassLoader> classloader) {
        super(capName, reason, parentSubject, subject, tagToUpdate, target, findAndReplace, classloader);
    }
    /**
     * Hides the parent's static evaluationOf with the same parameters and returns this subtype; it
     * wraps the single parent in a one-element list.
     */
    public static RegexMustMatchTrackCollectionTagValueRuleScriptBuilder evaluationOf(String albumSubject, String subjectScript) {
        return evaluationOf(ImmutableList.of(albumSubject), subjectScript);
    }
    /**
     * Accepts a whole parent path, outermost first; as in the parent, name, reason, tag and target
     * start null and must be set before build.
     */
    public static RegexMustMatchTrackCollectionTagValueRuleScriptBuilder evaluationOf(List<String> albumSubject, String subjectScript) {
        return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(null, null,albumSubject, subjectScript, null, null, ImmutableList.<FindAndReplace>of(), Optional.<ClassLoader>absent());
    }    
    @Override
    public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder forComplianceAssessmentPart(String name) {
        return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(name, reason, parentSubject, subjectScript, tagToUpdate, target, findAndReplace, classloader);
    }    
    @Override
    public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder withReason(String reason) {
        return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, target, findAndReplace, classloader);
    }    
    @Override
    public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder otherwiseUpdate(Tag tag) {
        return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tag, target, findAndReplace, classloader);
    }    
    @Override
    public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder replacements(Iterable<FindAndReplace> findAndReplace) {
        return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, target, findAndReplace, classloader);
    }    
    @Override
    public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder targetDesc(String targetDesc) {
        return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, targetDesc, findAndReplace, classloader);
    }   
    @Override
    public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder loadResourcesWith(ClassLoader classloader) {
        return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, target, findAndReplace, Optional.of(classloader));
    }    
    @Override
    public PolicyCommand build() {
        // replace is inherited, so this template gets the same any(...)/forEach(...) expansion and
        // placeholder order as the nested builder.
        return new ParsedPolicyCommand(replace(MUST_MATCH_CODE), classloader.or(RegexMustMatchTrackCollectionTagValueRuleScriptBuilder.class.getClassLoader()));
    }    
    @Override
    public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder nestedAttribute(String elemAttrib) {
        // Same path extension as the parent, but keeps this subtype so the deeper level still uses
        // this template.
        final List<String> newPath = ImmutableList.<String>builder().addAll(parentSubject).add(subjectScript).build();
        return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, newPath, elemAttrib, tagToUpdate, target, findAndReplace, classloader);
    }
}
