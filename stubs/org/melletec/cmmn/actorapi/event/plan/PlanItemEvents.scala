// Stand-in for the case engine: the events of plan items (creation, transitions, task state)
package org.melletec.cmmn.actorapi.event.plan

import org.melletec.cmmn.actorapi.event.CaseEvent
import org.melletec.cmmn.instance.{State, Transition}
import org.melletec.json.ValueMap

/**
 * "CasePlan", "HumanTask", "Milestone" or "UserEvent".
 */
case class PlanItemType(name: String) {
  def isCasePlan: Boolean = name == "CasePlan"

  override def toString: String = name
}

class PlanItemCreated(caseInstanceId: String, val planItemId: String, val name: String, val planItemType: PlanItemType, val stageId: String)
  extends CaseEvent(caseInstanceId) {
  override protected def fields: Seq[(String, Any)] =
    Seq("planItemId" -> planItemId, "name" -> name, "type" -> planItemType, "stageId" -> stageId)
}

class PlanItemTransitioned(caseInstanceId: String, val planItemId: String, val name: String, planItemType: PlanItemType,
                           currentState: State, val historyState: State, val transition: Transition) extends CaseEvent(caseInstanceId) {
  def getType: PlanItemType = planItemType

  def getCurrentState: State = currentState

  override protected def fields: Seq[(String, Any)] = Seq("planItemId" -> planItemId, "name" -> name, "type" -> planItemType,
    "currentState" -> currentState, "historyState" -> historyState, "transition" -> transition)
}

/**
 * A human task's own state (Unassigned, Assigned, Delegated, Completed, Terminated) with its
 * assignee and owner; the output is filled on completion.
 */
class HumanTaskStateChanged(caseInstanceId: String, val taskId: String, val taskState: String, val assignee: String,
                            val owner: String, val output: ValueMap) extends CaseEvent(caseInstanceId) {
  override protected def fields: Seq[(String, Any)] =
    Seq("taskId" -> taskId, "taskState" -> taskState, "assignee" -> assignee, "owner" -> owner, "output" -> output)
}
