/*
 * A do-nothing EditSession: toggles and configuration updates are ignored, committing yields the
 * null edit, lookups find nothing, and the enabled flags keep the trait's None.
 */
package com.talvolor.bliss.ui.model

import com.talvolor.bliss.client.{ConfigurationEdit, MusicPolicyConfiguration, NullPolicyConfigurationEdit}
import com.talvolor.bliss.music.policy.MusicPolicyName

object UninitialisedEditSession extends EditSession {

  override def enableCoverArt(enable: Boolean): Unit = {}
  override def enableFileOrg(enable: Boolean): Unit = {}
  override def enableTagSync(enable: Boolean): Unit = {}
  override def enableAlbumIntegrity(enable: Boolean): Unit = {}
  override def enableTagType(enable: Boolean): Unit = {}

  override def coverArtConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration): Unit = {}
  override def fileOrgConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration): Unit = {}
  override def tagSyncConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration): Unit = {}
  override def albumIntegrityConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration): Unit = {}
  override def tagTypeConfigUpdate(update: MusicPolicyConfiguration => MusicPolicyConfiguration): Unit = {}

  /**
   * Returns the shared null edit instead of null, so callers can run the commit path without
   * checking for this session.
   */
  override def prepareCommit: ConfigurationEdit = NullPolicyConfigurationEdit.INSTANCE

  override def postCommit: Unit = {}

  /**
   * The inferred result type is None.type, which still conforms to the trait's Option[String].
   */
  def find(policyName:MusicPolicyName, configKey:String) = None
  def findTagConfig():Iterable[Nothing] = Iterable.empty
}
