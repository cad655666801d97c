package com.talvolor.bliss.policy.parsed

import java.util.Collections

import com.google.common.base.Function
import com.talvolor.bliss.model.Album
import com.talvolor.bliss.music.conceptual.model.{Compliance, ComplianceAssessmentPart, ComplianceExecution, ComplianceFactory, ImmutableComplianceError}
import com.talvolor.bliss.music.policy.TextualPolicyCommand.FunctionExecutionContext
import com.talvolor.bliss.music.policy.{ComplianceExecutions, EvaluationParametersBuilder, TextualPolicyCommand}
import com.talvolor.bliss.platform.activity.ActivityLog
import com.talvolor.bliss.platform.model.Platform

/**
  * A policy command written in the policy command language, e.g.
  * noncompliant "TRACK_NAME" because "Names are blank" when track name.get = "" { fixedby ... }.
  * The code is parsed once per distinct text.
  */
class ParsedPolicyCommand(code: String, classLoader: ClassLoader) extends TextualPolicyCommand {

  override def execute(album: Album, platform: Platform, activityLog: ActivityLog): ComplianceExecution[_ <: Compliance[_ <: ComplianceAssessmentPart]] = {
    val compliance = ParsedPolicyCommand.getOrParseCommand(code) match {
      case Right(command) => command.eval(album, new EvaluationParametersBuilder().build(), classLoader)
      case Left(message) =>
        activityLog.log(ActivityLog.Level.ERROR, message)
        ComplianceFactory.unknown(message, ImmutableComplianceError.valueOf(message, new IllegalArgumentException(message)))
    }
    ComplianceExecutions.free(compliance)
  }

  /**
    * The command gives no values of its own: the value is passed on unchanged.
    */
  override def asFunction[T](): Function[FunctionExecutionContext[T], _ <: java.util.Collection[T]] =
    new Function[FunctionExecutionContext[T], java.util.Collection[T]] {
      override def apply(input: FunctionExecutionContext[T]): java.util.Collection[T] = Collections.singletonList(input.initialValue)
    }

  override def toString: String = getClass.getSimpleName + "[" + code + "]"
}

object ParsedPolicyCommand {
  private val cmdCache = scala.collection.mutable.Map[String, Either[String, ParsedComplianceCommand]]()

  /**
    * Failures are cached too, as their message.
    */
  def getOrParseCommand(code: String): Either[String, ParsedComplianceCommand] = synchronized {
    cmdCache.getOrElseUpdate(code, PolicyCommandParser.parse(code) match {
      case PolicyCommandParser.Success(command, _) => Right(command)
      case failure: PolicyCommandParser.NoSuccess => Left("Couldn't parse policy command: " + failure.msg + " at " + failure.next.pos + " in " + code)
    })
  }
}
