/*
 * Builds a tag-type policy whose enforcement command checks MP3 tags against one ID3v1 rule and
 * one ID3v2 rule, joined by All. Each rule is picked from string properties in the configuration
 * field, so updateConfiguration must run before enforce. Settings are read again on every enforce
 * call. Values that are not recognised throw IllegalStateException only at that point.
 */
package com.talvolor.bliss.music.policy.tag.tagtype

import com.talvolor.bliss.client.MusicPolicyConfiguration
import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.Compliance
import com.talvolor.bliss.music.policy.{DefaultMusicPolicy, MusicPolicyName, NullPolicyContext, PolicyContext, ToleranceAutomaticFixerPolicyCommand}
import com.talvolor.bliss.platform.lookup.{IdentityQueryModifier, QueryModifier}
import com.talvolor.bliss.platform.model.Platform

class TagTypePolicy extends DefaultMusicPolicy[PolicyContext] {
	
	import TagTypePolicy._
	
	/**
	 * @inheritdoc
	 */
	override def enforce(): ToleranceAutomaticFixerPolicyCommand[TagTypeComplianceFromParts] = {
		// Each call builds a new assessor from the current settings, and onlyDefinites wraps it.
		ToleranceAutomaticFixerPolicyCommand.onlyDefinites(getTagTypeAssessor)
	}
	
	private def getTagTypeAssessor = new Mp3TagTypeAssessor(getTagTypeRules)
	
	override def getFriendlyName(): String = "Tag types"
	
	private def getTagTypeRules = new All(getId3v1, getId3v2)
	
	private def getId3v1: TagTypeRule = {
		// A missing ID3v1 setting becomes "allow". Any value other than "allow" or "require",
		// including "disallow", throws. For example, "require" with changeTypes=AUTOMATICALLY
		// gives RequireId3v1AutoTagTypeRule.
		val setting = typeRuleConfigOrDefaultAllow(configuration getProperty MP3_ID3V1_KEY)
		setting match {
			case null | TAG_FORMAT_ALLOW => AllowId3v1TagTypeRule
			case TAG_FORMAT_REQUIRE =>
				ruleIfAuto(
					whenAuto = RequireId3v1AutoTagTypeRule,
					whenManual = RequireId3v1TagTypeRule
				)
			case unknown => throw new IllegalStateException("Not supported for ID3v1: " + unknown)
		}
	}
	
	/**
	 * The trailing empty parameter list is applied automatically at each call, so isAuto is read
	 * whenever a require rule is chosen.
	 */
	private def ruleIfAuto(whenAuto: TagTypeRule, whenManual: TagTypeRule)(): TagTypeRule = {
		if (isAuto) whenAuto else whenManual
	}
	
	private def getId3v2: TagTypeRule = {
		// Passing require as a function means the automatic/manual lookup runs only when the key's
		// value is "require".
		def ruleForKey(key: String, allow: TagTypeRule, require: () => TagTypeRule): TagTypeRule = {
			configuration getProperty key match {
				case null | TAG_FORMAT_ALLOW => allow
				case TAG_FORMAT_REQUIRE => require()
				case unknown => throw new IllegalStateException("Not supported for " + key + ": " + unknown)
			}
		}
		
		// The mp3Id3v2 value names which version key to read next. For example,
		// mp3Id3v2=mp3Id3v24, mp3Id3v24=require and changeTypes=MANUALLY give
		// RequireId3v24TagTypeRule.
		val id3v2Version = getId3v2Version
		val rule = id3v2Version match {
			case MP3_ID3V22_KEY =>
				ruleForKey(key = MP3_ID3V22_KEY, allow = AllowId3v22TagTypeRule,
					require = () => ruleIfAuto(
						whenAuto = RequireId3v22AutoTagTypeRule,
						whenManual = RequireId3v22TagTypeRule
					)
				)
			case MP3_ID3V23_KEY =>
				ruleForKey(key = MP3_ID3V23_KEY, allow = AllowId3v23TagTypeRule,
					require = () => ruleIfAuto(
						whenAuto = RequireId3v23AutoTagTypeRule,
						whenManual = RequireId3v23TagTypeRule
					)
				)
			case MP3_ID3V24_KEY =>
				ruleForKey(key = MP3_ID3V24_KEY, allow = AllowId3v24TagTypeRule,
					require = () => ruleIfAuto(
						whenAuto = RequireId3v24AutoTagTypeRule,
						whenManual = RequireId3v24TagTypeRule
					)
				)
			case unknown => throw new IllegalStateException(unknown + " is not supported")
		}
		rule
	}
	
	private def getId3v2Version: String = {
		configuration getProperty MP3_ID3V2_KEY match {
			// With no mp3Id3v2 setting, the ID3v2.3 key is used.
			case null => MP3_ID3V23_KEY
			case p => p
		}
	}
	
	private def isAuto: Boolean = {
		val optionString = configuration getProperty TAG_TYPE_AUTO_KEY
		optionString match {
			// Only the exact, case-sensitive "AUTOMATICALLY" counts as automatic. A missing value,
			// "MANUALLY" or any other value means manual.
			case TAG_TYPE_AUTO_TRUE => true
			case _ => false
		}
	}
	
	/**
	 * @return either a non-null property or something sensible
	 */
	private def typeRuleConfigOrDefaultAllow(property: String) = property match {
		case null => TAG_FORMAT_ALLOW
		case prop => prop
	}
	
	/**
	 * Stores the configuration for later rule building and leaves queries unchanged.
	 */
	override def updateConfiguration(configuration: MusicPolicyConfiguration): QueryModifier = {
		this.configuration = configuration
		IdentityQueryModifier
	}
	
	override def getContext(platform: Platform): PolicyContext = NullPolicyContext.INSTANCE
	
	/**
	 * Accepts every configuration, so bad values show up only when enforce builds the rules.
	 */
	override def validateConfiguration(config: MusicPolicyConfiguration): Unit = {
	
	}
	
	var configuration: MusicPolicyConfiguration = _
}

object TagTypePolicy {
	val MP3_ID3V1_KEY = "mp3Id3v1"
	val MP3_ID3V2_KEY = "mp3Id3v2"
	/**
	 * These three keys also serve as the accepted values of mp3Id3v2.
	 */
	val MP3_ID3V22_KEY = "mp3Id3v22"
	val MP3_ID3V23_KEY = "mp3Id3v23"
	val MP3_ID3V24_KEY = "mp3Id3v24"
	
	val TAG_FORMAT_ALLOW = "allow"
	val TAG_FORMAT_REQUIRE = "require"
	val TAG_FORMAT_DISALLOW = "disallow"
	
	val TAG_TYPE_AUTO_KEY = "changeTypes"
	val TAG_TYPE_AUTO_TRUE = "AUTOMATICALLY"
	val TAG_TYPE_AUTO_FALSE = "MANUALLY"
	
	/**
	 * The policy name comes from this class's fully qualified name.
	 */
	val POLICY_NAME = MusicPolicyName.valueOf(classOf[TagTypePolicy].getName)
}
