package com.talvolor.bliss.policy.parsed

import java.lang.reflect.Constructor

import com.talvolor.bliss.model.{Album, Track}
import com.talvolor.bliss.music.policy.{EvaluationParameters, Response, ResponseHolder, ResponseHolders}
import com.talvolor.bliss.platform.storage.{StorageNode, Tag}
import com.talvolor.util.{Option => TOption}

import scala.collection.JavaConverters._

/**
  * A fix offered by a parsed policy command, built for one context.
  */
trait ScriptResponse {

  /**
    * None when there is nothing to offer for this context.
    */
  def createResponseHolder(ctx: Any, scope: Any, evalParams: EvaluationParameters, classLoader: ClassLoader): Option[ResponseHolder]

  def withNonComplianceReason(reason: Expression[String]): ScriptResponse
}

object ScriptResponse {

  /**
    * The files a response changes: those of the context when it is an album or track, else those
    * of the scope.
    */
  def storageNodes(ctx: Any, scope: Any): java.util.Collection[_ <: StorageNode] = ctx match {
    case album: Album => album.getStorageNodes
    case track: Track => track.getStorageNodes
    case _ => scope match {
      case album: Album => album.getStorageNodes
      case track: Track => track.getStorageNodes
      case other => throw new IllegalArgumentException("No files to change in " + ctx + " or " + other)
    }
  }
}

case class SetTagData(tagName: String, expr: Expression[_])

/**
  * Set TAG to value, ... [as "description"]: writes the values to the tags of the context's files.
  */
case class SetTagResponse(data: List[SetTagData], desc: Option[Expression.StringLiteralExpression] = None) extends ScriptResponse {

  override def createResponseHolder(ctx: Any, scope: Any, evalParams: EvaluationParameters, classLoader: ClassLoader): Option[ResponseHolder] = {
    val nodes = ScriptResponse.storageNodes(ctx, scope)
    val values = data.map(d => Tag.fromFriendlyName(d.tagName) -> Values.asString(d.expr.eval(ctx, scope, evalParams)))
    val title = desc.map(_.value).getOrElse(values.map(_._1.name).mkString("Set ", ", ", ""))
    if (nodes.isEmpty) None
    else values match {
      // A value the files already have offers no response.
      case List((tag, value)) =>
        val response = com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse.ignoreAlreadyChanged(TOption.some(title), nodes, tag, value)
        if (response.isPresent) Some(ResponseHolders.ofResponse(response.get)) else None
      case _ =>
        Some(ResponseHolders.ofResponse(new com.talvolor.bliss.music.policy.tagsync.model.SetTagResponse(TOption.some(title), nodes, values.toMap.asJava)))
    }
  }

  override def withNonComplianceReason(reason: Expression[String]): SetTagResponse = this
}

/**
  * A response class named by the script, e.g. a.b.SomeResponse(arg): it is made with the context
  * followed by the arguments, or with the arguments alone.
  */
case class JavaResponse(className: List[String], params: List[Expression[_]] = Nil) extends ScriptResponse {

  override def createResponseHolder(ctx: Any, scope: Any, evalParams: EvaluationParameters, classLoader: ClassLoader): Option[ResponseHolder] = {
    val cls = Class.forName(className.mkString("."), true, classLoader)
    val args = params.map(_.eval(ctx, scope, evalParams))
    val candidates = Seq(ctx :: args, args)
    val made = candidates.view.flatMap(a => cls.getConstructors.toSeq.flatMap(c => construct(c, a))).headOption
    made match {
      case Some(response: Response) => Some(ResponseHolders.ofResponse(response))
      case Some(other) => throw new IllegalArgumentException(other + " is not a " + classOf[Response].getSimpleName)
      case None => throw new IllegalArgumentException("No constructor of " + cls.getName + " takes " + args)
    }
  }

  private def construct(constructor: Constructor[_], args: List[Any]): Option[Any] = {
    if (constructor.getParameterCount != args.size) None
    else {
      val converted = constructor.getParameterTypes.toSeq.zip(args).map { case (t, a) => Identifiers.convert(t, a) }
      if (converted.forall(_.isDefined)) Some(constructor.newInstance(converted.map(_.get): _*)) else None
    }
  }

  override def withNonComplianceReason(reason: Expression[String]): JavaResponse = this
}

/**
  * if condition response: offers the response only when the condition holds.
  */
case class ConditionalResponse(condition: Expression[Boolean], resp: ScriptResponse) extends ScriptResponse {

  override def createResponseHolder(ctx: Any, scope: Any, evalParams: EvaluationParameters, classLoader: ClassLoader): Option[ResponseHolder] =
    if (condition.eval(ctx, scope, evalParams)) resp.createResponseHolder(ctx, scope, evalParams, classLoader) else None

  override def withNonComplianceReason(reason: Expression[String]): ConditionalResponse =
    ConditionalResponse(condition, resp.withNonComplianceReason(reason))
}
