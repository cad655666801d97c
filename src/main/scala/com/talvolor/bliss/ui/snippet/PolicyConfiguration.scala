package com.talvolor.bliss.ui.snippet

import xml._
import com.talvolor.bliss.music.policy.tag.tagtype.TagTypePolicy
import net.liftweb.http._
import js.jquery.JqJE.Jq
import js.jquery.JqJsCmds.{Show, Hide}
import net.liftweb.http.SHtml._
import net.liftweb.util.Helpers._
import com.talvolor.bliss.platform.storage.Tag
import com.talvolor.bliss.platform.storage.model.CommonTags
import com.talvolor.bliss.client.PolicyConfigurationProgress
import net.liftweb.common.{Box, Full}
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration
import com.talvolor.bliss.music.policy.tagsync.allowablegenres.{GenreNode, MutableGenreNode}
import org.apache.commons.lang.exception.ExceptionUtils
import com.talvolor.bliss.music.policy.fileorg.pattern.RegexBasedFileOrgPatternLexer
import net.liftweb.http.js.JsCmds.{Alert, Script}
import net.liftweb.http.js._
import com.talvolor.bliss.ui.model.Configuration
import com.talvolor.bliss.ui.model
import com.talvolor.bliss.ui.util.JqUtil
import com.talvolor.bliss.ui.comet.Progress
import scala.collection.JavaConversions._

/**
 * Generates html code for setting different policies
 *
 */
object PolicyConfiguration {
  val CUSTOM = "custom"
  val HIDDEN_FILE_ORG_PATTERN_FIELD = "hiddenFolderFileStructure"
  val CUSTOM_FOLDER_FILE_PATTERN_TYPE = "customFolderFileStructure"
  val FOLDER_FILE_PATTERN_TYPE = "folderFileStructureType"
  val HIDDEN_SELECTED_ALLOWABLE_GENRES_FIELD = "hiddenSelectedAllowableGenres"
}

class PolicyConfiguration {

  /**
   * Flag indicating whether settings were changed.  Used to trigger showActivityIfSettingsChanged
   */
  object SettingsChanged extends RequestVar[Boolean](false)

  /**
   * The settings edited by this page's form, until they are applied.
   */
  private val config = model.Configuration()

  def configure(form: NodeSeq): NodeSeq = {

    def doBind(form: NodeSeq, config: model.Configuration): NodeSeq = {

		def checkAndSave() {
			if(S.errors == Nil) {

        runStoreExceptionsToS {
          S.notice("configProgress", configProgressMsg(config.commit))

          SettingsChanged(true)
        }
			}
      // re-render any progress comets in this session
      S.session.foreach(_.findComet(Progress.TYPE).foreach(actor => actor ! ReRender(true)))
      // a RequestVar ends with this request: the redirected page learns of the change from the redirect
      val changed = SettingsChanged.get
			S.redirectTo(S.referer openOr "/", () => SettingsChanged(changed))
		}

      bind("policyConfiguration", form,
        "libraryLocation" -%> (text(defaultLibraryLoc,
          newVal => {
            val valIsNew = List(newVal) != config.library
            if (valIsNew) {
              runStoreExceptionsToS(config.setLibraries(List(newVal)))
            }
          }
          , ("class" -> "settingsFieldTextControl")
          , ("id" -> "folder")
          ) ),
        AttrBindParam("displayIfCoverArtEnabled", if (config.coverArtEnabled) Text("") else Text("display:none"), "style"),
        AttrBindParam("displayIfCoverArtNotEnabled", if (config.coverArtEnabled) Text("display:none") else Text(""), "style"),
        "coverArtEnabled" -> hidden(value => {
          if (value.toBoolean != config.coverArtEnabled) {
            config.setCoverArtEnablement(value.toBoolean)
          }
        }, config.coverArtEnabled + "", ("value" -> ("" + config.coverArtEnabled)), ("id" -> "coverArtEnabled"), ("class" -> "enabled")),
        "destinationFilename" -%> text(
          config.filename
          , filename => {
            config.setFilename(filename)
          },
          ("class" -> "settingsFieldTextControl")),
        "embed" -> embedSelect(Full(config.embed), newVal => config.setEmbed(newVal)),
        "embeddedArtCount" -> embeddedArtCountCheckbox(selected => config.setEmbeddedArtCount(selected), "Enforce one embedded artwork per file"),
        "minimumSize" -%> (sizeSelect(Full(config.minimumSize), newVal => config.setMinimumSize(newVal)) % ("id" -> "minimumSizeSetting")),
        "upgradeTooSmallArtAutomatically" -%> checkboxWithSameTitleAsLabel( config.upgradeTooSmallArtAutomatically, config.setUpgradeTooSmallArtAutomatically(_), ""),
        "maximumSize" -> (sizeSelect(Full(config.maximumSize), newVal => config.setMaximumSize(newVal)) % ("id" -> "maximumSizeSetting")),
        "shrinkTooLargeArtAutomatically" -> checkboxWithSameTitleAsLabel(config.shrinkTooLargeArtAutomatically, config.setShrinkTooLargeArtAutomatically(_), ""),
        "maximumDataSize" -> dataSizeSelect(Full(config.maximumDataSize), newVal => config.setMaximumDataSize(newVal)),
        "takeBackups" -> checkboxWithJustTitle(
          config.takeBackups
          , config.setTakeBackups(_)
          , "Take backups"
        ),

        AttrBindParam("displayIfFileOrgEnabled", if (config.fileOrgEnabled) Text("") else Text("display:none"), "style"),
        AttrBindParam("displayIfFileOrgNotEnabled", if (config.fileOrgEnabled) Text("display:none") else Text(""), "style"),
        "fileOrgEnabled" -> hidden(value => {
          if (value.toBoolean != config.fileOrgEnabled) {
            config.setFileOrgEnablement(value.toBoolean)
          }
        }, config.fileOrgEnabled + "", ("value" -> ("" + config.fileOrgEnabled)), ("id" -> "fileOrgEnabled"), ("class" -> "enabled")),
        AttrBindParam("displayIfAutoFileOrgAllowed", if (config.autoFileOrgAllowed) Text("") else Text("display:none"), "style"),

        // file naming
        PolicyConfiguration.FOLDER_FILE_PATTERN_TYPE -> folderFileStructureSelect(
               folderFilePatternTypeDefault
              ,newVal => config.setFileOrgPatternCustom(newVal == PolicyConfiguration.CUSTOM)
        ),
        PolicyConfiguration.CUSTOM_FOLDER_FILE_PATTERN_TYPE -> customFolderFileStructure,
        PolicyConfiguration.HIDDEN_FILE_ORG_PATTERN_FIELD -> (hidden(
          fileOrgPatternUpdate _
          , config.folderFileStructure
        ) % ("id" -> PolicyConfiguration.HIDDEN_FILE_ORG_PATTERN_FIELD ) ),

        "moveFilesAutomatically" -> moveFilesAutomaticallySelect(
          Full(config.moveFilesAutomatically),
          newVal => config.setMoveFilesAutomatically(newVal)),

        AttrBindParam("displayIfTagSyncEnabled", if (config.tagSyncEnabled) Text("") else Text("display:none"), "style"),
        "tagSyncEnabled" -> hidden(value => {
          if (value.toBoolean != config.tagSyncEnabled) {
            config.setTagSyncEnablement(value.toBoolean)
          }
        }, config.tagSyncEnabled + "", ("value" -> ("" + config.tagSyncEnabled)), ("id" -> "tagSyncEnabled"), ("class" -> "enabled")),

        "missingInfo" -> ((html: NodeSeq) => missingTagsCheckboxes(Seq(CommonTags.GENRE, CommonTags.YEAR), html)),
        "canonicalArtists" -> canonicalArtistsSelect(Full(config.canonicalArtists), selected => config.setCanonicalArtists(selected)),

        "consolidateTrackArtists" -> (consolidateTrackArtistsSelect(Full(config.consolidateTrackArtists), selected => config.setConsolidateTrackArtists(selected)) % ("id" -> "consolidateTrackArtists")),
        "consolidateTrackArtistsMoveFeaturingArtist" -> consolidateTrackArtistsMoveFeaturingArtist(selected => config.setConsolidateTrackArtistsMoveFeaturingArtist(selected), "Move 'featuring' text from track artist to end of track title"),

        "trackNumberPadding" -> trackNumberPaddingSelect(Full(config.trackNumberPadding), selected => config.setTrackNumberPadding(selected)),

        AttrBindParam("displayIfAllowableGenreEnabled", if (config.allowableGenreEnabled) Text("") else Text("display:none"), "style"),

        "allowableGenreEnabled" -> allowableGenreSelect(
          Full(config.allowableGenreEnabled + ""),
          newVal => {
            if (newVal.toBoolean != config.allowableGenreEnabled) {
              config.setAllowableGenreEnablement(newVal.toBoolean)
            }
          }
        ),

        "allowableGenresOptions" -> hidden(value => setAllowedGenres(value), "", ("id" -> "allowableGenresSelected")),
        "allowableGenresClearIfEmpty" -> hidden(value => setAllowedGenres(""), ""),
        "allowableGenresMultiSelect" -> multiSelect(
          genreOptions
          , config.allowableGenres
          , genres => {
            setAllowedGenres(genres.mkString(","))
          }
          , ("id" -> "allowedGenres"), ("class" -> "multiselect"), ("multiple" -> "multiple")
        ),

        AttrBindParam("displayIfTagTypeEnabled", if (config.tagTypeEnabled) Text("") else Text("display:none"), "style"),
        "tagTypeEnabled" -> hidden(value => {
          if (value.toBoolean != config.tagTypeEnabled) {
            config.setTagTypeEnablement(value.toBoolean)
          }
        }, config.tagTypeEnabled + "", ("value" -> ("" + config.tagTypeEnabled)), ("id" -> "tagTypeEnabled"), ("class" -> "enabled")),

        "tagTypeId3v1Mp3" -%> tagTypeRuleSelect(Full(config.mp3Id3v1Rule), selected => config.setMp3Id3v1Rule(selected)),
        "tagTypesId3v2Version" -%> tagTypeId3v2VersionSelect(Full(config.mp3Id3v2Version), selected => config.setMp3Id3v2Version(selected)),
        "tagTypeId3v2Mp3" -%> tagTypeRuleSelect(Full(config.mp3Id3v2Rule), selected => config.setMp3Id3v2Rule(selected)),
        "tagTypesAuto" -> tagTypesAutoCheckbox(selected => config.setTagTypesAuto(selected), "Change tag types automatically"),
        "hiddenSubmit" -> hidden(() => {
          checkAndSave()
        }),
        "submit" -> (submit("Apply", () => {
          checkAndSave()
        }) % ("onClick" -> "applyClicked=true") % ("class" -> "btn btn-primary btn-large") % ("value" -> "Apply rules") % ("id" -> "settingsSubmit") % ("title" -> "Assesses and fixes your music library according to these rules"))
      )
    }

    doBind(form, config)
  }

  private def embeddedArtCountCheckbox(func: (Boolean) => Any, label: String) = {
    checkboxWithJustTitle(config.embeddedArtCount, func, label)
  }

  private def missingTagsCheckboxes(tags: Seq[Tag], html: NodeSeq): NodeSeq = {

		def checkbox(tag: Tag, html: NodeSeq): NodeSeq = {
      val tagConfig: TagPolicyConfiguration = config.tagConfig(tag)
			bind("missingTags", html,
		     AttrBindParam("id", new Text(tag.name.toLowerCase()), "id"),
				 "required" -> checkboxWithSameTitleAsLabel(tagConfig.required, config.setRequiredTagConfig(tag, _), capify(tag.name), Some("required")),
				 "autopopulate" -> checkboxWithSameTitleAsLabel(tagConfig.autopopulate, config.setAutopopulateTagConfig(tag, _), "Autopopulate", Some("autopopulate"))
			)
		}
		tags.flatMap(tag => checkbox(tag, html))
	}

  private def tagTypeId3v2VersionSelect(default: Box[String], func: (String) => Any): Elem = {
		select(
			List((TagTypePolicy.MP3_ID3V22_KEY, "ID3v2.2"), (TagTypePolicy.MP3_ID3V23_KEY, "ID3v2.3"), (TagTypePolicy.MP3_ID3V24_KEY, "ID3v2.4")),
			default,
			func)
	}

  private def tagTypeRuleSelect(default: Box[String], func: (String) => Any): Elem = {
		select(
			List((TagTypePolicy.TAG_FORMAT_ALLOW, "Ignore"), (TagTypePolicy.TAG_FORMAT_REQUIRE, "Require")),
			default,
			func)
	}

  private def tagTypesAutoCheckbox(func: (Boolean) => Any, label: String) = {
		SHtml.checkbox(config.tagTypesAuto, func, ("title" -> label)) ++ Text(label)
	}

  private def canonicalArtistsSelect(default: Box[String], func: (String) => Any): Elem = {
    select(List(("false", "Allow common aliases"), ("true", "Enforce canonical names instead of aliases"))
      , default, func, ("class" -> "settingsFieldSelectControl"))
	}

  def consolidateTrackArtistsSelect(default: Box[String], func: (String) => Any): Elem = {
    select(List(
      ("allowVarying", "Allow varying track artists within an album"),
      ("enforceOne", "Enforce same track artist throughout an album"))
      , default, func, ("class" -> "settingsFieldSelectControl"))
  }

  private def consolidateTrackArtistsMoveFeaturingArtist(func: (Boolean) => Any, label: String) = {
    SHtml.checkbox(config.consolidateTrackArtistsMoveFeaturingArtist, func, ("title" -> label), ("id" -> "consolidateTrackArtistsMoveFeaturingArtist")) ++ Text(label)
  }

  def trackNumberPaddingSelect(default: Box[String], func: (String) => Any): Elem = {
    select(List(
      ("ignore", model.Configuration.IGNORE),
      ("auto", "Determined by number of tracks in album"),
      ("two", "Two digits"),
      ("three", "Three digits")),
        default,
        func,
        ("class" -> "settingsFieldSelectControl"))
  }

  def allowableGenreSelect(default: Box[String], func: (String) => Any): Elem = {
    select(
      List(("false", "Ignore"), ("true", "Choose from list"))
      , default
      , func
      , ("class" -> "settingsFieldSelectControl")
      , ("id" -> "allowableGenreSelect")
    )
  }

  private def folderFilePatternTypeDefault = {
    Full(
      if (config.folderFileStructureIsCustom) PolicyConfiguration.CUSTOM else config.folderFileStructure
    )
  }

  def fileOrgPatternUpdate(newVal: String) {
    if (newVal != null && newVal.length > 0) config.setFolderFileStructure(newVal)
  }

  /**
	 * Chooses a default library location, falling back to the system default when none is configured.
	 */
  def defaultLibraryLoc(): String = {
    config.library.headOption.getOrElse(model.Configuration.defaultSystemLibraryLocation)
	}

  def embedSelect(default: Box[String], func: (String) => Any): Elem = {
    select(
      List(("IGNORE" -> "Ignore"), ("ADD" -> "Embed art where possible"), ("REMOVE" -> "Remove all embedded art")),
      default,
      func,
      ("class" -> "settingsFieldSelectControl"))
	}

  def sizeSelect(default: Box[String], func: (String) => Any): Elem = {
    select(
      List(
        (model.Configuration.ANY, model.Configuration.ANY),
        ("150x150", "Small (150x150)"),
        ("300x300", "Medium (300x300)"),
        ("500x500", "Large (500x500)"),
        ("900x900", "Very large (900x900)")),
      default,
      func,
      ("class" -> "settingsFieldSelectControl")
    )
  }

  private def checkboxWithJustTitle(default: Boolean, func: Boolean => Any, title: String, clazz: Option[String] = None) = {
    SHtml.checkbox(default, func, "title" -> title, clazz.map(classVal => ( "class" -> classVal )).getOrElse( "" -> "" ))
  }

  private def checkboxWithSameTitleAsLabel(default: Boolean, func: (Boolean) => Any, label: String, clazz: Option[String] = None) = {
    checkboxWithJustTitle(default, func, label, clazz) ++ Text(label)
  }

  def dataSizeSelect(default: Box[String], func: (String) => Any): Elem = {
    select(
      List((65536.toString -> "64 KB"), (131072.toString -> "128 KB"), (262144.toString -> "256 KB"), (327680.toString -> "320 KB"), (524288.toString -> "512 KB"), (1048576.toString -> "1 MB"), (java.lang.Long.MAX_VALUE + "" -> "No limit")),
      default,
      func,
      ("class" -> "settingsFieldSelectControl"))
  }

  def folderFileStructureSelect(default: Box[String], func: (String) => Any): Elem = {
    select(
      List(
        ("<album_artist>/<album_name>/<tracknumber>-<track_name>" -> "artist/album/tracknum-trackname"),
        ("<album_artist>-<album_name>/<tracknumber>-<track_name>" -> "artist-album/tracknum-trackname"),
        (PolicyConfiguration.CUSTOM -> "Custom")),
      default,
      func,
      ("class" -> "settingsFieldSelectControl"),
      ("onchange" -> JE.Call("updateHiddenFileOrgPatternFromChoice", JE.ValById(PolicyConfiguration.FOLDER_FILE_PATTERN_TYPE)).toJsCmd),
      ("id" -> PolicyConfiguration.FOLDER_FILE_PATTERN_TYPE)
    )
  }

  def customFolderFileStructure = {
    text(
      config.folderFileStructure
       // no-op; the hidden file org pattern field carries the submitted value
       , folderFileStructure => {
         () => folderFileStructure
       }
      , ("onchange" -> JE.Call("updateHiddenFileOrgPatternFromCustom", JE.ValById(PolicyConfiguration.CUSTOM_FOLDER_FILE_PATTERN_TYPE)).toJsCmd)
      , ("style" -> (if (config.folderFileStructureIsCustom) "" else "display:none" ))
      , ("id" -> PolicyConfiguration.CUSTOM_FOLDER_FILE_PATTERN_TYPE)
      , ("class" -> "customFilePatternTextControl")
    )
  }

  def moveFilesAutomaticallySelect(default: Box[String], func: (String) => Any): Elem = {
    select(
      List("AUTOMATICALLY" -> "Automatically", "MANUALLY" -> "Manually"),
      default,
      func,
      ("class" -> "settingsFieldSelectControl"))
  }

  def runStoreExceptionsToS(closure: => Unit) {
    try {
      closure
    } catch {
      case e: Throwable => S.error("configProgress", configErrorMsg(e))
    }
  }

  private def setAllowedGenres(genreNames: String) {
    config.setAllowedGenres(genreNames)
  }

  /**
   * Combines the genre tree options with selected genres that are not part of the tree.
   */
  private def genreOptions: Seq[(String, String)] = {

    def nodeTuple(t: GenreNode) = (t.getName, t.getName)

    def flattenGenreTree(genreNode: GenreNode): Seq[(String, String)] = {
       List(nodeTuple(genreNode)) ++ genreNode.getChildren.flatMap(childGenre => flattenGenreTree(childGenre))
    }

    // treat roots as separate list
    val rootOptions: Seq[(String, String)] = Configuration.genreRoots.map(n => nodeTuple(n))

    // Genres and children that are defined as allowed in policy system
    val allOptions: Seq[(String, String)] = Configuration
      .genreRoots
      .flatMap(root => root.getChildren.flatMap(g => flattenGenreTree(g)))
      .distinct
      .diff(rootOptions)
      .sortBy(nodeAndName => nodeAndName._1)

    // Genres that are currently selected but not defined to be allowed in policy system
    val selectedOptions = config.allowableGenres.map(genreString => nodeTuple(new MutableGenreNode(genreString))).distinct.diff(rootOptions ++ allOptions)
    rootOptions ++ allOptions ++ selectedOptions
  }

  def configProgressMsg(thisProgress: PolicyConfigurationProgress) = {
    configProgressTable(progressImg(thisProgress),
      Text(thisProgress.getMessage))
  }

  def configErrorMsg(e: Throwable) = {
    configProgressError(List(
      Text(e.getMessage + " Changes have not been made."),
      <span id="showConfigDetails">{ SHtml.a(Text(" (show details)"),
          Show("hideConfigDetails") &
          Hide("showConfigDetails") &
          JqUtil.slideDown(Jq("#configDetail"))
          )}</span>,
      <span id="hideConfigDetails" style="display:none">{ SHtml.a(Text(" (hide details)"),
          Hide("hideConfigDetails") &
          Show("showConfigDetails") &
          JqUtil.slideUp(Jq("#configDetail"))
          )}</span>,
      <pre id="configDetail" style="display:none">{ExceptionUtils.getStackTrace(e)}</pre>
    ))
  }

  def configProgressError(msgs: NodeSeq) = {
    configProgressTable(<img src={IconSet.path + "/cross.png"}/>, msgs)
  }

  def configProgressTable(icon: NodeSeq, msg: NodeSeq) = {
    <table id="configProgressMessage"><tr>
	  	<td style="vertical-align:middle">{icon}</td>
	  	<td style="vertical-align:middle">{msg}</td>
      </tr></table>
  }

  def progressImg(thisProgress: PolicyConfigurationProgress) = {
    if (thisProgress.wasSuccessful) <img src={IconSet.path + "/tick.png"}/> else <img src={IconSet.path + "/cross.png"}/>
  }

  def fileOrgVars(html: NodeSeq) = {
    RegexBasedFileOrgPatternLexer.VARIABLES.flatMap(variable => {
      bind("variable", html,
          "syntax" -> variable.syntax,
          "description" -> variable.description)
	  })
  }

  def customFolderFileStructureHelp(html: NodeSeq) = {
    bind("customHelpDiv", html,
      AttrBindParam("id", Text("customFolderFileStructureHelp"), "id"),
      AttrBindParam("style", if (config.folderFileStructureIsCustom) Text("") else Text("display:none"), "style")
    )
  }

  def lazyLoadScript(html: NodeSeq) = {
    Script(Alert("hi from snippet"))
	}

  def showActivityIfSettingsChanged = {
    def showActivityStream = {
      <script type="text/javascript" charset="utf-8">{ js.JsCmds.OnLoad(JE.Call("onActivateActivity").cmd).toJsCmd }</script>
    }
    if (SettingsChanged.get) showActivityStream else Text("")
  }
}
