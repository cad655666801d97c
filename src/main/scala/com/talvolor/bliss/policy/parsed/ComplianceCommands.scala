package com.talvolor.bliss.policy.parsed

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.Compliance
import com.talvolor.bliss.music.policy.EvaluationParameters
import com.talvolor.bliss.policy.parsed.Expression.{AnyExpression, RootIdentifierExpression, SingleIdentifierExpression}

/**
  * A parsed "noncompliant ..." command: assesses an album.
  */
trait ParsedComplianceCommand {
  def eval(album: Album, params: EvaluationParameters, classLoader: ClassLoader): Compliance[_]
}

/**
  * The "when ..." part of a command, which decides what the condition is about.
  */
trait ComplianceCommandBuilder {
  def newParsedComplianceCommand(tagName: String, forReason: Option[String], reason: Expression[String],
                                 otherwise: Expression[String], resp: Seq[ScriptResponse]): ParsedComplianceCommand
}

/**
  * when condition: the condition is about the album.
  */
case class AlbumCompliance(when: Expression[Boolean]) extends ComplianceCommandBuilder {
  override def newParsedComplianceCommand(tagName: String, forReason: Option[String], reason: Expression[String],
                                          otherwise: Expression[String], resp: Seq[ScriptResponse]): ParsedComplianceCommand =
    NonCompliant(tagName, forReason, reason, when, otherwise, resp)
}

/**
  * when track condition: the album is noncompliant when the condition holds for any of its tracks.
  */
case class TrackCompliance(when: Expression[Boolean]) extends ComplianceCommandBuilder {
  override def newParsedComplianceCommand(tagName: String, forReason: Option[String], reason: Expression[String],
                                          otherwise: Expression[String], resp: Seq[ScriptResponse]): ParsedComplianceCommand =
    NonCompliant(tagName, forReason, reason,
      AnyExpression(SingleIdentifierExpression[AnyRef](RootIdentifierExpression(), SingleIdentifier("tracks", Nil)), when),
      otherwise, resp)
}
