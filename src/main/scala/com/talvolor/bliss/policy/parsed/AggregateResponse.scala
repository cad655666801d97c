package com.talvolor.bliss.policy.parsed

import com.talvolor.bliss.music.policy.{EvaluationParameters, ResponseHolder, ResponseHolders}

/**
 * Create compound response element.
 *
 * @param desc              how the compound should be named
 * @param subjectCollection which elements to aggregate. The collection is going to be iterated over and each element
 *                          is going to be used as subject to fill out for supplied response.
 * @param resp              response to create.
 */
case class AggregateResponse(desc: Expression[String],
                             subjectCollection: Expression[_],
                             resp: ScriptResponse)
  extends ScriptResponse {

  import scala.collection.JavaConverters._

  override def createResponseHolder(ctx: Any, scope: Any, evalParams: EvaluationParameters, classLoader: ClassLoader): Option[ResponseHolder] = {

    // Both Scala and Java iterables are accepted; any other result fails with a MatchError.
    val iter: Iterable[Any] = subjectCollection.eval(ctx, scope, evalParams) match {
      case col: Iterable[_] => col
      case col: java.lang.Iterable[_] => col.asScala
    }

    // Each element becomes the inner response's context, with the outer context as its scope;
    // elements yielding no holder are dropped.
    iter.map { case subjElem => this.resp.createResponseHolder(subjElem, ctx, evalParams, classLoader) }
      .filter(_.isDefined)
      .map(_.get)
      .toList match {
      // When no element yields a holder, no aggregate is created at all.
      case Nil => None
      case nonEmpty: List[ResponseHolder] => Some(ResponseHolders.aggregated(desc.eval(ctx, scope, evalParams), nonEmpty.asJava))
    }
  }

  /**
   * The reason goes to the per-element response, not the aggregate.
   */
  override def withNonComplianceReason(reason: Expression[String]): AggregateResponse = AggregateResponse(desc, subjectCollection, resp.withNonComplianceReason(reason))
}
