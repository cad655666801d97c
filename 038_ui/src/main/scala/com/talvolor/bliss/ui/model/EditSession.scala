/*
 * Defines how a UI edit session switches five music policies on or off, changes their
 * configurations and produces an edit to commit, and provides a companion that reads each policy's
 * current configuration from the client and opens an edit on it. Changes arrive as functions from
 * one configuration to the next, so a session applies them to whatever configuration it holds
 * rather than receiving a whole replacement. Every companion accessor is a def, so each call
 * queries the client again instead of reusing an earlier result.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.client.{ConfigurationEdit, MusicPolicyConfiguration, NullPolicyConfigurationEdit, PolicyConfigurationEdit}
import com.talvolor.bliss.music.policy.albumintegrity.AlbumIntegrityPolicy
import com.talvolor.bliss.music.policy.coverartpolicy.CoverArtPolicy
import com.talvolor.bliss.music.policy.fileorg.FileOrgPolicy
import com.talvolor.bliss.music.policy.tag.tagtype.TagTypePolicy
import com.talvolor.bliss.music.policy.tagsync.model.TagSyncPolicyName
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration
import com.talvolor.bliss.music.policy.{MusicPolicyName, NullMusicPolicyConfiguration}

trait EditSession {
  def enableCoverArt(enable:Boolean):Unit
  def enableFileOrg(enable:Boolean):Unit
  def enableTagSync(enable:Boolean):Unit
  def enableAlbumIntegrity(enable:Boolean):Unit
  def enableTagType(enable:Boolean):Unit

  def coverArtConfigUpdate(update:MusicPolicyConfiguration => MusicPolicyConfiguration):Unit
  def fileOrgConfigUpdate(update:MusicPolicyConfiguration => MusicPolicyConfiguration):Unit
  def tagSyncConfigUpdate(update:MusicPolicyConfiguration => MusicPolicyConfiguration):Unit
  def albumIntegrityConfigUpdate(update:MusicPolicyConfiguration => MusicPolicyConfiguration):Unit
  def tagTypeConfigUpdate(update:MusicPolicyConfiguration => MusicPolicyConfiguration):Unit

  def prepareCommit:ConfigurationEdit
  def postCommit:Unit

  /**
   * None here means the session cannot tell whether the policy is enabled, which is different from
   * Some(false); implementations that do not override these report None.
   */
  def isCoverArtEnabled:Option[Boolean] = None
  def isFileOrgEnabled:Option[Boolean] = None
  def isTagSyncEnabled:Option[Boolean] = None
  def isTagTypeEnabled:Option[Boolean] = None
  def isAlbumIntegrityEnabled:Option[Boolean] = None

  def find(policyName:MusicPolicyName, configKey:String):Option[String]
  def findTagConfig():Iterable[TagPolicyConfiguration]
}

object EditSession {
  // Falls back to the null configuration when no client is available
  private def policy(name:MusicPolicyName):MusicPolicyConfiguration =
    Configuration.clientBox.map(_.findPolicyConfigurations(name)).getOrElse(NullMusicPolicyConfiguration.INSTANCE)
  def coverArtPolicy: MusicPolicyConfiguration = policy(CoverArtPolicy.NAME)
  def fileOrgPolicy: MusicPolicyConfiguration = policy(FileOrgPolicy.NAME)
  def tagSyncPolicy: MusicPolicyConfiguration = policy(TagSyncPolicyName.NAME)
  def albumIntegrityPolicy: MusicPolicyConfiguration = policy(AlbumIntegrityPolicy.Name)
  def tagTypePolicy: MusicPolicyConfiguration = policy(TagTypePolicy.POLICY_NAME)

  /**
   * Uses the same client fallback as policy, returning the null edit when no client is present; in
   * that case a configuration from the accessors below is already the null configuration.
   */
  def startPolicyConfigurationEdit(policy: MusicPolicyConfiguration):PolicyConfigurationEdit =
    Configuration.clientBox.map(_.startConfigurationEdit(policy)).getOrElse(NullPolicyConfigurationEdit.INSTANCE)

  /**
   * Each call fetches the policy configuration and starts an edit on it again; nothing is kept
   * between calls.
   */
  def newCoverArtEdit:PolicyConfigurationEdit = startPolicyConfigurationEdit(coverArtPolicy)
  def newFileOrgEdit:PolicyConfigurationEdit = startPolicyConfigurationEdit(fileOrgPolicy)
  def newTagSyncEdit:PolicyConfigurationEdit = startPolicyConfigurationEdit(tagSyncPolicy)
  def newAlbumIntegrityEdit:PolicyConfigurationEdit = startPolicyConfigurationEdit(albumIntegrityPolicy)
  def newTagTypeEdit:PolicyConfigurationEdit = startPolicyConfigurationEdit(tagTypePolicy)

}
