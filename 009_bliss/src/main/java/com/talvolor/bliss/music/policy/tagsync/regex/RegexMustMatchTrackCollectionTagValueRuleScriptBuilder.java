/*
 * Builds a policy command from a bundled rule template whose subject sits inside one or more
 * parent collections, such as an album's tracks and then a field of each track. Each configuration
 * method returns a new builder that carries every other field forward unchanged. build fills the
 * template through replace, which wraps the condition and the fix in one layer per parent, then
 * applies the parent class's substitutions and finally the album subject and target text. A parent
 * list and a target must both be set before build, or replace throws IllegalArgumentException.
 */
package com.talvolor.bliss.music.policy.tagsync.regex;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.policy.parsed.ParsedPolicyCommand;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class RegexMustMatchTrackCollectionTagValueRuleScriptBuilder extends RegexMustMatchTagValueRuleScriptBuilder {
  /**
   * Loaded once, at class initialisation, from a resource beside this class; a read failure is
   * rethrown as a RuntimeException, so the class fails to initialise.
   */
  static final String MUST_MATCH_CODE = loadScript("regexMustMatchTrackCollectionTagValue.rule");
  /**
   * Path of enclosing subject scripts, outermost first; element 0 is the album-level subject that
   * replaces $albumSubject.
   */
  private final List<String> parentSubject;
  private final String target;
  
  private static final String loadScript(String scriptName) {
    try (InputStream in = RegexMustMatchTrackCollectionTagValueRuleScriptBuilder.class.getResourceAsStream(scriptName)) {
      return IOUtils.toString(in);
    } catch (IOException e) {
      throw new RuntimeException("Couldn't load script: " + scriptName);
    }
  }
  
  private RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(String capName, String reason, List<String> parentSubject,
                                                                 String subject, Tag tagToUpdate, String target, 
                                                                 Iterable<FindAndReplace> replacements, Optional<ClassLoader> classloader) {
    super(capName, reason, subject, tagToUpdate, replacements, classloader);
    this.parentSubject = parentSubject;
    this.target = target;
  }
  
  /**
   * Starting point: a single parent holding the album-level subject, with no name, reason, tag,
   * target, replacements or class loader. targetDesc must still be called before build.
   */
  public static RegexMustMatchTrackCollectionTagValueRuleScriptBuilder evaluationOf(String albumSubject, String subjectScript) {    
    return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(null, null, ImmutableList.of(albumSubject), subjectScript, null, null, ImmutableList.<FindAndReplace> of(), Optional.<ClassLoader> absent());
  }
  
  public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder forComplianceAssessmentPart(String name) {
    return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(name, reason, parentSubject, subjectScript, tagToUpdate, target, 
                                                                      findAndReplace, classloader);
  }
  
  public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder withReason(String reason) {
    return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, target, 
                                                                      findAndReplace, classloader);
  }
  
  public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder otherwiseUpdate(Tag tag) {
    return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tag, target, 
                                                                      findAndReplace, classloader);
  }
  
  public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder replacements(Iterable<FindAndReplace> replacements) {
    return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, target, 
                                                                      replacements, classloader);
  }
  
  public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder targetDesc(String targetDesc) {
    return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, tagToUpdate, targetDesc, findAndReplace, classloader);
  }
  
  @Override
  public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder loadResourcesWith(ClassLoader classloader) {
    return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, parentSubject, subjectScript, 
                                                                      tagToUpdate, target, findAndReplace, Optional.of(classloader));
  }

  @Override
  public PolicyCommand build(HttpClientConfiguration httpConfig) {
    // Falls back to this class's own loader when no class loader was supplied.
    return new ParsedPolicyCommand(replace(MUST_MATCH_CODE), httpConfig, classloader.or(RegexMustMatchTrackCollectionTagValueRuleScriptBuilder.class.getClassLoader()));
  }
  
  @Override
  protected String replace(String mustMatchCode) {
    if (parentSubject == null)
      throw new IllegalArgumentException("albumSubject cannot be null");
    if (target == null)
      throw new IllegalArgumentException("target cannot be null");
    // Both nested expressions are inserted before super.replace runs, so the placeholders they
    // contain are already present when it runs.
    String recurseParentsMatch = recurseParentsForMatch(parentSubject);
    // $albumSubjectCondition and $albumSubjectFix must be replaced before $albumSubject, because
    // replacing the shorter token first would also change their prefixes.
    mustMatchCode = StringUtils.replace(mustMatchCode, "$albumSubjectCondition", recurseParentsMatch);
    String recurseParentsChange = recurseParentsForChange(parentSubject);
    mustMatchCode = StringUtils.replace(mustMatchCode, "$albumSubjectFix", recurseParentsChange);
    mustMatchCode = super.replace(mustMatchCode);
    mustMatchCode = StringUtils.replace(super.replace(mustMatchCode), "$albumSubject", parentSubject.get(0));
    // $target also appears in every forEach wrapper built by recurseParentsForChange, so each of
    // them receives the target text here.
    mustMatchCode = StringUtils.replace(mustMatchCode, "$target", target);
    return mustMatchCode;
  }
  
  /**
   * Wraps $condition in one any(...) per parent, outermost first: parents [a, b] give any(a,
   * any(b, $condition)), and an empty list gives $condition alone.
   */
  private String recurseParentsForMatch(List<String> parents) {
    if (parents.isEmpty())
      return "$condition";
    else {
      List<String> tail = ImmutableList.<String> builder().addAll(parents.subList(1, parents.size())).build();
      return "any(" + parents.get(0) + ", " + recurseParentsForMatch(tail) + ")";
    }
  }
  
  /**
   * Same recursion for the fix: [a, b] gives forEach("Set $tagToUpdate to $target", a,
   * forEach("Set $tagToUpdate to $target", b, Set $tagToUpdate to $replace)).
   */
  private String recurseParentsForChange(List<String> parents) {
    if (parents.isEmpty())
      return "Set $tagToUpdate to $replace";
    else {
      List<String> tail = ImmutableList.<String> builder().addAll(parents.subList(1, parents.size())).build();
      return "forEach(\"Set $tagToUpdate to $target\", " + parents.get(0) + ", " + recurseParentsForChange(tail) + ")";
    }
  }
  
  /**
   * Descends one level: the current subject is appended to the parent path and elemAttrib becomes
   * the new subject, so evaluationOf("tracks", "x").nestedAttribute("_.name") has parents [tracks,
   * x] and subject _.name.
   */
  public RegexMustMatchTrackCollectionTagValueRuleScriptBuilder nestedAttribute(String elemAttrib) {
    List<String> newPath = ImmutableList.<String> builder().addAll(parentSubject).add(subjectScript).build();
    return new RegexMustMatchTrackCollectionTagValueRuleScriptBuilder(capName, reason, newPath, elemAttrib, tagToUpdate, target, 
                                                                      findAndReplace, classloader);
  }
}
