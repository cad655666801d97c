package com.talvolor.bliss.policy.parsed

import java.util.regex.Pattern

import com.talvolor.bliss.music.policy.EvaluationParameters

import scala.collection.JavaConverters._

/**
  * A node of a parsed policy command. Expressions are evaluated against a context, the object the
  * expression is about (an album, a track, an element being iterated), and a scope, the context
  * that encloses it.
  */
trait Expression[+T] {
  def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): T
}

object Expression {

  case class TrueExpression() extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean = true
  }

  case class FalseExpression() extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean = false
  }

  case class StringLiteralExpression(value: String) extends Expression[String] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): String = value
  }

  case class IntegerExpression(value: Int) extends Expression[Int] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Int = value
  }

  /**
    * The context itself: the start of every identifier chain.
    */
  case class RootIdentifierExpression() extends Expression[AnyRef] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): AnyRef = ctx.asInstanceOf[AnyRef]
  }

  /**
    * One step of an identifier chain, e.g. the "name" of "artists.iterator.next.name": calls the
    * method of that name (or its getter, "getName" or "isName") on the value of the parent. At the
    * start of a chain an identifier the context lacks is looked up on the scope.
    */
  case class SingleIdentifierExpression[T](parent: Expression[_], identifier: SingleIdentifier) extends Expression[T] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): T = {
      val args = identifier.params.map(_.eval(ctx, scope, evalParams))
      val result = parent match {
        case RootIdentifierExpression() =>
          Identifiers.resolve(ctx, identifier.id, args).orElse(Identifiers.resolve(scope, identifier.id, args)) match {
            case Some(value) => value
            case None => throw new IllegalArgumentException("No " + identifier.id + " in " + ctx)
          }
        case _ =>
          val target = parent.eval(ctx, scope, evalParams)
          Identifiers.resolve(target, identifier.id, args).getOrElse(
            throw new IllegalArgumentException("No " + identifier.id + " in " + target))
      }
      result.asInstanceOf[T]
    }
  }

  case class ToStringExpression(expr: Expression[_]) extends Expression[String] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): String =
      Values.asString(expr.eval(ctx, scope, evalParams))
  }

  /**
    * The texts of the expressions joined, e.g. the reason "Artist " + name.
    */
  case class StringListExpression(exprs: List[Expression[String]]) extends Expression[String] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): String =
      exprs.map(_.eval(ctx, scope, evalParams)).mkString
  }

  case class ToBooleanExpression(expr: Expression[_]) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean =
      Values.asBoolean(expr.eval(ctx, scope, evalParams))
  }

  /**
    * The most common element of a collection; the first met wins a tie. Null when empty.
    */
  case class ModeExpression[T](expr: Expression[_]) extends Expression[T] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): T = {
      val elements = Values.elements(expr.eval(ctx, scope, evalParams))
      val mode = if (elements.isEmpty) null else {
        val counts = elements.groupBy(identity).mapValues(_.size)
        elements.maxBy(e => (counts(e), -elements.indexOf(e)))
      }
      mode.asInstanceOf[T]
    }
  }

  case class RegexMatchExpression(subject: Expression[_], regex: String) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean = {
      val pattern = Pattern.compile(regex)
      Values.elements(subject.eval(ctx, scope, evalParams)).exists(v => pattern.matcher(Values.asString(v)).matches())
    }
  }

  case class RegexFindExpression(subject: Expression[_], regex: String) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean = {
      val pattern = Pattern.compile(regex)
      Values.elements(subject.eval(ctx, scope, evalParams)).exists(v => pattern.matcher(Values.asString(v)).find())
    }
  }

  /**
    * subject/s/"find"/"replace"/: the text with every match of find replaced, e.g. "$1\U$2\E".
    */
  case class RegexSubstituteExpression(subject: Expression[_], find: String, replace: String) extends Expression[String] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): String = {
      val substitute = new SubstituteRegexParser().parseToExpression(replace)
      substitute.eval(Pattern.compile(find), Values.asString(subject.eval(ctx, scope, evalParams)))
    }
  }

  /**
    * True when the predicate holds for some element; the element is the predicate's context.
    */
  case class AnyExpression(subject: Expression[_], predicate: Expression[Boolean]) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean =
      Values.elements(subject.eval(ctx, scope, evalParams)).exists(e => predicate.eval(e, ctx, evalParams))
  }

  case class AllExpression(subject: Expression[_], predicate: Expression[Boolean]) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean =
      Values.elements(subject.eval(ctx, scope, evalParams)).forall(e => predicate.eval(e, ctx, evalParams))
  }

  case class MapExpression[T](subject: Expression[_], transformer: Expression[_]) extends Expression[T] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): T =
      Values.javaList(Values.elements(subject.eval(ctx, scope, evalParams)).map(e => transformer.eval(e, ctx, evalParams))).asInstanceOf[T]
  }

  case class FilterExpression[T](subject: Expression[_], predicate: Expression[Boolean]) extends Expression[T] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): T =
      Values.javaList(Values.elements(subject.eval(ctx, scope, evalParams)).filter(e => predicate.eval(e, ctx, evalParams))).asInstanceOf[T]
  }

  /**
    * The elements of the collections held by a collection; elements that aren't collections are
    * kept as they are.
    */
  case class FlattenExpression[T](subject: Expression[_]) extends Expression[T] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): T =
      Values.javaList(Values.elements(subject.eval(ctx, scope, evalParams)).flatMap(Values.elements)).asInstanceOf[T]
  }

  case class GreaterThanExpression(lhs: Expression[_], rhs: Expression[Int]) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean =
      Values.asLong(lhs.eval(ctx, scope, evalParams)) > rhs.eval(ctx, scope, evalParams)
  }

  case class LessThanExpression(lhs: Expression[_], rhs: Expression[Int]) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean =
      Values.asLong(lhs.eval(ctx, scope, evalParams)) < rhs.eval(ctx, scope, evalParams)
  }

  case class EqualsExpression(lhs: Expression[_], rhs: Expression[Int]) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean =
      Values.asLong(lhs.eval(ctx, scope, evalParams)) == rhs.eval(ctx, scope, evalParams)
  }

  /**
    * Values are compared as text when either is text.
    */
  case class ObjectEqualsExpression(lhs: Expression[_], rhs: Expression[_]) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean =
      (lhs.eval(ctx, scope, evalParams), rhs.eval(ctx, scope, evalParams)) match {
        case (l: String, r) => l == Values.asString(r)
        case (l, r: String) => Values.asString(l) == r
        case (l, r) => l == r
      }
  }

  /**
    * omaArtist?field=value: a query of the online artist database. No such service is available
    * to this program, so evaluating it fails and the command's compliance is unknown.
    */
  case class OmaQueryPartExpression(field: String, value: Expression[_])

  case class OmaArtistQuery[T](part: OmaQueryPartExpression) extends Expression[T] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): T =
      throw new UnsupportedOperationException("omaArtist queries are not supported: " + part.field)
  }

  case class OmaResultsExistExpression(query: Expression[_]) extends Expression[Boolean] {
    override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean =
      Values.elements(query.eval(ctx, scope, evalParams)).nonEmpty
  }
}

/**
  * An identifier with its arguments, e.g. properties("comment").
  */
case class SingleIdentifier(id: String, params: List[Expression[String]])

case class Not(expr: Expression[Boolean]) extends Expression[Boolean] {
  override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean = !expr.eval(ctx, scope, evalParams)
}

case class All(exprs: List[Expression[Boolean]]) extends Expression[Boolean] {
  override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean = exprs.forall(_.eval(ctx, scope, evalParams))
}

case class Or(exprs: List[Expression[Boolean]]) extends Expression[Boolean] {
  override def eval(ctx: Any, scope: Any, evalParams: EvaluationParameters): Boolean = exprs.exists(_.eval(ctx, scope, evalParams))
}

/**
  * How expression values are read as collections, text, truth and numbers.
  */
object Values {

  def elements(value: Any): List[Any] = value match {
    case null => Nil
    case s: String => List(s)
    case o: Option[_] => o.toList
    case o: com.google.common.base.Optional[_] => o.asSet.asScala.toList
    case o: java.util.Optional[_] => if (o.isPresent) List(o.get) else Nil
    case i: java.lang.Iterable[_] => i.asScala.toList
    case i: Iterable[_] => i.toList
    case a: Array[_] => a.toList
    case other => List(other)
  }

  def javaList(values: List[Any]): java.util.List[Any] = new java.util.ArrayList[Any](values.asJava)

  def asString(value: Any): String = value match {
    case null => ""
    case s: String => s
    case c @ (_: Option[_] | _: com.google.common.base.Optional[_] | _: java.util.Optional[_] | _: java.lang.Iterable[_] | _: Iterable[_] | _: Array[_]) =>
      elements(c).map(asString).mkString(", ")
    case other => other.toString
  }

  def asBoolean(value: Any): Boolean = value match {
    case null => false
    case b: java.lang.Boolean => b
    case s: String => s.nonEmpty
    case n: Number => n.longValue != 0
    case c @ (_: Option[_] | _: com.google.common.base.Optional[_] | _: java.util.Optional[_] | _: java.lang.Iterable[_] | _: Iterable[_] | _: Array[_]) =>
      elements(c).nonEmpty
    case _ => true
  }

  def asLong(value: Any): Long = value match {
    case n: Number => n.longValue
    case s: String => s.trim.toLong
    case other => elements(other).size
  }
}
