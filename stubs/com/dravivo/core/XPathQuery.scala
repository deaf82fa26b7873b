// Stand-in for the platform runtime: object queries of the form //Entity.Name[Attr=$var] over the object store
package com.dravivo.core

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.collection.mutable

/**
 * Finds the objects of the entity (or its subclasses) whose attribute, as text, equals the
 * variable's value, in id order.
 */
class XPathQuery(xpath: String) {
  private val (entity, attribute, variable) = xpath.trim match {
    case XPathQuery.Form(e, a, v) => (e, a, v)
    case _ => throw new IllegalArgumentException(s"Unsupported XPath: $xpath")
  }
  private val variables = mutable.Map[String, String]()
  private var amount = -1
  private var offset = 0

  def setVariable(name: String, value: Any): XPathQuery = {
    variables.put(name, if (value == null) null else value.toString)
    this
  }

  // negative: all
  def setAmount(amount: Int): XPathQuery = {
    this.amount = amount
    this
  }

  def setOffset(offset: Int): XPathQuery = {
    this.offset = offset
    this
  }

  // accepted; the in-memory store always gives whole objects
  def setDepth(depth: Int): XPathQuery = this

  def execute(context: IContext): java.util.List[IDravivoObject] = {
    Core.getMetaObject(entity)
    val expected = variables.getOrElse(variable, throw new IllegalArgumentException(s"Variable $$$variable of $xpath is not set"))
    val found = Core.objects.filter { obj =>
      obj.getMetaObject.isSubClassOf(entity) && obj.hasMember(attribute) && {
        val value: AnyRef = obj.getValue(context, attribute)
        value != null && value.toString == expected
      }
    }.drop(offset)
    val result = new java.util.ArrayList[IDravivoObject]()
    (if (amount < 0) found else found.take(amount)).foreach(result.add)
    result
  }

  override def toString: String = s"$xpath $variables"
}

object XPathQuery {
  private val Form = """//([\w.]+)\[\s*([\w.]+)\s*=\s*\$(\w+)\s*\]""".r
}
