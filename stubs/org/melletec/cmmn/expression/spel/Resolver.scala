// Stand-in for the case engine: the value of a definition attribute, resolved against a context
package org.melletec.cmmn.expression.spel

import org.melletec.cmmn.expression.spel.api.APIRootObject

/**
 * Holds the text of an attribute; the stand-in evaluates no expressions, so the text is the value.
 */
class Resolver(private val source: String) {

  /**
   * The attribute's text, or the default when it is absent or empty.
   */
  def getValue(context: APIRootObject[_], default: String): String =
    if (source == null || source.isEmpty) default else source

  override def equals(obj: Any): Boolean = obj match {
    case other: Resolver => other.source == source
    case _ => false
  }

  override def hashCode(): Int = java.util.Objects.hashCode(source)

  override def toString: String = source
}
