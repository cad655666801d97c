/*
 * Models the policy settings a UI edits and commits. The companion object holds state shared by
 * every instance: the registered client, regex rule scripts, a per-session genre tree, and a
 * properties file holding the first-time flag. Each Configuration getter returns the value staged
 * in its edit session if there is one, otherwise the client's stored policy value, otherwise a
 * fixed default. Setters stage changes by applying functions to per-policy working copies. commit
 * writes the pending library selection, builds one aggregated edit from the four staged edits,
 * starts or rescans the client, commits, and then always resets the session.
 */
package com.talvolor.bliss.ui.model

import java.io.{FileInputStream, FileOutputStream}
import java.util.Properties

import com.talvolor.bliss.client._
import com.talvolor.bliss.client.impl.AggregatedPolicyConfigurationEdit
import com.talvolor.bliss.client.platform.NullPolicyConfigurationEdit
import com.talvolor.bliss.music.policy2.NullMusicPolicyConfiguration
import com.talvolor.bliss.music.policy.config.ConfigFileLocator
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy
import com.talvolor.bliss.ui.model.Configuration.{clientBox, returnEmptyStringIfNull}
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy
import com.talvolor.bliss.music.policy.tag.tagtype.TagTypePolicy
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicy
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration.CapitalisationRule
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationParser
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.GenreTree
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.GenreTreeCreationException
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.InMemoryGenreTree
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.NullGenreTree
import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript
import com.talvolor.bliss.platform.storage.Tag
import com.talvolor.bliss.music.policy.MusicPolicyName
import com.google.common.collect.ImmutableList
import net.liftweb.common.{Box, Empty, Full}
import net.liftweb.http.{RequestVar, SessionVar}
import org.apache.commons.lang.StringUtils

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.Set

/**
 * Its vars are process-wide, so every Configuration and every session sees the same client and
 * rule scripts.
 */
object Configuration {
  def apply() = new Configuration()

  val ANY = "Any"
  val IGNORE = "Ignore"

  /**
   * The set is replaced with a new one on each add or remove, not changed in place, so a reference
   * taken earlier keeps its old contents.
   */
  var regexRuleScripts: mutable.Set[RegexRuleScript] = Set()

  /**
   * Empty when no client is registered; every client read in the class maps over this box and
   * falls back to a null object or a default.
   */
  var clientBox: Box[Client] = Empty

  def available = !clientBox.isEmpty

  def clientAdded(client: Client): Unit = clientBox = Full(client)

  /**
   * The argument is ignored: whichever client is registered is cleared.
   */
  def clientRemoved(client: Client): Unit = clientBox = Empty

  def regexRuleScriptRules = regexRuleScripts

  def regexRuleScriptAdded(rule: RegexRuleScript): Unit = regexRuleScripts = regexRuleScripts + rule

  /**
   * Scripts are matched by parsed rule name, not by identity, so every script whose rule name
   * equals the given one's is dropped; each script is parsed again on every removal.
   */
  def regexRuleScriptRemoved(rule: RegexRuleScript): Unit = regexRuleScripts = regexRuleScripts.filterNot(_.parse().ruleName == rule.parse().ruleName)

  /**
   * Yields "" when there is no client, when the client reports no location, or when the absolute
   * path is null.
   */
  def defaultSystemLibraryLocation = {
    val location = clientBox.map(_.getDefaultMusicLibraryLocation).getOrElse(null)
    if (location == null) "" else returnEmptyStringIfNull(location.getAbsolutePath)
  }

  def returnEmptyStringIfNull(s: String) = returnOtherIfNull(s, "")

  def returnOtherIfNull(s: String, other: String) = if (s == null) other else s

  /**
   * Lift computes this once per session, on first access; a GenreTreeCreationException leaves the
   * session with NullGenreTree for its lifetime, while other exceptions propagate to the caller.
   */
  object genreTree extends SessionVar[GenreTree]({
    try {
      InMemoryGenreTree.downloadAndCache()
    }
    catch {
      case e: GenreTreeCreationException => {
        printf("Failed to create genre tree", e)
        NullGenreTree.INSTANCE
      }
    }
  })

  /**
   * Both reads go through the session's tree and trigger its download on first use.
   */
  def genreRoots = genreTree.getRoots

  def allGenres = genreTree.all()

  /**
   * Resets to false on every request; it is set true only by propsAndFirstTime when the file still
   * marks a first run.
   */
  object FirstTime extends RequestVar[Boolean](false)

  /**
   * Reads the flag, writes firstTime=false back to the file, and returns the value read. For
   * example, with no firstTime key the call returns true and saves false, so every later call
   * returns false.
   */
  def getFirstTimeAndFalsify = propsAndFirstTime match {
    case (props: Properties, firstTime) =>
      props setProperty("firstTime", "false")
      saveProps(props)
      firstTime
    case _ => false
  }

  /**
   * A missing firstTime key counts as true. parseBoolean accepts only "true" in any case, so a
   * value such as "yes" reads as false. As a side effect, a true flag also sets the FirstTime
   * request var.
   */
  private def propsAndFirstTime = {
    val props = loadProps
    val firstTimeTuple = (props, java.lang.Boolean.parseBoolean(props.getProperty("firstTime", "true")))
    if (firstTimeTuple._2) {
      FirstTime(true)
      (firstTimeTuple._1, true)
    } else
      firstTimeTuple
  }

  /**
   * Does not write the file, but still sets FirstTime for the current request when the flag is
   * true.
   */
  def getFirstTime = propsAndFirstTime._2

  /**
   * Reads the file again on every call, with no caching. FileInputStream throws
   * FileNotFoundException when the located file does not exist.
   */
  def loadProps = {
    val props = new Properties()
    val is = new FileInputStream(uiConfigFile)
    props.load(is)
    is.close()
    props
  }

  /**
   * Replaces the whole file with the given properties. A null comment means store writes only its
   * timestamp line above the entries.
   */
  def saveProps(props: Properties) = {
    val os = new FileOutputStream(uiConfigFile)
    try props.store(os, null) finally os.close()
  }

  /**
   * The file is located again on each call, under the "ui" name.
   */
  def uiConfigFile = new ConfigFileLocator().findConfigurationFile("ui")
}

class Configuration {

  // A pending library selection takes precedence over the client's libraries
  def library = Option(libraryToSet) match {
    // A null or empty pending selection both fall back to the client's libraries, and to an empty
    // list when there is no client. While the object is being built, libraryToSet is still null,
    // so this branch is taken.
    case None | Some(Nil) => clientBox.map(_.getMusicLibraries).getOrElse(ImmutableList.of[String]()).asScala.toList
    case Some(e) => e
  }

  /**
   * Reads the client's own enablement, so enable or disable toggles staged in editSession do not
   * show here until committed.
   */
  def activePolicies = clientBox.map { client =>
    client.getPolicyConfigurations.asScala.filter(client.isEnabled)
  }.getOrElse(Nil)

  def complianceAssessmentTypes = clientBox.map(_.getComplianceAssessmentTypes).getOrElse(ImmutableList.of()).asScala

  /**
   * Each flag checks staged state first, so this reflects uncommitted toggles.
   */
  def anyPolicyEnabled = coverArtEnabled || fileOrgEnabled || tagSyncEnabled || tagTypeEnabled

  private def isEnabled(policy: MusicPolicyConfiguration) = clientBox.map(_.isEnabled(policy)).getOrElse(false)

  /**
   * A staged activate or deactivate wins over the client's setting. For example, after
   * setCoverArtEnablement(false) this returns false even while the client still has cover art
   * enabled, until commit.
   */
  def coverArtEnabled = editSession.isCoverArtEnabled.getOrElse(isEnabled(coverArtPolicy))

  def fileOrgEnabled = editSession.isFileOrgEnabled.getOrElse(isEnabled(fileOrgPolicy))

  def tagSyncEnabled = editSession.isTagSyncEnabled.getOrElse(isEnabled(tagSyncPolicy))

  def tagTypeEnabled = editSession.isTagTypeEnabled.getOrElse(isEnabled(tagTypePolicy))

  /**
   * Queries the client on each call, so after a commit the values come from its current
   * configuration. With no client it returns NullMusicPolicyConfiguration.INSTANCE.
   */
  private def policy(name: MusicPolicyName) =
    clientBox.map(_.findPolicyConfigurations(name)).getOrElse(NullMusicPolicyConfiguration.INSTANCE)

  private def coverArtPolicy = policy(CoverArtPolicy.NAME)

  private def fileOrgPolicy = policy(FileOrgPolicy.NAME)

  private def tagSyncPolicy = policy(TagSyncPolicyName.NAME)

  private def tagTypePolicy = policy(TagTypePolicy.POLICY_NAME)

  /**
   * Stages enablement toggles and configuration updates for the four policies. prepareCommit turns
   * them into one edit and postCommit starts over. The is*Enabled defaults return None, meaning
   * nothing is staged.
   */
  trait EditSession {
    def enableCoverArt(enable: Boolean)

    def enableFileOrg(enable: Boolean)

    def enableTagSync(enable: Boolean)

    def enableTagType(enable: Boolean)

    def coverArtConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration)

    def fileOrgConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration)

    def tagSyncConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration)

    def tagTypeConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration)

    def prepareCommit: ConfigurationEdit

    def postCommit: Unit

    def isCoverArtEnabled: Option[Boolean] = None

    def isFileOrgEnabled: Option[Boolean] = None

    def isTagSyncEnabled: Option[Boolean] = None

    def isTagTypeEnabled: Option[Boolean] = None

    def find(policyName: MusicPolicyName, configKey: String): Option[String]

    def findTagConfig(): Iterable[TagPolicyConfiguration]
  }

  /**
   * Every staging call does nothing, prepareCommit yields the null edit, and find returns None, so
   * getters fall through to the client's stored values.
   */
  object UninitialisedEditSession extends EditSession {
    def enableCoverArt(enable: Boolean) = {}

    def enableFileOrg(enable: Boolean) = {}

    def enableTagSync(enable: Boolean) = {}

    def enableTagType(enable: Boolean) = {}

    def coverArtConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = {}

    def fileOrgConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = {}

    def tagSyncConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = {}

    def tagTypeConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = {}

    def prepareCommit: ConfigurationEdit = NullPolicyConfigurationEdit.INSTANCE

    def postCommit = {}

    def find(policyName: MusicPolicyName, configKey: String) = None

    def findTagConfig() = Iterable.empty
  }

  /**
   * For each policy it keeps a pending edit and a working copy of the configuration. Both are
   * taken from the client registered when the session is constructed.
   */
  class InitialisedEditSession extends EditSession {

    /**
     * These call the outer class's defs, so with no client registered every edit is
     * NullPolicyConfigurationEdit.INSTANCE and every config is the null configuration.
     */
    var coverArtPolicyEdit = newCoverArtEdit
    var coverArtConfig = coverArtPolicy
    var fileOrgPolicyEdit = newFileOrgEdit
    var fileOrgConfig = fileOrgPolicy
    var tagSyncPolicyEdit = newTagSyncEdit
    var tagSyncConfig = tagSyncPolicy
    var tagTypePolicyEdit = newTagTypeEdit
    var tagTypeConfig = tagTypePolicy

    def enableCoverArt(enable: Boolean) {
      coverArtPolicyEdit = activate(coverArtPolicyEdit, enable)
    }

    def enableFileOrg(enable: Boolean) = fileOrgPolicyEdit = activate(fileOrgPolicyEdit, enable)

    def enableTagSync(enable: Boolean) = tagSyncPolicyEdit = activate(tagSyncPolicyEdit, enable)

    def enableTagType(enable: Boolean) = tagTypePolicyEdit = activate(tagTypePolicyEdit, enable)

    /**
     * The returned edit replaces the stored one, and that latest edit is what isEnabled inspects.
     */
    def activate(edit: PolicyConfigurationEdit, enable: Boolean) = if (enable) edit.activate else edit.deactivate

    /**
     * Each update receives the previous update's result, so successive setter calls chain on one
     * working configuration rather than on the client's copy.
     */
    def coverArtConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = coverArtConfig = update(coverArtConfig)

    def fileOrgConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = fileOrgConfig = update(fileOrgConfig)

    def tagSyncConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = tagSyncConfig = update(tagSyncConfig)

    def tagTypeConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = tagTypeConfig = update(tagTypeConfig)

    /**
     * Attaches each working configuration to its edit, then aggregates the four edits in a fixed
     * order: cover art, file organisation, tag sync, tag type. The edit fields are reassigned, so
     * the session holds these edits until postCommit.
     */
    def prepareCommit = {
      coverArtPolicyEdit = coverArtPolicyEdit.setConfiguration(coverArtConfig)
      fileOrgPolicyEdit = fileOrgPolicyEdit.setConfiguration(fileOrgConfig)
      tagSyncPolicyEdit = tagSyncPolicyEdit.setConfiguration(tagSyncConfig)
      tagTypePolicyEdit = tagTypePolicyEdit.setConfiguration(tagTypeConfig)
      new AggregatedPolicyConfigurationEdit(Platform.current, List(coverArtPolicyEdit, fileOrgPolicyEdit, tagSyncPolicyEdit, tagTypePolicyEdit).asJava)
    }

    /**
     * Discards all staged changes: new edits are started and the working copies are re-read from
     * the client. This goes through clientBox, so it relies on the client being registered when it
     * runs.
     */
    def postCommit {
      coverArtPolicyEdit = startPolicyConfigurationEdit(coverArtPolicy)
      coverArtConfig = coverArtPolicy
      fileOrgPolicyEdit = startPolicyConfigurationEdit(fileOrgPolicy)
      fileOrgConfig = fileOrgPolicy
      tagSyncPolicyEdit = startPolicyConfigurationEdit(tagSyncPolicy)
      tagSyncConfig = tagSyncPolicy
      tagTypePolicyEdit = startPolicyConfigurationEdit(tagTypePolicy)
      tagTypeConfig = tagTypePolicy
    }

    override def isCoverArtEnabled = isEnabled(coverArtPolicyEdit)

    override def isFileOrgEnabled = isEnabled(fileOrgPolicyEdit)

    override def isTagSyncEnabled = isEnabled(tagSyncPolicyEdit)

    override def isTagTypeEnabled = isEnabled(tagTypePolicyEdit)

    // Looks through configuration edits for the innermost activation state
    private def isEnabled(edit: PolicyConfigurationEdit): Option[Boolean] = edit match {
      case _: ActivateEdit => Some(true)
      case _: DeactivateEdit => Some(false)
      // This edit carries no activation state of its own, so the answer comes from its child. For
      // example, one wrapping a DeactivateEdit yields Some(false).
      case s: SetConfigurationEdit => isEnabled(s.getChild)
      // Anything else, including a freshly started or null edit, yields None, so callers fall back
      // to the client's setting.
      case _ => None
    }

    /**
     * Option turns a missing property into None. A key removed from the working copy therefore
     * makes getters fall back to the client's stored value rather than to the default. Policy
     * names other than the four listed also give None.
     */
    def find(policyName: MusicPolicyName, configKey: String) = {
      policyName match {
        case CoverArtPolicy.NAME => Option(coverArtConfig.getProperties.getProperty(configKey))
        case FileOrgPolicy.NAME => Option(fileOrgConfig.getProperties.getProperty(configKey))
        case TagSyncPolicy.NAME => Option(tagSyncConfig.getProperties.getProperty(configKey))
        case TagTypePolicy.POLICY_NAME => Option(tagTypeConfig.getProperties.getProperty(configKey))
        case _ => None
      }
    }

    /**
     * Parses the tag sync working copy on every call, so results reflect every staged tag update.
     */
    def findTagConfig(): Iterable[TagPolicyConfiguration] = TagPolicyConfigurationParser.getTagPolicyConfiguration(tagSyncConfig).asScala
  }

  /**
   * Built during construction, so its edits and working copies come from the client registered at
   * that moment.
   */
  val editSession = new InitialisedEditSession

  def newCoverArtEdit = startPolicyConfigurationEdit(coverArtPolicy)

  def newFileOrgEdit = startPolicyConfigurationEdit(fileOrgPolicy)

  def newTagSyncEdit = startPolicyConfigurationEdit(tagSyncPolicy)

  def newTagTypeEdit = startPolicyConfigurationEdit(tagTypePolicy)

  /**
   * With no client, the null edit is returned and staging on it has no client behind it.
   */
  private def startPolicyConfigurationEdit(policy: MusicPolicyConfiguration) = clientBox.map(_.startConfigurationEdit(policy)).getOrElse(NullPolicyConfigurationEdit.INSTANCE)

  def setCoverArtEnablement(enable: Boolean) = editSession.enableCoverArt(enable)

  def setFileOrgEnablement(enable: Boolean) = editSession.enableFileOrg(enable)

  def setTagSyncEnablement(enable: Boolean) = editSession.enableTagSync(enable)

  def setTagTypeEnablement(enable: Boolean) = editSession.enableTagType(enable)

  /**
   * With no client, changing the folder is reported as allowed.
   */
  def changingMusicFolderIsAllowed: Boolean = clientBox.map(_.getConfigurationProvider.isChangingMusicFolderAllowed).getOrElse(true)

  /**
   * Reads only the client's stored configuration, never staged values. A missing key becomes
   * "true", and parseBoolean gives false for anything other than "true" in any case.
   */
  def isDestinationFilenameViewable: Boolean = java.lang.Boolean.parseBoolean(
    returnDefaultIfNull(coverArtPolicy.getProperty("filenameViewable"), java.lang.Boolean.TRUE.toString))

  /**
   * Lookup order: staged value, then stored value, then "cover". For example, if neither has the
   * key, the stored getProperty gives null and the default applies.
   */
  def filename: String = returnDefaultIfNull(editSession.find(CoverArtPolicy.NAME, CoverArtPolicy.FILENAME_CONFIGURATION_KEY).getOrElse(coverArtPolicy.getProperty(CoverArtPolicy.FILENAME_CONFIGURATION_KEY)), "cover")

  def embed: String = returnDefaultIfNull(editSession.find(CoverArtPolicy.NAME, "embed").getOrElse(coverArtPolicy.getProperty("embed")), "ADD")

  /**
   * A missing dimension becomes "", which sizeString turns into "Any". For example, 300 and 200
   * give "300x200", while 300 with no height gives "Any".
   */
  def minimumSize: String = sizeString(returnEmptyStringIfNull(editSession.find(CoverArtPolicy.NAME, "approxMinWidth").getOrElse(coverArtPolicy.getProperty("approxMinWidth"))),
    returnEmptyStringIfNull(editSession.find(CoverArtPolicy.NAME, "approxMinHeight").getOrElse(coverArtPolicy.getProperty("approxMinHeight"))))

  def upgradeTooSmallArtAutomatically: Boolean = returnDefaultIfNull(editSession.find(CoverArtPolicy.NAME, "upgradeTooSmallAutomatically").getOrElse(coverArtPolicy.getProperty("upgradeTooSmallAutomatically")), "false").toBoolean

  def maximumSize: String = sizeString(returnEmptyStringIfNull(editSession.find(CoverArtPolicy.NAME, "approxMaxWidth").getOrElse(coverArtPolicy.getProperty("approxMaxWidth"))),
    returnEmptyStringIfNull(editSession.find(CoverArtPolicy.NAME, "approxMaxHeight").getOrElse(coverArtPolicy.getProperty("approxMaxHeight"))))

  def shrinkTooLargeArtAutomatically: Boolean = returnDefaultIfNull(editSession.find(CoverArtPolicy.NAME, "shrinkTooLargeAutomatically").getOrElse(coverArtPolicy.getProperty("shrinkTooLargeAutomatically")), "false").toBoolean

  /**
   * The default is Long.MaxValue written out as a string.
   */
  def maximumDataSize: String = returnDefaultIfNull(editSession.find(CoverArtPolicy.NAME, "maxDataSizeBytes").getOrElse(coverArtPolicy.getProperty("maxDataSizeBytes")), "9223372036854775807")

  def takeBackups: Boolean = returnDefaultIfNull(editSession.find(CoverArtPolicy.NAME, "createBackups").getOrElse(coverArtPolicy.getProperty("createBackups")), "false").toBoolean

  /**
   * True only for the exact string "EXACTLY_ONE"; setEmbeddedArtCount writes the same two
   * literals.
   */
  def embeddedArtCount: Boolean = returnDefaultIfNull(editSession.find(CoverArtPolicy.NAME, "artCount").getOrElse(coverArtPolicy.getProperty("artCount")), "AT_LEAST_ONE") == "EXACTLY_ONE"

  /**
   * Like isDestinationFilenameViewable, this reads only the stored configuration, and a missing
   * key means true.
   */
  def fileOrgVisible: Boolean = java.lang.Boolean.parseBoolean(
    returnDefaultIfNull(fileOrgPolicy.getProperty("visible"), java.lang.Boolean.TRUE.toString))

  def autoFileOrgAllowed: Boolean = java.lang.Boolean.parseBoolean(
    returnDefaultIfNull(fileOrgPolicy.getProperty("showChangeFilePathsOption"), java.lang.Boolean.TRUE.toString))

  def folderFileStructureIsCustom: Boolean = java.lang.Boolean.parseBoolean(
    returnDefaultIfNull(editSession.find(FileOrgPolicy.NAME, "isCustom").getOrElse(fileOrgPolicy.getProperty("isCustom")), java.lang.Boolean.FALSE.toString))

  /**
   * Removes the last ".<fileextension>" so the UI shows the pattern without it;
   * setFolderFileStructure adds it back after trimming. For example, "a/b.<fileextension>" reads
   * as "a/b". A pattern without that suffix is returned whole.
   */
  def folderFileStructure: String = StringUtils.substringBeforeLast(
    returnDefaultIfNull(editSession.find(FileOrgPolicy.NAME, "filenamePattern").getOrElse(fileOrgPolicy.getProperty("filenamePattern")), "<album_artist>/<album_name>/<tracknumber>?|<tracknumber:auto>-|<track_name>.<fileextension>"), ".<fileextension>")

  def moveFilesAutomatically: String = returnDefaultIfNull(editSession.find(FileOrgPolicy.NAME, "changeFilePaths").getOrElse(fileOrgPolicy.getProperty("changeFilePaths")), "MANUALLY")

  /**
   * Searches staged parsed tag configs first, then the stored ones, and finally builds an empty
   * configuration for the tag with TagPolicyConfiguration.of.
   */
  def tagConfig(tag: Tag): TagPolicyConfiguration =
    editSession.findTagConfig().find(_.tag.equals(tag))
      .getOrElse(TagPolicyConfigurationParser.getTagPolicyConfiguration(tagSyncPolicy).asScala.find(_.tag.equals(tag)).getOrElse(TagPolicyConfiguration.of(tag)))

  /**
   * Keeps only staged tag configs that have a real capitalisation rule, excluding both null and
   * IGNORE.
   */
  def tagConfigsWithCaseRules = editSession.findTagConfig().filter(config =>
    config.capitalisationRule != null
      && !config.capitalisationRule.equals(TagPolicyConfiguration.CapitalisationRule.IGNORE))

  /**
   * Keeps staged tag configs that carry at least one regex rule script rule; setRegexTagsConfig
   * uses this to clear old assignments.
   */
  def tagConfigsForRegexScriptRules = editSession.findTagConfig().filter(!_.regexRuleScriptRules.asScala.isEmpty)

  def canonicalArtists: String = returnDefaultIfNull(editSession.find(TagSyncPolicy.NAME, "enforceStandardArtist").getOrElse(tagSyncPolicy.getProperty("enforceStandardArtist")), "false")

  def consolidateTrackArtists: String = returnDefaultIfNull(editSession.find(TagSyncPolicy.NAME, "trackArtistsPerAlbum").getOrElse(tagSyncPolicy.getProperty("trackArtistsPerAlbum")), "allowVarying")

  def consolidateTrackArtistsMoveFeaturingArtist: Boolean = returnDefaultIfNull(editSession.find(TagSyncPolicy.NAME, "moveFeaturing").getOrElse(tagSyncPolicy.getProperty("moveFeaturing")), "false").toBoolean

  def trackNumberPadding: String = returnDefaultIfNull(editSession.find(TagSyncPolicy.NAME, "trackNumberFormat").getOrElse(tagSyncPolicy.getProperty("trackNumberFormat")), "ignore")

  def trackNumberPaddingChangeAutomatically: Boolean = returnDefaultIfNull(editSession.find(TagSyncPolicy.NAME, "trackNumberFormatChangeAutomatically").getOrElse(tagSyncPolicy.getProperty("trackNumberFormatChangeAutomatically")), false.toString).toBoolean

  def allowableGenreEnabled: Boolean = returnDefaultIfNull(editSession.find(TagSyncPolicy.NAME, "allowableGenresEnabled").getOrElse(tagSyncPolicy.getProperty("allowableGenresEnabled")), "false").toBoolean

  /**
   * With no setting anywhere, the default joins the session genre tree's root names with commas,
   * so this reads every root as allowed.
   */
  def allowableGenresCsv: String = returnDefaultIfNull(editSession.find(TagSyncPolicy.NAME, "allowableGenres").getOrElse(tagSyncPolicy.getProperty("allowableGenres")), Configuration.genreRoots.asScala.mkString(","))

  /**
   * An empty CSV splits into an array with one empty string, not an empty array.
   */
  def allowableGenres: Array[String] = allowableGenresCsv.split(",")

  def mp3Id3v1Rule: String = returnDefaultIfNull(editSession.find(TagTypePolicy.POLICY_NAME, TagTypePolicy.MP3_ID3V1_KEY).getOrElse(tagTypePolicy.getProperty(TagTypePolicy.MP3_ID3V1_KEY)), TagTypePolicy.TAG_FORMAT_ALLOW)

  /**
   * The default is MP3_ID3V23_KEY. The value read here also serves as the property key under which
   * mp3Id3v2Rule looks up the rule.
   */
  def mp3Id3v2Version: String = returnDefaultIfNull(editSession.find(TagTypePolicy.POLICY_NAME, TagTypePolicy.MP3_ID3V2_KEY).getOrElse(tagTypePolicy.getProperty(TagTypePolicy.MP3_ID3V2_KEY)), TagTypePolicy.MP3_ID3V23_KEY)

  /**
   * The rule is stored per version: the key is whatever version string is current, so switching
   * versions shows that version's rule, or TAG_FORMAT_ALLOW if it has none.
   */
  def mp3Id3v2Rule: String = returnDefaultIfNull(editSession.find(TagTypePolicy.POLICY_NAME, mp3Id3v2Version).getOrElse(tagTypePolicy.getProperty(mp3Id3v2Version)), TagTypePolicy.TAG_FORMAT_ALLOW)

  /**
   * Anything other than TAG_TYPE_AUTO_TRUE, including a missing key that defaults to
   * TAG_TYPE_AUTO_FALSE, reads as false.
   */
  def tagTypesAuto: Boolean = TagTypePolicy.TAG_TYPE_AUTO_TRUE == (returnDefaultIfNull(editSession.find(TagTypePolicy.POLICY_NAME, TagTypePolicy.TAG_TYPE_AUTO_KEY).getOrElse(tagTypePolicy.getProperty(TagTypePolicy.TAG_TYPE_AUTO_KEY)), TagTypePolicy.TAG_TYPE_AUTO_FALSE))

  def returnDefaultIfNull(value: String, default: String) = if (value == null) default else value

  /**
   * If either dimension is empty the result is "Any", so a width without a height cannot be shown.
   */
  def sizeString(width: String, height: String) =
    if (width == "") Configuration.ANY
    else if (height == "") Configuration.ANY
    else width + "x" + height

  def widthFromSizeString(sizeString: String, default: String) = returnDefaultIfAny(sizeString, default, 0)

  /**
   * "Any" must match case exactly to give the default. Otherwise the string is split on "x", so
   * "640x480" gives "640" for section 0 and "480" for section 1. A string with no "x" throws
   * ArrayIndexOutOfBoundsException for section 1.
   */
  def returnDefaultIfAny(sizeString: String, default: String, section: Int) =
    if (Configuration.ANY == sizeString) default
    else sizeString.split("x")(section)

  def heightFromSizeString(sizeString: String, default: String) = returnDefaultIfAny(sizeString, default, 1)

  /**
   * Seeded from library while this field is still null, so the initial pending selection is the
   * client's current library list.
   */
  var libraryToSet: List[String] = library

  def setLibraries(libraries: List[String]): Unit = libraryToSet = libraries

  /**
   * Writes straight to the given client without staging; commit passes NullClient.INSTANCE here
   * when no client is registered. The pending selection is then cleared.
   */
  def changeLibrary(client: Client, newLibrary: Iterable[String]) = {
    client.setMusicLibraries(newLibrary.asJava)
    libraryToSet = List()
  }

  private def coverArtConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = editSession.coverArtConfigUpdate(update)

  private def fileOrgConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = editSession.fileOrgConfigUpdate(update)

  private def tagSyncConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = editSession.tagSyncConfigUpdate(update)

  private def tagTypeConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration) = editSession.tagTypeConfigUpdate(update)

  def setFilename(filename: String) = coverArtConfigUpdate {
    _.updateProperty(CoverArtPolicy.FILENAME_CONFIGURATION_KEY, filename)
  }

  def setEmbed(embed: String) = coverArtConfigUpdate {
    _.updateProperty("embed", embed.toString)
  }

  def setOverwriteExisting(overwriteExisting: String) = coverArtConfigUpdate {
    _.updateProperty("overwriteExisting", overwriteExisting.toString)
  }

  def setMinimumSize(minimumSize: String) = coverArtConfigUpdate {
    // "Any" stores 0 for both dimensions; "300x200" stores width 300 and height 200.
    _.updateProperty("approxMinWidth", widthFromSizeString(minimumSize, "0"))
      .updateProperty("approxMinHeight", heightFromSizeString(minimumSize, "0"))
  }

  def setUpgradeTooSmallArtAutomatically(setting: Boolean) = coverArtConfigUpdate {
    _.updateProperty("upgradeTooSmallAutomatically", setting.toString)
  }

  def setMaximumSize(maximumSize: String) = coverArtConfigUpdate {
    // "Any" stores Integer.MAX_VALUE (2147483647) for both dimensions, so no maximum is enforced
    // by value.
    _.updateProperty("approxMaxWidth", widthFromSizeString(maximumSize, Integer.MAX_VALUE.toString))
      .updateProperty("approxMaxHeight", heightFromSizeString(maximumSize, Integer.MAX_VALUE.toString))
  }

  def setShrinkTooLargeArtAutomatically(setting: Boolean) = coverArtConfigUpdate {
    _.updateProperty("shrinkTooLargeAutomatically", setting.toString)
  }

  /**
   * The string is stored as given, without checking that it is a number.
   */
  def setMaximumDataSize(maxDataSize: String) = coverArtConfigUpdate {
    _.updateProperty("maxDataSizeBytes", maxDataSize)
  }

  def setTakeBackups(setting: Boolean) = coverArtConfigUpdate {
    _.updateProperty("createBackups", setting.toString)
  }

  def setEmbeddedArtCount(auto: Boolean) = coverArtConfigUpdate {
    _.updateProperty("artCount", if (auto) "EXACTLY_ONE" else "AT_LEAST_ONE")
  }

  def setFolderFileStructure(structure: String) = fileOrgConfigUpdate {
    _.updateProperty("filenamePattern", s"${structure.trim}.<fileextension>")
  }

  def setFileOrgPatternCustom(custom: Boolean) = fileOrgConfigUpdate {
    _.updateProperty("isCustom", custom.toString)
  }

  def setMoveFilesAutomatically(moveFiles: String) = fileOrgConfigUpdate {
    _.updateProperty("changeFilePaths", moveFiles.toString)
  }

  def setAutopopulateTagConfig(tag: Tag, autopopulate: Boolean) = tagSyncConfigUpdate {
    // Per-tag keys use the lowercased tag name, for example tag.<name>.autopopulate; the other
    // per-tag setters follow the same form.
    _.updateProperty(s"tag.${tag.name().toLowerCase}.autopopulate", autopopulate.toString)
  }

  def setRequiredTagConfig(tag: Tag, required: Boolean) =
    tagSyncConfigUpdate {
      // The same update also removes "disallowMissingTags", so the per-tag required flags are the
      // only setting left for missing tags.
      _.updateProperty(s"tag.${tag.name.toLowerCase}.required", required.toString)
        .removeProperty("disallowMissingTags")
    }

  def removeCaseRuleTagConfig(tag: Tag) =
    tagSyncConfigUpdate {
      _.removeProperty(s"tag.${tag.name.toLowerCase}.capitalisation")
    }

  def setCaseRuleTagConfig(tag: Tag, caseRule: CapitalisationRule) =
    tagSyncConfigUpdate {
      _.updateProperty(s"tag.${tag.name.toLowerCase}.capitalisation", caseRule.toString)
    }

  def removeRegexTagsConfig(ruleName: String, tag: Tag) = tagSyncConfigUpdate {
    _.removeProperty(s"tag.${tag.name.toLowerCase}.$ruleName")
  }

  /**
   * First clears ruleName from every tag that currently has any regex script rule, using a list
   * taken once before any update, and then assigns the option to each given tag. Tags dropped from
   * the selection therefore lose the rule.
   */
  def setRegexTagsConfig(ruleName: String, option: String, tags: Iterable[Tag]) = {
    tagConfigsForRegexScriptRules.map(_.tag).foreach(tag => removeRegexTagsConfig(ruleName, tag))
    tags.foreach(tag => tagSyncConfigUpdate {
      _.updateProperty(s"tag.${tag.name.toLowerCase}.$ruleName", option)
    })
  }

  def setTrackNumberPadding(digits: String) = tagSyncConfigUpdate {
    _.updateProperty("trackNumberFormat", digits)
  }

  def setTrackNumberPaddingChangeAutomatically(setting: Boolean) = tagSyncConfigUpdate {
    _.updateProperty("trackNumberFormatChangeAutomatically", setting.toString)
  }

  def setConsolidateTrackArtists(setting: String) = tagSyncConfigUpdate {
    _.updateProperty("trackArtistsPerAlbum", setting)
  }

  def setCanonicalArtists(setting: String) = tagSyncConfigUpdate {
    _.updateProperty("enforceStandardArtist", setting)
  }

  def setConsolidateTrackArtistsMoveFeaturingArtist(setting: Boolean) = tagSyncConfigUpdate {
    _.updateProperty("moveFeaturing", setting.toString)
  }

  def setAllowableGenreEnablement(enable: Boolean) = tagSyncConfigUpdate {
    _.updateProperty("allowableGenresEnabled", enable.toString)
  }

  def setAllowedGenres(genreCsv: String) = tagSyncConfigUpdate {
    _.updateProperty("allowableGenres", genreCsv)
  }

  def setMp3Id3v1Rule(id3v1Rule: String) = tagTypeConfigUpdate {
    _.updateProperty(TagTypePolicy.MP3_ID3V1_KEY, id3v1Rule)
  }

  def setMp3Id3v2Version(id3v2Version: String) = tagTypeConfigUpdate {
    _.updateProperty(TagTypePolicy.MP3_ID3V2_KEY, id3v2Version)
  }

  /**
   * The key is the version read at call time, so the version must be set before the rule it
   * applies to.
   */
  def setMp3Id3v2Rule(id3v2Rule: String) = tagTypeConfigUpdate { tagTypeConfig =>
    tagTypeConfig.updateProperty(mp3Id3v2Version, id3v2Rule)
  }

  def setTagTypesAuto(auto: Boolean) = tagTypeConfigUpdate {
    _.updateProperty(TagTypePolicy.TAG_TYPE_AUTO_KEY,
      if (auto) TagTypePolicy.TAG_TYPE_AUTO_TRUE else TagTypePolicy.TAG_TYPE_AUTO_FALSE)
  }

  /**
   * The value returned is the result of committing the aggregated edit.
   */
  def commit: PolicyConfigurationProgress = {
    val existingBox = clientBox
    // With no client, NullClient receives the library write, so changeLibrary always has a target.
    val existingClient = existingBox.getOrElse(NullClient.INSTANCE)

    try {
      val oldState = {
        // When nothing is enabled, including staged toggles, the state is treated as LISTENING so
        // the client is started rather than rescanned. With no client it is also LISTENING.
        if (!coverArtEnabled && !fileOrgEnabled && !tagSyncEnabled && !tagTypeEnabled)
          PlatformState.LISTENING
        else
          clientBox.map(_.getState).getOrElse(PlatformState.LISTENING)
      }

      // The client is unregistered while the library is written, so anything reading clientBox
      // during changeLibrary sees no client. It is restored, even when changeLibrary fails,
      // before the edit is built and the client restarted, and before postCommit below, which
      // starts fresh edits through clientBox.
      clientBox = Empty
      // The finally block puts the client back even when writing the library throws.
      try changeLibrary(existingClient, libraryToSet) finally clientBox = existingBox

      // Built before the client is started or rescanned, while the staged edits still belong to
      // this session.
      val commit = editSession.prepareCommit

      // With no client registered, nothing is started or rescanned.
      clientBox.foreach { client =>
        if (PlatformState.LISTENING == oldState) client.start() else client.rescan()
      }
      // Committed only after the start or rescan, which comes after the library write.
      commit.commit()

    }
    catch {
      // Logged and rethrown; the finally block still resets the session and library selection.
      case t: Throwable =>
        t.printStackTrace()
        throw t
    } finally {
      // Runs on success and on failure, so staged changes are discarded either way. It starts
      // fresh edits from the client restored above.
      editSession.postCommit
      // Clears the pending selection, so library falls back to the client's libraries afterwards.
      libraryToSet = List()
    }
  }

}
