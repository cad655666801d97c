/*
 * Checks an album against a tag rule by generating a script for that tag and running it. execute
 * looks the tag up in a fixed table of subject-script writers. It then configures the writer with
 * a reason, a compliance name, subclass-supplied replacements, the tag to update, a target
 * description and a class loader, and writes and executes the resulting command. A tag with no
 * entry in the table yields an unknown compliance result carrying an error, and no script runs.
 * Subclasses supply the readable description and the replacement pairs.
 */
package com.talvolor.bliss.music.policy.tagsync.rulescript;

import static com.talvolor.bliss.music.policy.tagsync.rulescript.RuleScriptWriter.RuleScriptWriters.albumSubject;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceError;
import com.talvolor.bliss.music.conceptual.model.ComplianceExecution;
import com.talvolor.bliss.music.conceptual.model.ComplianceFactory;
import com.talvolor.bliss.music.conceptual.model.ImmutableComplianceError;
import com.talvolor.bliss.music.policy.ComplianceExecutions;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.TextualPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.regex.RegexMustMatchTagValueRuleScriptBuilder;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.Tags;
import com.talvolor.bliss.platform.util.HttpClientConfigurations;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A command that runs a script
 * 
 *
 */
public abstract class RuleScriptWriterPolicyCommand implements TextualPolicyCommand {

  private final Tag tag;
  private final String capName;

  public RuleScriptWriterPolicyCommand(Tag tag, String capName) {
    this.tag = tag;
    this.capName = capName;
  }
  
  public ComplianceExecution execute(Album album, Activity activity) {
    RuleScriptWriter subject = tagToSubject.get(tag);
    // Tags outside the twelve entries of tagToSubject end here, with the tag named in the error
    // text.
    if (subject == null)
      return ComplianceExecutions.free(ComplianceFactory.unknown(capName, new ComplianceError[] { ImmutableComplianceError.valueOf("Can't generate subject script for " + tag) }));
    // The reason reads "<friendly tag name> wasn't <description>"; the same getFriendlyName text
    // is also passed as the target description.
    PolicyCommand script = subject.withReason(Tags.toFriendlyName(tag) + " wasn't " + getFriendlyName())
                                  .forComplianceAssessmentPart(capName)
                                  .replacements(findAndReplace())
                                  .otherwiseUpdate(tag)
                                  .targetDesc(getFriendlyName())
                                  .loadResourcesWith(getClassLoader())
                                  .writeScript(HttpClientConfigurations.nullConfig());
    return script.execute(album, activity);
  }
  
  /**
   * Subclasses may override this to load script resources from another loader; by default the
   * concrete subclass's own loader is used.
   */
  protected ClassLoader getClassLoader() {
    return getClass().getClassLoader();
  }
  
  protected abstract String getFriendlyName();
  protected abstract Iterable<RegexMustMatchTagValueRuleScriptBuilder.FindAndReplace> findAndReplace();
  
  public Function<? super String, Option<String>> asFunction(Album album) {
    // Every input maps to none, so this command offers no textual transformation of values.
    return Functions.<Option<String>>constant(Option.<String> none());
  }
  
  /**
   * One subject-script writer per tag. albumSubject gives the album-level expression, and each
   * elementSubject steps one level into the items that expression yields. For example, ARTIST goes
   * from tracks with an artist, to each track's artist, to that artist's name. Entries without
   * elementSubject, such as DISC_NUMBER, use only the album-level expression. ImmutableMap's
   * builder rejects a repeated key at build, which would make class initialisation fail.
   */
  private static final Map<Tag, RuleScriptWriter> tagToSubject = 
    ImmutableMap.<Tag, RuleScriptWriter> builder()
                .put(CommonTags.ALBUM_NAME    , albumSubject("name"))
                .put(CommonTags.ALBUM_ARTIST  , albumSubject("artists.iterator.next.name"))
                .put(CommonTags.TRACK_NAME    , albumSubject("filter(tracks, not(_.getName.getOrElse(\"\").isEmpty))")
                                                  .elementSubject("_.name.get"))
                .put(CommonTags.ARTIST        , albumSubject("filter(tracks, not(_.trackArtist.isEmpty))")
                                                  .elementSubject("_.trackArtist")
                                                  .elementSubject("_.name"))
                .put(CommonTags.YEAR          , albumSubject("year")
                                                  .elementSubject("_"))
                .put(CommonTags.COMMENT       , albumSubject("properties(\"comment\")")
                                                  .elementSubject("_"))
                .put(CommonTags.GENRE         , albumSubject("genre")
                                                  .elementSubject("_"))
                .put(CommonTags.TRACK_NUMBER  , albumSubject("filter(tracks, not(_.rawTrackNumber.getOrElse(\"\").isEmpty))")
                                                  .elementSubject("_.rawTrackNumber.get"))
                .put(CommonTags.DISC_NUMBER   , albumSubject("discNumber"))
                .put(CommonTags.COMPOSER      , albumSubject("properties(\"composer\")")
                                                  .elementSubject("_"))
                .put(CommonTags.RECORD_LABEL  , albumSubject("properties(\"record_label\")")
                                                  .elementSubject("_"))
                .put(CommonTags.COMPILATION  , albumSubject("properties(\"compilation\")")
                                                  .elementSubject("_"))
                .build();

}
