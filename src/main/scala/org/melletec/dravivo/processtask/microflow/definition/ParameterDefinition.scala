/*
 * Turns a parameter element into a Parameter at run time: three attribute resolvers are parsed
 * once when the definition is built, and getParam evaluates each against a given context to fill
 * the parameter's fields. Equality adds these three resolvers to the inherited resolver
 * comparison.
 */
package org.melletec.dravivo.processtask.microflow.definition

import org.melletec.cmmn.definition.{CMMNElementDefinition, ModelDefinition}
import org.melletec.cmmn.expression.spel.Resolver
import org.melletec.cmmn.expression.spel.api.APIRootObject
import org.melletec.dravivo.processtask.microflow.Parameter
import org.melletec.processtask.definition.ProcessInputResolver
import org.w3c.dom.Element

/**
 * Resolves one microflow parameter from the "name", "dravivoName" and "dravivoType" attributes of
 * its element.
 */
class ParameterDefinition(element: Element, modelDefinition: ModelDefinition, parentElement: CMMNElementDefinition)
  extends ProcessInputResolver(element, modelDefinition, parentElement) {

  final private val nameResolver: Resolver = parseAttributeResolver("name", "")
  final private val dravivoTypeResolver: Resolver = parseAttributeResolver("dravivoType", "")
  final private val dravivoNameResolver: Resolver = parseAttributeResolver("dravivoName", "")

  /**
   * Evaluates all three resolvers against the same context on every call, so each result reflects
   * that context and a new Parameter is built each time.
   */
  def getParam(context : APIRootObject[_]): Parameter = {
    new Parameter(
      name = nameResolver.getValue(context, ""),
      dravivoName = dravivoNameResolver.getValue(context, ""),
      dravivoType = dravivoTypeResolver.getValue(context, "")
    )
  }

  override def equalsWith(`object`: AnyRef): Boolean = {
    equalsWith(`object`, (other: ParameterDefinition) => sameParameterDefinition(other))
  }

  private def sameParameterDefinition(other: ParameterDefinition) : Boolean = {
    // Two definitions match only if the inherited resolver definition and each of the three
    // attribute resolvers match; any one differing makes them unequal.
    super.sameResolverDefinition(other) &&
      same(this.nameResolver, other.nameResolver) &&
      same(this.dravivoNameResolver, other.dravivoNameResolver) &&
      same(this.dravivoTypeResolver, other.dravivoTypeResolver)
  }

}
