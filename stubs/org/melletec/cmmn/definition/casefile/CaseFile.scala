// Stand-in for the case engine: the case file model, its items and their definitions
package org.melletec.cmmn.definition.casefile

import org.melletec.cmmn.definition.{CMMNElementDefinition, CaseDefinition, Xml}
import org.melletec.cmmn.instance.Path
import org.w3c.dom.Element

class CaseFileDefinition(element: Element, caseDefinition: CaseDefinition) extends CMMNElementDefinition(element) {
  private val children: Seq[CaseFileItem] = CaseFileItem.childElements(element).map(new CaseFileItem(_, null, caseDefinition))

  private def allItems: Seq[CaseFileItem] = children.flatMap(_.withDescendants)

  def getChildren: Seq[CaseFileItem] = children

  /**
   * The item with this name at any depth, else the item with this id; null when none.
   */
  def findCaseFileItem(name: String): CaseFileItem = allItems.find(_.getName == name).orElse(allItems.find(_.getId == name)).orNull

  private[cmmn] def findById(id: String): CaseFileItem = allItems.find(_.getId == id).orNull
}

class CaseFileItem(element: Element, parent: CaseFileItem, caseDefinition: CaseDefinition) extends CMMNElementDefinition(element) {
  private val multiplicity = Multiplicity.valueOf(Option(element.getAttribute("multiplicity")).filter(_.nonEmpty).getOrElse("Unspecified"))

  private val definition: CaseFileItemDefinitionDefinition = {
    val ref = element.getAttribute("definitionRef")
    if (ref.isEmpty) null else caseDefinition.getDefinitionsDocument.getCaseFileItemDefinition(ref)
  }

  private val path = if (parent == null) Path.untrimmed(getName) else Path.untrimmed(s"${parent.getPath}/$getName")

  private val children: Seq[CaseFileItem] = CaseFileItem.childElements(element).map(new CaseFileItem(_, this, caseDefinition))

  private[casefile] def withDescendants: Seq[CaseFileItem] = this +: children.flatMap(_.withDescendants)

  /**
   * Built from the names from the top, e.g. "root/Example.Order_Customer".
   */
  def getPath: Path = path

  def getMultiplicity: Multiplicity = multiplicity

  def getCaseFileItemDefinition: CaseFileItemDefinitionDefinition = definition

  def getChildren: Seq[CaseFileItem] = children

  /**
   * Null at the top.
   */
  def getParent: CaseFileItem = parent

  override def toString: String = s"CaseFileItem $path ($getId)"
}

object CaseFileItem {
  // Items sit under <children> (CMMN 1.1); items directly below are accepted too.
  private[casefile] def childElements(parent: Element): Seq[Element] =
    Xml.children(parent, "caseFileItem") ++ Xml.children(parent, "children").flatMap(Xml.children(_, "caseFileItem"))
}

class CaseFileItemDefinitionDefinition(element: Element) extends CMMNElementDefinition(element) {
  /**
   * The name, which is also the platform entity name.
   */
  override def toString: String = getName
}

sealed abstract class Multiplicity(val name: String) {
  def isIterable: Boolean = this == Multiplicity.ZeroOrMore || this == Multiplicity.OneOrMore

  override def toString: String = name
}

object Multiplicity {
  object ExactlyOne extends Multiplicity("ExactlyOne")
  object ZeroOrOne extends Multiplicity("ZeroOrOne")
  object ZeroOrMore extends Multiplicity("ZeroOrMore")
  object OneOrMore extends Multiplicity("OneOrMore")
  object Unspecified extends Multiplicity("Unspecified")
  object Unknown extends Multiplicity("Unknown")

  val values: Seq[Multiplicity] = Seq(ExactlyOne, ZeroOrOne, ZeroOrMore, OneOrMore, Unspecified, Unknown)

  def valueOf(name: String): Multiplicity =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown multiplicity '$name'"))
}
