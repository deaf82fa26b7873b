// Stand-in for the case engine: base of definitions whose attributes are resolved per process input
package org.melletec.processtask.definition

import org.melletec.cmmn.definition.{CMMNElementDefinition, ModelDefinition}
import org.melletec.cmmn.expression.spel.Resolver
import org.w3c.dom.Element

class ProcessInputResolver(element: Element, modelDefinition: ModelDefinition, parentElement: CMMNElementDefinition)
  extends CMMNElementDefinition(element) {

  /**
   * A resolver for the attribute's text, or for the default when the attribute is absent or empty.
   */
  def parseAttributeResolver(attributeName: String, default: String): Resolver = {
    val text = element.getAttribute(attributeName)
    new Resolver(if (text == null || text.isEmpty) default else text)
  }

  def equalsWith(obj: AnyRef): Boolean = equalsWith(obj, (other: ProcessInputResolver) => sameResolverDefinition(other))

  /**
   * True when obj is of this same class and the matcher holds for it.
   */
  def equalsWith[T](obj: AnyRef, matcher: T => Boolean): Boolean =
    obj != null && obj.getClass == getClass && matcher(obj.asInstanceOf[T])

  /**
   * Both read from elements with the same name.
   */
  def sameResolverDefinition(other: ProcessInputResolver): Boolean =
    other != null && other.getElement.getLocalName == element.getLocalName

  /**
   * Both null, or resolvers of equal texts.
   */
  def same(a: Resolver, b: Resolver): Boolean = if (a == null) b == null else a == b
}
