// Stand-in for the case engine: CMMN 1.1 definitions documents and case definitions, read with the JDK DOM parser
package org.melletec.cmmn.definition

import java.io.StringReader

import javax.xml.parsers.DocumentBuilderFactory
import org.melletec.cmmn.definition.casefile.{CaseFileDefinition, CaseFileItem, CaseFileItemDefinitionDefinition}
import org.w3c.dom.{Document, Element, Node}
import org.xml.sax.InputSource

import scala.jdk.CollectionConverters._

/**
 * Base of every definition that is read from an XML element.
 */
abstract class CMMNElementDefinition(element: Element) {
  def getElement: Element = element

  def getId: String = element.getAttribute("id")

  def getName: String = element.getAttribute("name")
}

/**
 * Base of the top-level models (cases).
 */
abstract class ModelDefinition(element: Element) extends CMMNElementDefinition(element)

class DefinitionsDocument private (source: String, document: Document) {
  private val root = document.getDocumentElement
  if (root.getLocalName != "definitions") throw new IllegalArgumentException(s"Expected a <definitions> document, found <${root.getLocalName}>")

  private val caseFileItemDefinitions: Map[String, CaseFileItemDefinitionDefinition] =
    Xml.descendants(root, "caseFileItemDefinition").map(e => e.getAttribute("id") -> new CaseFileItemDefinitionDefinition(e)).toMap

  private val cases: Seq[CaseDefinition] = Xml.children(root, "case").map(e => new CaseDefinition(e, this))
  if (cases.isEmpty) throw new IllegalArgumentException("The definitions document holds no <case>")

  def getFirstCase: CaseDefinition = cases.head

  /**
   * The XML text this document was parsed from.
   */
  def getSource: String = source

  private[melletec] def getCases: Seq[CaseDefinition] = cases

  private[cmmn] def getCaseFileItemDefinition(id: String): CaseFileItemDefinitionDefinition =
    caseFileItemDefinitions.getOrElse(id, throw new IllegalArgumentException(s"No caseFileItemDefinition with id '$id'"))
}

object DefinitionsDocument {
  def parse(xml: String): DefinitionsDocument = {
    val factory = DocumentBuilderFactory.newInstance()
    factory.setNamespaceAware(true)
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    // Nodes are expanded at once, so the document can be read from several threads.
    factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false)
    val document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
    new DefinitionsDocument(xml, document)
  }
}

class CaseDefinition(element: Element, document: DefinitionsDocument) extends ModelDefinition(element) {
  private val caseFileModel = new CaseFileDefinition(
    Xml.child(element, "caseFileModel").getOrElse(element.getOwnerDocument.createElementNS(Xml.CMMN, "caseFileModel")), this)

  private val casePlan: Element = Xml.child(element, "casePlanModel")
    .getOrElse(throw new IllegalArgumentException(s"Case '$getName' has no <casePlanModel>"))

  private val planItemDefinitions: Map[String, PlanItemDefinitionDefinition] =
    (Xml.descendants(element, "humanTask").map(new HumanTaskDefinition(_)) ++
      Xml.descendants(element, "milestone").map(new MilestoneDefinition(_)) ++
      Xml.descendants(element, "userEvent").map(new UserEventDefinition(_))).map(d => d.getId -> d).toMap

  private val planItems: Seq[PlanItemDefinition] = Xml.children(casePlan, "planItem").map(createItem(_, discretionary = false))

  private val discretionaryItems: Seq[PlanItemDefinition] = Xml.children(casePlan, "planningTable")
    .flatMap(Xml.descendants(_, "discretionaryItem")).map(createItem(_, discretionary = true))

  private val inputParameters: java.util.Map[String, ParameterDefinition] = {
    val map = new java.util.LinkedHashMap[String, ParameterDefinition]()
    Xml.children(element, "input").foreach(e => {
      val ref = e.getAttribute("bindingRef")
      val binding = if (ref.isEmpty) null else Option(caseFileModel.findById(ref))
        .getOrElse(throw new IllegalArgumentException(s"Case input '${e.getAttribute("name")}' is bound to unknown case file item '$ref'"))
      map.put(e.getAttribute("name"), new ParameterDefinition(e, binding))
    })
    map
  }

  private val caseTeamModel = new CaseTeamDefinition(Xml.children(element, "caseRoles").flatMap(roles => {
    val inner = Xml.children(roles, "role")
    // A caseRoles element without role children is itself one role (the older form).
    if (inner.isEmpty && roles.hasAttribute("name")) Seq(new CaseRoleDefinition(roles)) else inner.map(new CaseRoleDefinition(_))
  }))

  // Everything is read while parsing: a DOM tree is not safe to walk from several threads.
  private val startCaseSchema = Xml.children(element, "extensionElements")
    .flatMap(Xml.descendants(_, "start-case-schema")).headOption.map(Xml.text).getOrElse("")

  private def createItem(e: Element, discretionary: Boolean): PlanItemDefinition = {
    val ref = e.getAttribute("definitionRef")
    val definition = planItemDefinitions.getOrElse(ref,
      throw new IllegalArgumentException(s"Plan item '${e.getAttribute("id")}' refers to an unknown or unsupported definition '$ref'"))
    new PlanItemDefinition(e, definition, discretionary)
  }

  def getDefinitionsDocument: DefinitionsDocument = document

  def getCaseFileModel: CaseFileDefinition = caseFileModel

  /**
   * The case's input parameters by name.
   */
  def getInputParameters: java.util.Map[String, ParameterDefinition] = inputParameters

  /**
   * The plan item or discretionary item with this id, else the first one whose definition has this
   * id; null when none.
   */
  def getElement(id: String): PlanItemDefinition = {
    val all = planItems ++ discretionaryItems
    all.find(_.getId == id).orElse(all.find(_.getPlanItemDefinition.getId == id)).orNull
  }

  def getPlanItems: Seq[PlanItemDefinition] = planItems

  def getDiscretionaryItems: Seq[PlanItemDefinition] = discretionaryItems

  def getCasePlanId: String = casePlan.getAttribute("id")

  def getCasePlanName: String = Option(casePlan.getAttribute("name")).filter(_.nonEmpty).getOrElse(getName)

  /**
   * Text of <extensionElements><melletec:start-case-schema>, "" when there is none.
   */
  def getStartCaseSchema: String = startCaseSchema

  def getCaseTeamModel: CaseTeamDefinition = caseTeamModel

  override def toString: String = s"CaseDefinition $getName"
}

class ParameterDefinition(element: Element, binding: CaseFileItem) extends CMMNElementDefinition(element) {
  /**
   * The case file item a case input parameter is bound to; null for other parameters.
   */
  def getBinding: CaseFileItem = binding
}

class CaseTeamDefinition(roles: Seq[CaseRoleDefinition]) {
  def getCaseRoles: java.util.List[CaseRoleDefinition] = roles.asJava
}

class CaseRoleDefinition(element: Element) extends CMMNElementDefinition(element)

/**
 * Finds elements by local name, in any namespace.
 */
private[cmmn] object Xml {
  val CMMN = "http://www.omg.org/spec/CMMN/20151109/MODEL"

  def children(parent: Element, localName: String): Seq[Element] = {
    val nodes = parent.getChildNodes
    (0 until nodes.getLength).map(nodes.item).collect {
      case e: Element if e.getNodeType == Node.ELEMENT_NODE && e.getLocalName == localName => e
    }
  }

  def child(parent: Element, localName: String): Option[Element] = children(parent, localName).headOption

  def descendants(parent: Element, localName: String): Seq[Element] = {
    val nodes = parent.getElementsByTagNameNS("*", localName)
    (0 until nodes.getLength).map(i => nodes.item(i).asInstanceOf[Element])
  }

  def text(e: Element): String = e.getTextContent.trim
}
