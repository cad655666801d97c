/*
 * Turns policy command text into an expression tree and a compliance command, using Scala's
 * standard token parsers. The lexer is set up first with delimiters and reserved words. Small
 * combinators then build identifier, string, regex, collection and boolean expressions, and these
 * feed condition, reason and response parsers. The condition parser yields a
 * ComplianceCommandBuilder whose newParsedComplianceCommand gets the reason, responses and
 * otherwise text. Because `|` only tries a later alternative when an earlier one fails, longer
 * forms are listed before the shorter forms they begin with. parse is the entry point and must
 * consume the whole input.
 */
package com.talvolor.bliss.policy.parsed

import com.talvolor.bliss.policy.parsed.Expression._

import scala.util.parsing.combinator.syntactical.StandardTokenParsers

object PolicyCommandParser extends StandardTokenParsers {
  // Each delimiter becomes its own token, so "!=" is read as one token and not as "!" followed by
  // "=".
  lexical.delimiters ++= List(">", "<", ".", "?", ",", "+", "=", "!=", "{", "}", "(", ")", "/", "|")

  val noncompliant = "noncompliant"
  val because = "because"
  val when = "when"
  val trueKeyw = "true"
  val falseKeyw = "false"
  val fixedByKeyw = "fixedby"
  val modeKeyw = "mode"
  val > = ">"
  //gt
  val < = "<"
  // lt
  protected val forwardSlash = "/"
  val questionMark = "?"
  val equals = "="
  val colon = ":"
  val plus = "+"
  /**
   * Builds "!=", which matches the two-character delimiter registered above.
   */
  val notEquals = "!" + equals
  val dot = "."
  val not = "not"
  val and = "and"
  val or = "or"
  val openBrace = "{"
  val closeBrace = "}"
  val openParen = "("
  val closeParen = ")"
  val comma = ","
  val iff = "if"
  val omaArtistScheme = "omaArtist"
  val set = "Set"
  val to = "to"
  val as = "as"
  val otherwise = "otherwise"
  val pipe = "|"
  val any = "any"
  val all = "all"
  val forEach = "forEach"
  val map = "map"
  val track = "track"
  val forLit = "for"
  val flatten = "flatten"
  val filter = "filter"
  /**
   * The one-letter regex markers f, m and s are added to the reserved words below, so an
   * identifier named f, m or s can't be parsed as an identifier.
   */
  protected val regexFind = "f"
  protected val regexMatch = "m"
  protected val regexSubstute = "s"

  // Reserved words lex as keywords, not identifiers, so ident never matches them; for example a
  // field named "track" or "map" can't appear in a path.
  lexical.reserved ++= List(noncompliant, because, when, trueKeyw, and, iff, falseKeyw, fixedByKeyw, modeKeyw, set, as,
  to, not, otherwise, regexMatch, regexFind, regexSubstute, any, or, all, forEach, track, forLit, map, omaArtistScheme,
    flatten, filter)

  def trueLit = trueKeyw ^^^ TrueExpression()

  def falseLit = falseKeyw ^^^ FalseExpression()

  def stringLitExpr = stringLit ^^ {
    StringLiteralExpression(_)
  }

  /**
   * rep1sep needs at least one argument, so "()" with nothing inside fails here, and
   * parameterisedIdent then takes the bare identifier.
   */
  def paramList = openParen~rep1sep(stringExpression, comma)~closeParen ^^ {
    case _~params~_ => params
  }

  def parameterisedIdent = ((ident~paramList) ^^ {
    case id~params => SingleIdentifier(id, params)
  }) | (ident ^^ (SingleIdentifier(_, List.empty)))

  /**
   * Folds left from a root node, so a.b(x) becomes
   * SingleIdentifierExpression(SingleIdentifierExpression(RootIdentifierExpression(), a), b(x)),
   * with the root innermost.
   */
  def nestedIdent = rep1sep(parameterisedIdent, dot) ^^ {
    _.foldLeft(RootIdentifierExpression(): Expression[AnyRef])(SingleIdentifierExpression(_, _))
  }

  def comparableIdent = flattenWithIdent | nestedIdent

  def javaClassName = rep1sep(ident, dot)

  def omaQueryPart =  ident~equals~expression ^^ {
    case f~eq~v => OmaQueryPartExpression(f, v)
  }

  def omaQueryPartCombinatorial = omaQueryPart ^^ { part => part }

  /**
   * Matches ?field=expr; only one field=value part is accepted.
   */
  def omaArtistQuery = questionMark~omaQueryPartCombinatorial ^^ {
    case _~nested => OmaArtistQuery(nested)
  }

  /**
   * Drops the scheme keyword and keeps only the query.
   */
  def omaElementQuery = omaArtistScheme~omaArtistQuery ^^ {
    case s~q => q
  }

  /**
   * For omaArtist?name="x".id, the identifier chain is folded onto the query, giving
   * SingleIdentifierExpression(OmaArtistQuery(...), id).
   */
  def omaUriWithIdent = omaElementQuery~dot~rep1sep(parameterisedIdent, dot) ^^ {
    case query~_~ids => ids.foldLeft(query: Expression[AnyRef])(SingleIdentifierExpression(_, _))
  }

  /**
   * The form with identifiers comes first; otherwise the bare query would succeed and leave ".id"
   * unread.
   */
  def omaUriExpression = omaUriWithIdent | (omaElementQuery ^^ { query => query })

  def identExpression = omaUriExpression | nestedIdent

  /**
   * regexSubstituteExpression is tried first because its bare form begins with an identExpression
   * that the last alternative would otherwise accept on its own.
   */
  def expression: Parser[Expression[_]] = regexSubstituteExpression | mapExpression | filterExpression | mode | flattenExpression | stringLitExpr |  identExpression

  /**
   * Each alternative is wrapped in ToStringExpression so that all of them share the
   * Expression[String] type.
   */
  def stringExpression: Parser[Expression[String]] = (mode ^^ (ToStringExpression(_))) | identExpression ^^ (ToStringExpression(_)) | stringLitExpr ^^ (ToStringExpression(_))

  /**
   * For "a" + name + "b", the result is a StringListExpression of three parts.
   */
  def concatStringExpression = rep1sep(stringExpression, plus) ^^ {
    StringListExpression(_)
  }

  def mode = modeKeyw~openParen~expression~closeParen ^^ {
    case _~_~expr~_ => ModeExpression(expr)
  }

  /**
   * Syntax is subject/m/"pattern"/, and the pattern must be a string literal.
   */
  def regexMatchExpression = identExpression~forwardSlash~regexMatch~forwardSlash~stringLit~forwardSlash ^^ {
    case ident~_~_~_~mtch~_ => RegexMatchExpression(ident, mtch)
  }

  def regexFindExpression = identExpression~forwardSlash~regexFind~forwardSlash~stringLit~forwardSlash ^^ {
    case ident~_~_~_~mtch~_ => RegexFindExpression(ident, mtch)
  }

  /**
   * The parenthesised subject allows any expression; the bare form only allows an identifier or
   * oma expression.
   */
  def regexSubstituteExpression = ((openParen~expression~closeParen~forwardSlash~regexSubstute~forwardSlash~stringLit~forwardSlash~stringLit~forwardSlash) ^^ {
    case _~expr~_~_~_~_~mtch~_~sub~_ => RegexSubstituteExpression(expr, mtch, sub)
  }) | ((identExpression~forwardSlash~regexSubstute~forwardSlash~stringLit~forwardSlash~stringLit~forwardSlash) ^^ {
    case ident~_~_~_~mtch~_~sub~_ => RegexSubstituteExpression(ident, mtch, sub)
  })

  /**
   * String.toInt throws NumberFormatException for digit strings outside the Int range.
   */
  def numericBoolComparator = numericLit ^^ {
    num => IntegerExpression(num.toInt)
  }

  def stringBoolComparator = stringLit ^^ {
    str => StringLiteralExpression(str)
  }

  /**
   * any accepts any expression as its subject, while all, map and filter accept only
   * identExpression.
   */
  def anyExpression = any~openParen~expression~comma~combinatorialBoolExpr~closeParen ^^ {
    case _~_~subj~_~predicate~_ => AnyExpression(subj, predicate)
  }

  def allExpression = all~openParen~identExpression~comma~combinatorialBoolExpr~closeParen ^^ {
    case _~_~subj~_~predicate~_ => AllExpression(subj, predicate)
  }

  def mapExpression = map~openParen~identExpression~comma~expression~closeParen ^^ {
    case _~_~subj~_~transformer~_ => MapExpression(subj, transformer)
  }

  def mapWithIdent = mapExpression~dot~rep1sep(parameterisedIdent, dot) ^^ {
    case f~_~idents => idents.foldLeft(f: Expression[Nothing])(SingleIdentifierExpression(_, _))
  }

  def flattenExpression = flatten~openParen~expression~closeParen ^^ {
    case _~_~subj~_ => FlattenExpression(subj)
  }

  def flattenWithIdent = flattenExpression~dot~rep1sep(parameterisedIdent, dot) ^^ {
    case f~_~idents => idents.foldLeft(f: Expression[Nothing])(SingleIdentifierExpression(_, _))
  }

  def filterExpression = filter~openParen~identExpression~comma~combinatorialBoolExpr~closeParen ^^ {
    case _~_~subj~_~predicate~_ => FilterExpression(subj, predicate)
  }

  def filterWithIdent = filterExpression~dot~rep1sep(parameterisedIdent, dot) ^^ {
    case f~_~idents => idents.foldLeft(f: Expression[Nothing])(SingleIdentifierExpression(_, _))
  }

  /**
   * The regex, oma-with-ident and flatten/map/filter-with-ident forms all begin like shorter
   * forms, so they precede them; plain identExpression is the last fallback. A regex subject may
   * be an oma query, so the regex forms come before the oma forms.
   */
  def boolExpression: Parser[Expression[Boolean]] = trueLit | falseLit | (regexMatchExpression ^^ { x => x }) | (regexFindExpression ^^ { x => x }) | (omaUriWithIdent ^^ {
    // An oma query followed by identifiers is turned into a boolean with ToBooleanExpression,
    // while a bare query becomes a check that results exist.
    expr => ToBooleanExpression(expr) }) | (omaElementQuery ^^ {
    expr => OmaResultsExistExpression(expr)
  }) | (anyExpression ^^ { x => x }) | (allExpression ^^ { x => x }) | (flattenWithIdent ^^ { x => ToBooleanExpression(x) }) | (mapWithIdent ^^ { x => ToBooleanExpression(x) }) | (filterWithIdent ^^ { x => ToBooleanExpression(x) }) | (identExpression ^^ (ToBooleanExpression(_)))
  def unaryOp: Parser[Expression[Boolean]] = boolExpression
  /**
   * The numeric forms come before object equality, so x = 3 gives EqualsExpression with an
   * IntegerExpression and x = "a" falls through to ObjectEqualsExpression; != is wrapped in Not.
   */
  def binaryOp: Parser[Expression[Boolean]] = (comparableIdent ~ > ~ numericBoolComparator ^^ {
    case lhs~_~rhs => GreaterThanExpression(lhs, rhs)
  }) | (comparableIdent ~ < ~ numericBoolComparator ^^ {
    case lhs~_~rhs => LessThanExpression(lhs, rhs)
  }) | (comparableIdent ~ equals ~ numericBoolComparator ^^ {
    case lhs~_~rhs => EqualsExpression(lhs, rhs)
  }) | (comparableIdent ~ equals ~ expression ^^ {
    case lhs~_~rhs => ObjectEqualsExpression(lhs, rhs)
  })  | (comparableIdent ~ notEquals ~ expression ^^ {
    case lhs~_~rhs => Not(ObjectEqualsExpression(lhs, rhs))
  })
  /**
   * not needs parentheses and takes a single expression, so an and/or list inside fails.
   */
  def notExpression = not~openParen~singleBoolExpr~closeParen ^^ {
    case _~_~boolExpr~_ => Not(boolExpr)
  }

  /**
   * binaryOp goes before unaryOp because boolExpression would accept the left-hand identifier
   * alone and leave the comparator unread.
   */
  def singleBoolExpr: Parser[Expression[Boolean]] = binaryOp | unaryOp | notExpression
  /**
   * a and b and c gives All(List(a, b, c)). For a and b or c, the and-branch succeeds on a and b
   * and leaves or c for the enclosing parser.
   */
  def combinatorialBoolExpr: Parser[Expression[Boolean]] =
    singleBoolExpr ~ and ~ repsep(singleBoolExpr, and) ^^ {
      case firstExp~_~exprs => All(firstExp :: exprs)
    } | singleBoolExpr ~ or ~ repsep(singleBoolExpr, or) ^^ {
      case firstExp~_~exprs => Or(firstExp :: exprs)
    } | singleBoolExpr ^^ { expr => expr }

  def forNameExpr = forLit~stringLit ^^ {
    case _~str => str
  }

  /**
   * "tag" for "name" because "x" + y gives ("tag", Some("name"), the concatenation); without for,
   * the middle value is None.
   */
  def reason: Parser[(String, Option[String], StringListExpression)] =
    stringLit~forNameExpr~because~concatStringExpression ^^ {
      case tagName~fr~_~reason => (tagName, Some(fr), reason)
    } | stringLit~because~concatStringExpression ^^ {
      case tagName~_~reason => (tagName, None, reason)
    }

  /**
   * when track comes first; because track is reserved, the plain when branch can't consume it as
   * an identifier.
   */
  def condition: Parser[ComplianceCommandBuilder] = (when~track~combinatorialBoolExpr ^^ {
    case _~_~expr => TrackCompliance(expr)
  }) | (when~combinatorialBoolExpr ^^ {
    case _~expr => AlbumCompliance(expr)
  })

  /**
   * Takes a dotted class name with optional comma-separated constructor arguments, which may be an
   * empty list.
   */
  def javaResponseOptionalConstructorParams: Parser[JavaResponse] = (javaClassName~openParen~repsep(expression, ",")~closeParen ^^ {
    case id~_~is~_ => JavaResponse(id, is)
  }) | (javaClassName ^^ (JavaResponse(_)))

  def setTagsData: Parser[SetTagData] = ident~to~expression ^^ {
    case tagName~_~expr =>
      SetTagData(tagName, expr)
  }
  /**
   * The form with an "as" description comes first so that the shorter form doesn't stop before it.
   */
  def setTagsResponse: Parser[SetTagResponse] = (set~rep1sep(setTagsData, comma)~as~stringLitExpr ^^ {
    case _~data~_~desc =>
      SetTagResponse(data, Some(desc))
  }) | (set~rep1sep(setTagsData, comma) ^^ {
    case _~data =>
      SetTagResponse(data)
  })

  /**
   * forEach(description, subject, response) nests recursively through response.
   */
  def forEachResponse: Parser[ScriptResponse] = forEach~openParen~stringLitExpr~comma~expression~comma~response~closeParen ^^ {
    case _~_~desc~_~subj~_~resp~_ => AggregateResponse(desc, subj, resp)
  }

  def response: Parser[ScriptResponse] = forEachResponse | setTagsResponse | javaResponseOptionalConstructorParams
  /**
   * if cond response wraps the response so that it only applies under the condition.
   */
  def optionalResponse: Parser[ScriptResponse] = (iff~combinatorialBoolExpr~response ^^ {
    case _~expr~resp => ConditionalResponse(expr, resp)
  }) | response
  /**
   * repsep allows zero entries, so an empty fixedby block parses to an empty list.
   */
  def multipleOptionalResponse = repsep(optionalResponse, comma)
  def fixedBy = fixedByKeyw~multipleOptionalResponse ^^ {
    case _~responses => responses
  }
  def otherwiseStatement = otherwise~stringExpression ^^ {
    case _~expr => expr
  }

  /**
   * With no otherwise clause, the fallback text is the literal "Compliant".
   */
  def compAndCondition() = {
    noncompliant~reason~condition~otherwiseStatement ^^ {
      case _~r~w~o =>
        w.newParsedComplianceCommand(r._1, r._2, r._3, o, Seq.empty)
    } | (noncompliant~reason~condition ^^ {
      case _~r~w => w.newParsedComplianceCommand(r._1, r._2, r._3, StringLiteralExpression("Compliant"), Seq.empty)
    })
  }

  def compAndConditionAndResponse() = {
    noncompliant~reason~condition~openBrace~fixedBy~closeBrace~otherwiseStatement ^^ {
      case _~r~w~_~resp~_~o =>
        w.newParsedComplianceCommand(r._1, r._2, r._3, o, resp)
    } | (noncompliant~reason~condition~openBrace~fixedBy~closeBrace ^^ {
      case _~r~w~_~resp~_ =>
        w.newParsedComplianceCommand(r._1, r._2, r._3, StringLiteralExpression("Compliant"), resp)
    })
  }

  /**
   * The form with braces is tried first; if it fails, the shared prefix is parsed again by
   * compAndCondition.
   */
  def assessment = compAndConditionAndResponse() | compAndCondition()

  /**
   * phrase fails unless every token is consumed, and the ParseResult is returned to the caller
   * unchanged.
   */
  def parse(string: String) = phrase(assessment)(new lexical.Scanner(string))
}
