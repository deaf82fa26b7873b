// Stand-in for the case engine: one case in memory and the rules of its commands
package org.melletec.system

import java.time.Instant

import org.melletec.cmmn.actorapi.command.casefile.CreateCaseFileItem
import org.melletec.cmmn.actorapi.command.debug.SwitchDebugMode
import org.melletec.cmmn.actorapi.command.plan.{AddDiscretionaryItem, MakeCaseTransition, MakePlanItemTransition}
import org.melletec.cmmn.actorapi.command.team.{CaseTeam, SetCaseTeam}
import org.melletec.cmmn.actorapi.command.{CaseCommand, StartCase}
import org.melletec.cmmn.actorapi.event._
import org.melletec.cmmn.actorapi.event.file.CaseFileItemCreated
import org.melletec.cmmn.actorapi.event.plan.{HumanTaskStateChanged, PlanItemCreated, PlanItemTransitioned, PlanItemType}
import org.melletec.cmmn.definition.casefile.CaseFileItem
import org.melletec.cmmn.definition.{CaseDefinition, HumanTaskDefinition, PlanItemDefinition}
import org.melletec.cmmn.instance.{Path, State, Transition}
import org.melletec.humantask.actorapi.command._
import org.melletec.json.{Value, ValueList, ValueMap}
import org.melletec.util.Guid

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/**
 * The case plan, a human task, a milestone or a user event. A human task also has its own task
 * state: Unassigned, Assigned, Delegated, Completed or Terminated.
 */
class PlanItem(val id: String, val name: String, val itemType: String, val definitionId: String) {
  val createdOn: Instant = Instant.now
  var lastModified: Instant = createdOn
  var state: State = State.Null
  var taskState: String = ""
  var assignee: String = ""
  var owner: String = ""
  var taskModel: String = ""
  var input: ValueMap = new ValueMap
  var output: ValueMap = new ValueMap

  def isTask: Boolean = itemType == "HumanTask"
}

/**
 * Every command first checks that it is allowed and then changes the case; the events of the
 * change are collected and given back to the engine.
 */
class CaseInstance(val id: String, val tenant: String, val definition: CaseDefinition, val createdBy: String) {
  val createdOn: Instant = Instant.now
  var lastModified: Instant = createdOn
  var modifiedBy: String = createdBy
  var team: CaseTeam = _
  var debug: Boolean = false
  val caseFile: ValueMap = new ValueMap
  val planItems: mutable.LinkedHashMap[String, PlanItem] = new mutable.LinkedHashMap[String, PlanItem]
  private val events = new mutable.ListBuffer[CaseEvent]

  def name: String = definition.getName

  /**
   * The state of the case plan.
   */
  def state: State = planItems.get(id).map(_.state).getOrElse(State.Null)

  def start(command: StartCase): Seq[CaseEvent] = {
    events.clear()
    team = command.team
    debug = command.debug
    events += new CaseDefinitionApplied(id, name, definition)
    transition(addPlanItem(id, name, "CasePlan", definition.getCasePlanId), State.Active, Transition.Create)
    val input = if (command.input == null) new ValueMap else command.input
    input.fieldNames().asScala.foreach(field => {
      val item = Option(definition.getInputParameters.get(field)).flatMap(p => Option(p.getBinding)).orElse(topLevelItem(field))
      item.foreach(writeItem(_, input.get(field)))
    })
    definition.getPlanItems.filterNot(_.isDiscretionary).foreach(createItem(_, new Guid().toString, ""))
    events.toList
  }

  def handle(command: CaseCommand): Seq[CaseEvent] = {
    events.clear()
    command match {
      case c: CreateCaseFileItem =>
        val item = Option(definition.getCaseFileModel.findCaseFileItem(c.path.getName))
          .getOrElse(refuse(s"Case file item ${c.path} is not defined in case $name"))
        writeItem(item, c.value)
      case c: SwitchDebugMode =>
        debug = c.debugMode
        events += (if (debug) new DebugEnabled(id) else new DebugDisabled(id))
      case c: SetCaseTeam =>
        team = c.team
        events += new TeamSet(id, team)
      case c: MakeCaseTransition if c.transition == Transition.Terminate => terminateCase()
      case c: MakeCaseTransition => refuse(s"Transition ${c.transition} is not supported on case $id")
      case c: MakePlanItemTransition => planItemTransition(planItem(c.planItemId), c.transition)
      case c: AddDiscretionaryItem =>
        requireActive()
        val item = definition.getDiscretionaryItems.find(_.getId == c.definitionId)
          .getOrElse(refuse(s"Case $name has no discretionary item ${c.definitionId}"))
        if (c.parentId != null && c.parentId.nonEmpty && c.parentId != id) refuse(s"Unknown parent ${c.parentId} in case $id")
        if (planItems.contains(c.planItemId)) refuse(s"Plan item ${c.planItemId} already exists in case $id")
        createItem(item, c.planItemId, c.name)
      case c: ClaimTask =>
        val task = activeTask(c.taskId, "Unassigned")
        setTask(task, "Assigned", c.user.id, c.user.id)
      case c: AssignTask =>
        val task = activeTask(c.taskId, "Unassigned", "Assigned", "Delegated")
        setTask(task, "Assigned", c.assignee.id, c.assignee.id)
      case c: DelegateTask =>
        val task = activeTask(c.taskId, "Assigned")
        setTask(task, "Delegated", c.delegate.id, task.assignee)
      case c: RevokeTask =>
        val task = activeTask(c.taskId, "Assigned", "Delegated")
        if (task.taskState == "Delegated") setTask(task, "Assigned", task.owner, task.owner) else setTask(task, "Unassigned", "", "")
      case c: CompleteHumanTask =>
        val task = activeTask(c.taskId, "Unassigned", "Assigned", "Delegated")
        val output = if (c.output == null) new ValueMap else c.output.cloneValue().asMap()
        output.fieldNames().asScala.foreach(field => topLevelItem(field).foreach(writeItem(_, output.get(field))))
        task.output = output
        endTask(task, "Completed", State.Completed, Transition.Complete)
      case other => refuse(s"${other.getClass.getSimpleName} is not supported")
    }
    events.toList
  }

  /**
   * The discretionary items that can be planned, as maps with name, definitionId, parentId,
   * parentName and type.
   */
  def discretionaryItems: Seq[ValueMap] = if (state != State.Active) Nil else definition.getDiscretionaryItems.map(item =>
    new ValueMap().plainPut("name", item.getName).plainPut("definitionId", item.getId).plainPut("parentId", id)
      .plainPut("parentName", name).plainPut("type", item.getType))

  private def refuse(message: String): Nothing = throw new IllegalStateException(message)

  private def requireActive(): Unit = if (state != State.Active) refuse(s"Case $id is $state")

  private def planItem(planItemId: String): PlanItem =
    planItems.getOrElse(planItemId, refuse(s"Case $id has no plan item $planItemId"))

  private def activeTask(taskId: String, taskStates: String*): PlanItem = {
    requireActive()
    val task = planItem(taskId)
    if (!task.isTask || task.state != State.Active) refuse(s"${task.itemType} ${task.name} is not an active task")
    if (!taskStates.contains(task.taskState)) refuse(s"Task ${task.name} is ${task.taskState}; this action needs ${taskStates.mkString(" or ")}")
    task
  }

  private def topLevelItem(name: String): Option[CaseFileItem] = definition.getCaseFileModel.getChildren.find(_.getName == name)

  private def addPlanItem(planItemId: String, itemName: String, itemType: String, definitionId: String): PlanItem = {
    val item = new PlanItem(planItemId, itemName, itemType, definitionId)
    planItems.put(planItemId, item)
    events += new PlanItemCreated(id, planItemId, itemName, PlanItemType(itemType), if (planItemId == id) "" else id)
    item
  }

  /**
   * Human tasks start Active and Unassigned, with their input read from the case file; other items
   * start Available.
   */
  private def createItem(itemDefinition: PlanItemDefinition, planItemId: String, itemName: String): Unit = {
    val name = if (itemName == null || itemName.isEmpty) itemDefinition.getName else itemName
    val item = addPlanItem(planItemId, name, itemDefinition.getType, itemDefinition.getId)
    itemDefinition.getPlanItemDefinition match {
      case task: HumanTaskDefinition =>
        item.taskModel = task.getTaskModel
        task.getImplementationDefinition.getInputParameters.asScala.values.foreach(parameter => {
          val value = readItem(parameter.getName)
          if (value != null) item.input.put(parameter.getName, value.cloneValue())
        })
        transition(item, State.Active, Transition.Create)
        setTask(item, "Unassigned", "", "")
      case _ => transition(item, State.Available, Transition.Create)
    }
  }

  private def planItemTransition(item: PlanItem, to: Transition): Unit = {
    if (item.itemType == "CasePlan" && to == Transition.Terminate) terminateCase()
    else {
      requireActive()
      if (item.isTask && item.state == State.Active && to == Transition.Terminate) endTask(item, "Terminated", State.Terminated, to)
      else if (!item.isTask && item.state == State.Available && to == Transition.Occur) transition(item, State.Completed, to)
      else if (!item.isTask && item.state == State.Available && to == Transition.Terminate) transition(item, State.Terminated, to)
      else refuse(s"Transition $to is not allowed on ${item.itemType} ${item.name} in state ${item.state}")
    }
  }

  /**
   * Ends a task; the case completes when all its human tasks are completed or terminated.
   */
  private def endTask(task: PlanItem, taskState: String, state: State, by: Transition): Unit = {
    setTask(task, taskState, task.assignee, task.owner)
    transition(task, state, by)
    val tasks = planItems.values.filter(_.isTask)
    if (tasks.forall(t => t.state == State.Completed || t.state == State.Terminated)) transition(planItems(id), State.Completed, Transition.Complete)
  }

  private def terminateCase(): Unit = {
    requireActive()
    planItems.values.filter(i => i.id != id && (i.state == State.Active || i.state == State.Available)).foreach(item => {
      if (item.isTask) setTask(item, "Terminated", item.assignee, item.owner)
      transition(item, State.Terminated, Transition.Terminate)
    })
    transition(planItems(id), State.Terminated, Transition.Terminate)
  }

  private def transition(item: PlanItem, to: State, by: Transition): Unit = {
    val from = item.state
    item.state = to
    item.lastModified = Instant.now
    events += new PlanItemTransitioned(id, item.id, item.name, PlanItemType(item.itemType), to, from, by)
  }

  private def setTask(task: PlanItem, taskState: String, assignee: String, owner: String): Unit = {
    task.taskState = taskState
    task.assignee = assignee
    task.owner = owner
    task.lastModified = Instant.now
    events += new HumanTaskStateChanged(id, task.id, taskState, assignee, owner, task.output.cloneValue().asMap())
  }

  private def readItem(itemName: String): Value[_] =
    Option(definition.getCaseFileModel.findCaseFileItem(itemName)).map(_.getPath.resolve(caseFile)).orNull match {
      case null => caseFile.get(itemName)
      case value => value
    }

  /**
   * Sets the item, or appends to it when its multiplicity is iterable (then the event's path names
   * the new element, e.g. "lines[1]").
   */
  private def writeItem(item: CaseFileItem, value: Value[_]): Unit = {
    val path = item.getPath
    val container = containerOf(path)
    if (item.getMultiplicity.isIterable && !value.isList) {
      val list = container.withArray(path.getName)
      list.add(value.cloneValue())
      events += new CaseFileItemCreated(id, Path.untrimmed(s"$path[${list.size - 1}]"), value.cloneValue())
    } else {
      container.put(path.getName, value.cloneValue())
      events += new CaseFileItemCreated(id, path, value.cloneValue())
    }
  }

  /**
   * The map that holds the item at this path (the last element when its parent is a list); missing
   * maps are created.
   */
  private def containerOf(path: Path): ValueMap = {
    val parent = path.getParent
    if (parent == null) caseFile
    else {
      val holder = containerOf(parent)
      holder.get(parent.getName) match {
        case map: ValueMap => map
        case list: ValueList if list.size > 0 && list.get(list.size - 1).isMap() => list.get(list.size - 1).asMap()
        case _ =>
          val map = new ValueMap
          holder.put(parent.getName, map)
          map
      }
    }
  }
}
