/*
 * Identifiers are resolved by reflection: resolve builds candidate method names, keeps public
 * methods whose parameter count matches, tries them in name order and invokes the first whose
 * arguments all convert. convert turns script values, mostly text, into parameter types, and
 * JavaResponse also uses it for constructors. accessible and publicTypes look up the same method
 * on a public type so it can be called on classes that aren't public.
 */
package com.talvolor.bliss.policy.parsed

import java.lang.reflect.{Method, Modifier}
import java.util.regex.Pattern

import com.talvolor.bliss.platform.storage.Tag

/**
  * Resolves the identifiers of policy commands against objects: "name" calls name(), getName() or
  * isName(); "_" is the object itself.
  */
object Identifiers {

  /**
   * For "title" the candidates are title, getTitle and isTitle, tried in that order; "_" returns
   * the target even when it is null.
   */
  def resolve(target: Any, id: String, args: List[Any]): Option[Any] = {
    if (id == "_" && args.isEmpty) return Some(target)
    if (target == null) return None
    val names = Seq(id, "get" + id.capitalize, "is" + id.capitalize)
    val methods = target.getClass.getMethods.toSeq.filter(m => names.contains(m.getName) && m.getParameterCount == args.size)
    // The view stops at the first method whose arguments all convert; exceptions thrown by the
    // invoked method propagate.
    methods.sortBy(m => names.indexOf(m.getName)).view.flatMap(m => convertArgs(m, args).map(m -> _)).headOption.map {
      case (method, converted) => accessible(target.getClass, method).invoke(target.asInstanceOf[AnyRef], converted: _*)
    }
  }

  private def convertArgs(method: Method, args: List[Any]): Option[Seq[AnyRef]] = {
    val converted = method.getParameterTypes.toSeq.zip(args).map { case (t, a) => convert(t, a) }
    if (converted.forall(_.isDefined)) Some(converted.map(_.get)) else None
  }

  private[parsed] def convert(paramType: Class[_], arg: Any): Option[AnyRef] = arg match {
    case null => Some(null)
    case s: String if paramType == classOf[Tag] => Some(Tag.fromFriendlyName(s))
    case s: String if paramType == classOf[Pattern] => Some(Pattern.compile(s))
    // Text " 7 " gives 7; text that isn't a number gives None, so that method is skipped.
    case s: String if paramType == classOf[Int] || paramType == classOf[java.lang.Integer] => scala.util.Try(Integer.valueOf(s.trim)).toOption
    case n: java.lang.Integer if paramType == classOf[Int] => Some(n)
    case a: AnyRef if paramType.isInstance(a) => Some(a)
    case _ => None
  }

  /**
    * A public method of a class that isn't public (e.g. a collection's iterator) is called
    * through the public type declaring it.
    */
  private def accessible(cls: Class[_], method: Method): Method = {
    // When no public type declares the method, the method is used as found.
    if (Modifier.isPublic(method.getDeclaringClass.getModifiers)) method
    else publicTypes(cls).view.flatMap(t => scala.util.Try(t.getMethod(method.getName, method.getParameterTypes: _*)).toOption).headOption.getOrElse(method)
  }

  private def publicTypes(cls: Class[_]): Seq[Class[_]] = {
    if (cls == null) Nil
    else {
      val own = if (Modifier.isPublic(cls.getModifiers)) Seq(cls) else Nil
      // Order: the class itself, then its interfaces depth first, then its superclass chain.
      own ++ cls.getInterfaces.toSeq.flatMap(publicTypes) ++ publicTypes(cls.getSuperclass)
    }
  }
}
