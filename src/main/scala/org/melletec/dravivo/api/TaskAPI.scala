/*
 * Bridges human tasks of a case engine to the host application's objects, forms and users. Lookups
 * chain asynchronous queries for the task, its plan item, the case definition and a tracker entry,
 * then block for up to 20 seconds on the combined result. Task actions map the session user to a
 * case identity, build an engine command and pass it to the inherited sendCommand. Every public
 * method of the class first checks the shutdown flag and throws dcmNotAvailable when it is set.
 * The companion object turns task records into HumanTask entities for both the task list and form
 * arguments.
 */
package org.melletec.dravivo.api

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.core.IFeedback.FormTarget
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import com.dravivo.systemwideinterfaces.core.IUser
import com.dravivo.webui.FeedbackHelper

import org.melletec.cmmn.actorapi.command.plan.MakePlanItemTransition
import org.melletec.cmmn.definition.CaseDefinition
import org.melletec.cmmn.definition.HumanTaskDefinition
import org.melletec.cmmn.definition.PlanItemDefinition
import org.melletec.cmmn.instance.Transition
import org.melletec.humantask.actorapi.command._
import org.melletec.json.JSONReader
import org.melletec.json.ValueMap
import org.melletec.dravivo.CaseManagement
import org.melletec.dravivo.data.entity.EntityValueMapper
import org.melletec.dravivo.data.jdbc.DravivoSupportStore
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper
import org.melletec.persistence.infrastructure.jdbc.query.Area
import org.melletec.persistence.infrastructure.jdbc.query.Sort
import org.melletec.persistence.querydb.query.cmmn.CaseInstanceQueries
import org.melletec.persistence.querydb.query.cmmn.TaskQueries
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.persistence.querydb.query.cmmn.filter.TaskFilter
import org.melletec.persistence.querydb.record.TaskRecord
import org.melletec.system.CaseSystem

import java.util.Date
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.util.Failure
import scala.util.Success

/**
 * shutdown is a by-name parameter, so it is evaluated again on every call and can switch the API
 * off after construction.
 */
class TaskAPI(shutdown: => Boolean, caseSystem: CaseSystem, caseInstanceQueries: CaseInstanceQueries,
                                 authorizationQueries : AuthorizationQueries, taskQueries: TaskQueries, dravivoSupportStore: DravivoSupportStore) extends APIBase(caseSystem, authorizationQueries) {

  /**
   * Opens the form named by the task model's "page" and passes each model parameter it can resolve
   * as an object id in the form arguments.
   */
  @throws[Exception] def openTaskPage(context: IContext, user: IUser, taskId: String): Unit = {
    if (shutdown)
      throw dcmNotAvailable

    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    // The steps run in sequence, and each waits for the one before it. The tracker path is keyed
    // by the first input parameter's name, or by "root" when the task has no input parameters. A
    // failure at any step fails the whole future.
    val query = for {
      task <- taskQueries.getTask(taskId, dravivoUser.asCaseUserIdentity)
      planItem <- caseInstanceQueries.getPlanItem(taskId, dravivoUser.asCaseUserIdentity)
      definition <- caseInstanceQueries.getCaseDefinition(task.caseInstanceId, dravivoUser.asCaseUserIdentity)
      parameterDetails =  getInputParameterDetails(definition.caseDefinition, planItem.definitionId)
      mxTracker <- dravivoSupportStore.getTrackerPath(task.caseInstanceId, parameterDetails.headOption.map(pd => pd._1).getOrElse("root"))
    } yield (task, planItem, parameterDetails, mxTracker)

    // Await.ready does not rethrow a failed future, so value.get is always defined here and the
    // failure is wrapped below. A timeout still escapes as a TimeoutException.
    val (task, planItem, _, _) = Await.ready(query, Duration("20s")).value.get match {
      case Success(result) => result
      case Failure(exception) =>
        throw new RuntimeException(s"Cannot retrieve input mapped caseFileItem for task $taskId", exception)
    }

    // The task model must be a JSON object with a string "page" and a list "parameters". Any other
    // shape fails the casts with a ClassCastException.
    val taskModel = JSONReader.parse(task.taskModel).asInstanceOf[ValueMap]
    val formName = taskModel.get("page").getValue.asInstanceOf[String]
    val arguments: mutable.Map[String, AnyRef] = mutable.Map()

    val modelParameters = taskModel.get("parameters").asList().asScala
    // A parameter whose dravivoType is the HumanTask entity gets a newly built, committed entity
    // for this task. Otherwise, a parameter with an "id" key is resolved from the task input under
    // the same name. Example: the input {"order":{"id":42}} with parameter name "order" yields the
    // object with id 42.
    modelParameters.foreach(modelParameter => {
      val dravivoType = modelParameter.asMap().get("dravivoType").getValue.asInstanceOf[String]
      val taskInputParameterName = modelParameter.asMap().get("name").getValue.asInstanceOf[String]
      var createdObject: IDravivoObject = null
      if (dravivoType.equalsIgnoreCase("DynamicCaseManagement.HumanTask")) {
        createdObject = TaskAPI.createHumanTaskEntity(context, task)
        Core.commit(context, createdObject)
      } else if (modelParameter.asMap().has("id")) {
        // The task input is parsed again for each parameter that has an "id". It must be a JSON
        // object.
        val taskInput = JSONReader.parse(task.input).asInstanceOf[ValueMap]
        if (taskInput.has(taskInputParameterName) && taskInput.get(taskInputParameterName).isMap) {
          val inputObject = taskInput.get(taskInputParameterName).asMap()
          // The id must be stored as a Long, or the cast fails.
          val idToFind = Core.createDravivoIdentifier(inputObject.read("id").getValue.asInstanceOf[Long])
          createdObject = Core.retrieveId(context, idToFind)
        } else {
          logger.warn(s"Task ${task.taskName} with ${taskId}: Found a modelParameter with an id but ${taskInput.toString} does not contain one.")
        }
      }
      // Parameters that resolved to no object are left out of the form arguments rather than
      // passed as null.
      if (createdObject != null) {
        arguments.put(taskInputParameterName, createdObject.getId)
      }
    })

    // The form opens in the content area with the argument map converted to a Java map.
    FeedbackHelper.addOpenFormFeedback(context, formName, FormTarget.CONTENT, arguments.asJava)
  }

  /**
   * Returns the Dravivo object behind the task. A tracker entry takes priority over the id found in
   * the task input.
   */
  @throws[Exception] def getTaskContext(context: IContext, user: IUser, taskId: String, returnType: String): IDravivoObject = {
    if (shutdown)
      throw dcmNotAvailable

    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    val query = for {
      task <- taskQueries.getTask(taskId, dravivoUser.asCaseUserIdentity)
      planItem <- caseInstanceQueries.getPlanItem(taskId, dravivoUser.asCaseUserIdentity)
      definition <- caseInstanceQueries.getCaseDefinition(task.caseInstanceId, dravivoUser.asCaseUserIdentity)
      parameterDetails =  getInputParameterDetails(definition.caseDefinition, planItem.definitionId)
      mxTracker <- dravivoSupportStore.getTrackerPath(task.caseInstanceId, parameterDetails.headOption.map(pd => pd._1).getOrElse("root"))
    } yield (task, planItem, parameterDetails, mxTracker)

    // Same blocking and error-wrapping pattern as in openTaskPage, except that the failure message
    // from the query is copied into the new exception.
    val (task, planItem, parameterDetails, mxTracker) = Await.ready(query, Duration("20s")).value.get match {
      case Success(result) => result
      case Failure(exception) => throw new RuntimeException(s"Failed to get TaskContext for $taskId due to ${exception.getMessage}", exception)
    }

    // Example: a tracker entry with mxObjectId 7 resolves to object 7, and the task input is not
    // read at all.
    val identifier = if (mxTracker.nonEmpty) {
          Core.createDravivoIdentifier(mxTracker.get.mxObjectId)
        } else {
          //Assumption object exists as first input parameter
          logger.info(s"Task not found in tracker, reconstruct based on dravivo object ID")
          // This path requires at least one input parameter, because head throws on an empty list.
          // The object is read from input.<first parameter name>.
          val objectInInput = task.toValue.asMap().readMap("input").readMap(parameterDetails.head._1)
          if (objectInInput.has("id")) {
            Core.createDravivoIdentifier(objectInInput.read("id").getValue.asInstanceOf[Long])
          } else {
            throw new RuntimeException(s"no ID: Failed to create TaskContext for Dravivo object ${objectInInput.toString}")
          }
        }

    // The identifier is resolved to the host object, which is returned to the caller.
    Core.retrieveId(context, identifier)
  }

  /**
   * Yields (name, dravivoType) pairs in the order the implementation definition returns them. The
   * first pair is used as the primary object. The plan item must be a human task, or the cast
   * fails.
   */
  private def getInputParameterDetails(caseDefinition: CaseDefinition, planItemDefinitionId: String): List[(String, String)] = {
    val foundElement: PlanItemDefinition = caseDefinition.getElement(planItemDefinitionId)
    val humanTaskDefinition = foundElement.getPlanItemDefinition.asInstanceOf[HumanTaskDefinition]
    // The input parameters come as a Java map. Only the values are used, and the dravivoType is
    // read from each parameter's XML attribute.
    val inputParameters = humanTaskDefinition.getImplementationDefinition.getInputParameters.asScala

    inputParameters.map(paramDef => {
      (paramDef._2.getName, paramDef._2.getElement.getAttribute("dravivoType").toString)
    }).toList
  }

  /**
   * Lists the tasks visible to the user as HumanTask entities. Paging and sorting come from the
   * optional paging object.
   */
  @throws[Exception] def getMyTasks(context: IContext, user: IUser, paging: IDravivoObject, onlyActive: Boolean): java.util.List[IDravivoObject] = {
    if (shutdown)
      throw dcmNotAvailable

    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    // Without a paging object, the first 1000 tasks are returned in the store's default order.
    val (sort, area) = if (paging == null) {
      val sort = Sort(None, None)
      val area = Area(0, 1000)
      (sort, area)
    } else {
      val sortField = Option(paging.getValue(context, "SortAttribute").asInstanceOf[String])
      // SortAscending true becomes "asc" and false becomes "desc", the form Sort expects.
      val sortOrder = Option(paging.getValue(context, "SortAscending").asInstanceOf[Boolean]).map {
        isAscending => if (isAscending) "asc" else "desc"
      }
      val offset = Option(paging.getValue(context, "Offset").asInstanceOf[Long]).getOrElse(0L)
      // A missing Limit falls back to 100. Offset is narrowed to Int for Area, so values beyond
      // the Int range wrap.
      val limit = Option(paging.getValue[Integer](context, "Limit")).map(_.intValue).getOrElse(100)

      val sort = Sort(sortField, sortOrder)
      val area = Area(offset.intValue(), limit)
      (sort, area)
    }

    // Both filters restrict results to the host tenant. The active filter sends the states as one
    // string, "Unassigned;Delegated;Assigned".
    val taskFilter = if (onlyActive) TaskFilter(Some(CaseManagement.DRAVIVO_TENANT_ID), activeStates = Some(TaskAPI.activeTaskStates.mkString(";"))) else
      TaskFilter(Some(CaseManagement.DRAVIVO_TENANT_ID))
    val dbQuery = taskQueries.getAllTasks(dravivoUser.asCaseUserIdentity, taskFilter, area, sort)

    val tbReturned = new java.util.LinkedList[IDravivoObject]
    // A failed query is logged and returns an empty list instead of throwing.
    Await.ready(dbQuery, Duration("20s")).value.get match {
      // These entities are only instantiated, never committed, unlike the one openTaskPage
      // creates.
      case Success(tasks) => tasks.foreach(taskRecord => tbReturned.add(TaskAPI.createHumanTaskEntity(context, taskRecord)))
      case Failure(exception) => logger.warn(s"Cannot retrieve tasks due to ${exception.getMessage}")
    }
    return tbReturned
  }

  /**
   * Completes a task with output taken from a host object, optionally nested under an output
   * parameter name.
   */
  @throws[Exception] def completeHumanTask(context: IContext, user: IUser, taskId: String, caseId: String, taskOutput: IDravivoObject, taskOutputParameterName: String): IDravivoObject = {
    if (shutdown)
      throw dcmNotAvailable

    // The acting identity is taken from the session's user.
    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    // Example: with taskOutputParameterName "result", the mapped fields f become {"result": f}.
    // With no name they are sent flat, and a null taskOutput sends an empty map.
    val mappedOutput = if (taskOutput != null) {
      val convertedParameters = EntityValueMapper.toValue(taskOutput, null, context).asMap()
      if (taskOutputParameterName == null || taskOutputParameterName.isEmpty) {
        convertedParameters
      } else {
        val withOutputParameterName = new ValueMap()
        withOutputParameterName.put(taskOutputParameterName, convertedParameters)
        withOutputParameterName
      }
    } else new ValueMap()

    // The value returned by sendCommand is passed through to the caller.
    val completeHumanTask = new CompleteHumanTask(dravivoUser.asCaseUserIdentity, caseId, taskId, mappedOutput)
    sendCommand(context, completeHumanTask)
  }

  /**
   * Completes a task with output given as raw JSON text, which must parse to a JSON object. A null
   * string sends an empty output.
   */
  @throws[Exception] def completeHumanTaskJSONString(context: IContext, user: IUser, taskId: String, caseId: String, taskOutput: String): IDravivoObject = {
    if (shutdown)
      throw dcmNotAvailable

    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    val mappedOutput = if (taskOutput != null) JSONReader.parse(taskOutput).asInstanceOf[ValueMap]
    else new ValueMap()

    val completeHumanTask = new CompleteHumanTask(dravivoUser.asCaseUserIdentity, caseId, taskId, mappedOutput)
    sendCommand(context, completeHumanTask)
  }

  @throws[Exception] def terminateHumanTask(context: IContext, taskId: String, caseId: String): IDravivoObject = {
    if (shutdown)
      throw dcmNotAvailable

    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    // Termination is expressed as a Terminate transition on the plan item whose id is the task id.
    val terminateHumanTask = new MakePlanItemTransition(dravivoUser.asCaseUserIdentity, caseId, taskId, Transition.Terminate)
    sendCommand(context, terminateHumanTask)
  }

  @throws[Exception] def claimHumanTask(context: IContext, taskId: String, caseId: String): IDravivoObject = {
    if (shutdown)
      throw dcmNotAvailable

    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    // The session user claims the task for themselves.
    val claimTask = new ClaimTask(dravivoUser.asCaseUserIdentity, caseId, taskId)
    sendCommand(context, claimTask)
  }

  @throws[Exception] def assignHumanTask(context: IContext, taskId: String, caseId: String, assignee: IDravivoObject): IDravivoObject = {
    if (shutdown)
      throw dcmNotAvailable

    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    // The assignee must be a System.User entity. It is looked up again by its Name and mapped to a
    // case identity.
    if (!(assignee.getMetaObject.getName == "System.User")) throw new Exception("Assignee " + assignee.getMetaObject.getName + " is not a System.User")
    val assignedUser = Core.getUser(context, assignee.getValue(context, "Name").asInstanceOf[String])
    val mappedAssignee = DravivoToMelletecAuthMapper.map(assignedUser)

    val assignTask = new AssignTask(dravivoUser.asCaseUserIdentity, caseId, taskId, mappedAssignee.asCaseUserIdentity)
    sendCommand(context, assignTask)
  }

  @throws[Exception] def revokeHumanTask(context: IContext, taskId: String, caseId: String): IDravivoObject = {
    if (shutdown)
      throw dcmNotAvailable

    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    val revokeTask = new RevokeTask(dravivoUser.asCaseUserIdentity, caseId, taskId)
    sendCommand(context, revokeTask)
  }

  @throws[Exception] def delegateHumanTask(context: IContext, taskId: String, caseId: String, delegateUser: IDravivoObject): IDravivoObject = {
    if (shutdown)
      throw dcmNotAvailable

    // The entity type is checked before the session user is read, so a wrong type fails without
    // any lookups.
    if (!(delegateUser.getMetaObject.getName == "System.User")) throw new Exception("Delegate " + delegateUser.getMetaObject.getName + " is not a System.User")

    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val mappedDelegateUser = Core.getUser(context, delegateUser.getValue(context, "Name").asInstanceOf[String])
    val delegate = DravivoToMelletecAuthMapper.map(mappedDelegateUser)

    val delegateTask = new DelegateTask(dravivoUser.asCaseUserIdentity, caseId, taskId, delegate.asCaseUserIdentity)
    sendCommand(context, delegateTask)
  }
}

/**
 * Holds state names and the record-to-entity conversion shared by openTaskPage and getMyTasks.
 */
object TaskAPI {
  /**
   * These states define "active" for both the getMyTasks filter and the IsActive flag on built
   * entities.
   */
  final val activeTaskStates = List("Unassigned", "Delegated", "Assigned")

  /**
   * Copies a task record into a new HumanTask entity without committing it. Callers decide whether
   * to commit.
   */
  def createHumanTaskEntity(context: IContext, taskRecord: TaskRecord): IDravivoObject = {
    val mxObject = Core.instantiate(context, "DynamicCaseManagement.HumanTask")
    mxObject.setValue(context, "TaskId", taskRecord.id)
    mxObject.setValue(context, "CaseInstanceId", taskRecord.caseInstanceId)
    mxObject.setValue(context, "CaseName", taskRecord.caseName)
    mxObject.setValue(context, "Name", taskRecord.taskName)
    mxObject.setValue(context, "State", taskRecord.taskState)
    // Example: state "Assigned" sets IsActive to true, while a state outside the list sets it to
    // false.
    mxObject.setValue(context, "IsActive", activeTaskStates.contains(taskRecord.taskState))
    // MayPerform is set to true for every record, with no per-user check.
    mxObject.setValue(context, "MayPerform", true)
    mxObject.setValue(context, "TaskModel", taskRecord.taskModel)
    // The association is set only for a non-empty assignee, whose value is parsed as a Dravivo
    // identifier.
    if (taskRecord.assignee != null && taskRecord.assignee.nonEmpty) {
      val assigneeId = Core.createDravivoIdentifier(taskRecord.assignee)
      mxObject.setValue(context, "DynamicCaseManagement.HumanTask_AssignedTo", assigneeId)
    }
    // The record's creation instant is converted to a java.util.Date for the entity attribute.
    mxObject.setValue(context, "CreatedOn", Date.from(taskRecord.createdOn))
    return mxObject
  }
}
