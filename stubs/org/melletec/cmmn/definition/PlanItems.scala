// Stand-in for the case engine: plan items and their definitions (human tasks, milestones, user events)
package org.melletec.cmmn.definition

import org.w3c.dom.Element

/**
 * A planItem or discretionaryItem of the case plan.
 */
class PlanItemDefinition(element: Element, definition: PlanItemDefinitionDefinition, discretionary: Boolean) extends CMMNElementDefinition(element) {

  /**
   * Its own name, or its definition's name when it has none.
   */
  override def getName: String = Option(super.getName).filter(_.nonEmpty).getOrElse(definition.getName)

  def getPlanItemDefinition: PlanItemDefinitionDefinition = definition

  def isDiscretionary: Boolean = discretionary

  /**
   * "HumanTask", "Milestone" or "UserEvent".
   */
  def getType: String = definition match {
    case _: HumanTaskDefinition => "HumanTask"
    case _: MilestoneDefinition => "Milestone"
    case _: UserEventDefinition => "UserEvent"
  }

  override def toString: String = s"$getType $getName ($getId)"
}

sealed abstract class PlanItemDefinitionDefinition(element: Element) extends CMMNElementDefinition(element)

class HumanTaskDefinition(element: Element) extends PlanItemDefinitionDefinition(element) {
  private val implementation = new HumanTaskImplementation(Xml.descendants(element, "implementation").headOption, element)

  def getImplementationDefinition: HumanTaskImplementation = implementation

  def getTaskModel: String = implementation.getTaskModel
}

/**
 * The <melletec:implementation> of a human task: its input parameters and its task model.
 */
class HumanTaskImplementation(implementation: Option[Element], task: Element) {
  private val inputParameters: java.util.Map[String, ParameterDefinition] = {
    val map = new java.util.LinkedHashMap[String, ParameterDefinition]()
    implementation.toSeq.flatMap(Xml.children(_, "input")).foreach(e => map.put(e.getAttribute("name"), new ParameterDefinition(e, null)))
    map
  }

  private val taskModel = Xml.descendants(task, "task-model").headOption.map(Xml.text).getOrElse("")

  /**
   * The input parameters by name, in document order.
   */
  def getInputParameters: java.util.Map[String, ParameterDefinition] = inputParameters

  /**
   * The JSON text of <melletec:task-model>, "" when there is none.
   */
  def getTaskModel: String = taskModel
}

class MilestoneDefinition(element: Element) extends PlanItemDefinitionDefinition(element)

class UserEventDefinition(element: Element) extends PlanItemDefinitionDefinition(element)
