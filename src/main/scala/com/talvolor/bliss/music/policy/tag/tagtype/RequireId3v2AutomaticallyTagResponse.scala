/*
 * A configuration change response that makes the tag type policy require an ID3v2 tag and turns on
 * automatic tagging. updateConfiguration reads the configured ID3v2 version, and if that property
 * is not a String it stores the ID3v2.3 key and uses it instead. It then marks that version as
 * required and enables automatic tagging, while execution reports success at zero cost or failure
 * based on the progress result.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.music.policy.{PolicyActivityResponseType, ConfigurationChangeResponse}
import com.talvolor.bliss.client.{MusicPolicyConfiguration, PolicyConfigurationProgress}
import com.talvolor.bliss.model.Execution
import com.talvolor.bliss.music.policy.FailedResponseExecution
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution

class RequireId3v2AutomaticallyTagResponse extends ConfigurationChangeResponse with Serializable {

  override def getDescription(): String = "Change rules to add ID3v2 tags automatically for all albums"

  override def getTitle(): String = "Add ID3v2 tags to all albums"

  def getType(): PolicyActivityResponseType = PolicyActivityResponseType.UNKNOWN

  override def policyName() = TagTypePolicy.POLICY_NAME
  
  override def updateConfiguration(currentConfiguration: MusicPolicyConfiguration): MusicPolicyConfiguration = {
    // A var so that the default version written in the fallback branch carries into the final
    // update chain rather than being lost.
    var config = currentConfiguration
    // Without an ID3v2 version configured, default to ID3v2.3
    val tagVersion = currentConfiguration.getProperty(TagTypePolicy.MP3_ID3V2_KEY) match {
      case x: String => x
      case _ => config = config.updateProperty(TagTypePolicy.MP3_ID3V2_KEY, TagTypePolicy.MP3_ID3V23_KEY); TagTypePolicy.MP3_ID3V23_KEY
    }

    // The version value is itself used as a property key, so with the fallback the ID3v2.3 key is
    // set to the require format.
    config.updateProperty(tagVersion, TagTypePolicy.TAG_FORMAT_REQUIRE)
          .updateProperty(TagTypePolicy.TAG_TYPE_AUTO_KEY, TagTypePolicy.TAG_TYPE_AUTO_TRUE)
  }

  override def execution(progress: PolicyConfigurationProgress): Execution =
    if (progress.wasSuccessful())
      SuccessfulResponseExecution.costing(0).message("Changed rules to require an ID3v2 tag")
    else FailedResponseExecution.message("Couldn't change rules to require an ID3v2 tag")
}
