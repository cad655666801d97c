/*
 * Checks an album against one tag rule: the boolean `when` expression decides whether that tag is
 * reported noncompliant or compliant. In both cases `reason` supplies the headline text of the
 * result. The noncompliant part also carries an abbreviated reason and responses built from
 * `resp`. The compliant part uses the `otherwise` text instead. Any throwable raised during the
 * assessment yields an unknown compliance.
 */
package com.talvolor.bliss.policy.parsed

import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model._
import com.talvolor.bliss.music.policy.EvaluationParameters
import com.talvolor.bliss.music.policy.tagsync.model.DefaultIndividualTagComplianceAssessmentPart
import com.talvolor.bliss.platform.storage.{Tag, Tags}
import com.google.common.base.Optional
import org.apache.commons.lang.StringUtils
import org.apache.log4j.Logger

import scala.collection.JavaConversions._

/**
 * When some expression evaluates to true the album is not compliant.
 *
 */
case class NonCompliant(tagName: String,
                        forReason: Option[String],
                        reason: Expression[String],
                        when: Expression[Boolean],
                        otherwise: Expression[String] = new Expression.StringLiteralExpression("Compliant"),
                        resp: Seq[ScriptResponse] = List.empty) extends ParsedComplianceCommand {
  val LOG: Logger = Logger.getLogger(NonCompliant.getClass)

  /**
   * The class loader defaults to the one that loaded NonCompliant; it locates the thumbnail and is
   * passed to every response holder.
   */
  def eval(album: Album, params: EvaluationParameters, classLoader: ClassLoader = classOf[NonCompliant].getClassLoader): Compliance[_] =
  //noinspection NoReturnTypeScalaInspection
    try {
      // A missing resource gives an absent Optional rather than an error.
      def findThumbnail() = Optional.fromNullable(classLoader.getResource("thumbnail.png"))

      when.eval(album, album, params) match {
        // Reason is evaluated twice; for example, an 80-character reason is cut by abbreviate to
        // 57 characters plus "...".
        case true => new DefaultComplianceFromParts(
          album,
          reason.eval(album, album, params),
          new DefaultIndividualTagComplianceAssessmentPart(
            Tag.valueOf(tagName),
            forReason.getOrElse(Tags.toFriendlyName(Tag.valueOf(tagName))),
            ComplianceState.NONCOMPLIANT,
            StringUtils.abbreviate(reason.eval(album, album, params), 60),
            seqAsJavaList(resp.flatMap(_.createResponseHolder(album, album, params, classLoader))),
            findThumbnail()
          )
        )
        // No responses are attached when compliant.
        case false => new DefaultComplianceFromParts(
          album,
          reason.eval(album, album, params),
          DefaultIndividualTagComplianceAssessmentPart.withThumbnail(
            Tag.valueOf(tagName),
            forReason.getOrElse(Tags.toFriendlyName(Tag.valueOf(tagName))),
            ComplianceState.COMPLIANT,
            otherwise.eval(album, album, params),
            findThumbnail()
          )
        )
      }
    } catch {
      case t: Throwable =>
        // With the default otherwise, this reads "Failed to assess whether compliant", also when
        // otherwise itself throws.
        val msg: String = "Failed to assess whether " + (try otherwise.eval(album, album, params) catch {
          case _: Throwable => "Compliant"
        }).toLowerCase
        // The trace goes to standard error.
        t.printStackTrace()
        ComplianceFactory.unknown(msg,
          ImmutableComplianceError.valueOf(msg, t))
    }

}
