/*
 * Builds a policy command that checks a subject against a list of find patterns and, when none
 * match, rewrites a tag through a chain of substitutions. The builder is immutable: each fluent
 * method returns a copy with one field changed. build() fills placeholders in a template that is
 * read once at class initialization. replace is the shared placeholder filler that the nested
 * subclasses call after inserting their own wrappers, and nestedAttribute hands over to the nested
 * builder.
 */
package com.talvolor.bliss.music.policy.tagsync.regex;

import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.policy.parsed.ParsedPolicyCommand;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class RegexMustMatchTagValueRuleScriptBuilder  {
    private static final String MUST_MATCH_CODE = loadScript("regexMustMatchTagValue.rule");
    private static final String loadScript(String scriptName) {
        try (InputStream in = RegexMustMatchTagValueRuleScriptBuilder.class.getResourceAsStream(scriptName)) {
            return IOUtils.toString(in);
        }
        catch (IOException e) {
            throw new RuntimeException("Couldn't load script: " + scriptName);
        }
    }
    /**
     * Name substituted for $capName and used as the first part of $respDescr; replace requires it.
     */
    protected final String capName;
    protected final String reason;
    protected final String subjectScript;
    protected final Tag tagToUpdate;    
    /**
     * Ordered find/replace pairs; the order matters for both the or-joined condition and the
     * chained substitutions.
     */
    protected final Iterable<FindAndReplace> findAndReplace;
    /**
     * Absent unless loadResourcesWith is called, in which case build uses the loader of the
     * runtime class.
     */
    protected final Optional<ClassLoader> classloader;
    
    protected RegexMustMatchTagValueRuleScriptBuilder(String capName, String reason, String subject,
                                Tag tagToUpdate, Iterable<FindAndReplace> findAndReplace, Optional<ClassLoader> classloader) {
        this.capName=capName;
         this.reason=reason;
         this.subjectScript=subject;
         this.tagToUpdate=tagToUpdate;
         this.findAndReplace=findAndReplace;
         this.classloader=classloader;
    }
    /**
     * Sets only the subject; name, reason and tag start null and the replacement list starts
     * empty.
     */
    public static RegexMustMatchTagValueRuleScriptBuilder evaluationOf(String subjectScript) {
        return new RegexMustMatchTagValueRuleScriptBuilder(null, null,subjectScript, null, ImmutableList.<FindAndReplace>of(), Optional.<ClassLoader>absent());
    }
    public RegexMustMatchTagValueRuleScriptBuilder withReason(String reason) {
        return new RegexMustMatchTagValueRuleScriptBuilder(capName, reason, subjectScript, tagToUpdate, findAndReplace, classloader);
    }
    public RegexMustMatchTagValueRuleScriptBuilder forComplianceAssessmentPart(String name) {
        return new RegexMustMatchTagValueRuleScriptBuilder(name, reason, subjectScript, tagToUpdate, findAndReplace, classloader);        
    }    
    public RegexMustMatchTagValueRuleScriptBuilder mustMatch(String regex) {
        return new RegexMustMatchTagValueRuleScriptBuilder(capName, reason, subjectScript, tagToUpdate, findAndReplace, classloader);
    }    
    public RegexMustMatchTagValueRuleScriptBuilder otherwiseUpdate(Tag tag) {
        return new RegexMustMatchTagValueRuleScriptBuilder(capName, reason, subjectScript, tag, findAndReplace, classloader);
    }
    public RegexMustMatchTagValueRuleScriptBuilder loadResourcesWith(ClassLoader classloader) {
        return new RegexMustMatchTagValueRuleScriptBuilder(capName, reason, subjectScript, tagToUpdate, findAndReplace, Optional.of(classloader));
    }
    public RegexMustMatchTagValueRuleScriptBuilder replacements(Iterable<FindAndReplace> findAndReplace) {
        return new RegexMustMatchTagValueRuleScriptBuilder(capName, reason, subjectScript, tagToUpdate, findAndReplace, classloader);
    }
    /**
     * Switches to the nested builder with the current subject as its single parent and elemAttrib
     * as the new subject, carrying over reason, tag and replacements; the name and class loader
     * are not copied, so they have to be set again on the result.
     */
    public RegexMustMatchTagValueNestedRuleScriptBuilder nestedAttribute(String elemAttrib) {
        return RegexMustMatchTagValueNestedRuleScriptBuilder.evaluationOf(subjectScript, elemAttrib)
            .withReason(reason).otherwiseUpdate(tagToUpdate).replacements(findAndReplace);
    }
    /**
     * Immutable find pattern with an optional replacement; replaceWith returns a new instance
     * rather than changing this one.
     */
    public static class FindAndReplace {
        public final String find;
        public final Optional<String> replace;
        private FindAndReplace(String find, Optional<String> replace) {
            this.find=find;
            this.replace=replace;
        }
        public static FindAndReplace find(String find) {
            return new FindAndReplace(find, Optional.<String>absent());
        }
        public FindAndReplace replaceWith(String replace) {
            return new FindAndReplace(find, Optional.of(replace));
        }
        @Override
        public String toString() {
            return "Find: "+find + (replace.isPresent() ? (" Replace with: "+replace.get()):"");
        }
    }
    public PolicyCommand build() {
        String ruleScript = replace(MUST_MATCH_CODE);
        return new ParsedPolicyCommand(ruleScript, classloader.or(getClass().getClassLoader()));
    }
    /**
     * Checks the three required fields, then fills each placeholder in turn; any of them left
     * unset by the fluent calls makes this throw IllegalArgumentException.
     */
    protected String replace(String mustMatchCode) {
        if (capName==null) throw new IllegalArgumentException("compliance assessment part name cannot be null");
        if (reason==null) throw new IllegalArgumentException("reason cannot be null");
        if (tagToUpdate==null) throw new IllegalArgumentException("tagToUpdate cannot be null");
        String thisCode = mustMatchCode;
        thisCode = StringUtils.replace(thisCode, "$capName", capName);
        thisCode = StringUtils.replace(thisCode, "$reason", reason);
        // Example: subject S with finds x and y yields S/f/"x"/ or S/f/"y"/; with no entries the
        // condition becomes an empty string.
        thisCode = StringUtils.replace(thisCode, "$condition", Joiner.on(" or ").join(Iterables.transform(findAndReplace, new Function<FindAndReplace, String>() { @Override public String apply(FindAndReplace item) {
                return subjectScript+"/f/\""+item.find+"\"/";
            }})));
        thisCode = StringUtils.replace(thisCode, "$tagToUpdate", tagToUpdate.name());
        String findAndReplaceCode = "";
        // Each substitution wraps the previous result, so finds x->1 then y->2 yield
        // (S/s/"x"/"1"/)/s/"y"/"2"/. Every entry needs replaceWith, since get() on an absent
        // Optional throws IllegalStateException.
        for (FindAndReplace findAndReplaceInstance : findAndReplace) {
            String script = findAndReplaceCode.isEmpty() ? (subjectScript+"/s/\""+findAndReplaceInstance.find + "\"/\"" + findAndReplaceInstance.replace.get()+"\"/") :
                ("("+findAndReplaceCode+")/s/\""+findAndReplaceInstance.find + "\"/\"" + findAndReplaceInstance.replace.get()+"\"/");
            findAndReplaceCode = script;
        }
        thisCode = StringUtils.replace(thisCode, "$replace", findAndReplaceCode);
        // For name N and a tag whose name() is T, this gives N-T.
        thisCode = StringUtils.replace(thisCode, "$respDescr", capName+"-"+tagToUpdate.name());
        return thisCode;
    }
}
