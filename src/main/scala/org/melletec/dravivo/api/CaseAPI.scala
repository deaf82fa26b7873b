/*
 * Exposes case-management operations to Dravivo callers: listing models, starting, terminating and
 * deleting cases, reading and writing the case file, listing tasks and switching debug mode. Each
 * call maps a Dravivo user to a case user identity through DravivoToMelletecAuthMapper and works
 * within CaseManagement.DRAVIVO_TENANT_ID. Changes go out as commands (StartCase,
 * MakeCaseTransition, CreateCaseFileItem, SwitchDebugMode) through the APIBase helpers sendCommand
 * and caseCommandBlocking. Reads go through the query objects and are awaited for up to 20
 * seconds; depending on the method, failures become null, an empty list or a wrapped
 * RuntimeException. The companion object holds helpers for input parameter bindings and for
 * building CaseInstance objects.
 */
package org.melletec.dravivo.api

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IUser}
import org.melletec.actormodel.ActorType
import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.cmmn.actorapi.command.StartCase
import org.melletec.cmmn.actorapi.command.casefile.CreateCaseFileItem
import org.melletec.cmmn.actorapi.command.debug.SwitchDebugMode
import org.melletec.cmmn.actorapi.command.plan.MakeCaseTransition
import org.melletec.cmmn.actorapi.command.team.CaseTeam
import org.melletec.cmmn.definition.{CaseDefinition, DefinitionsDocument}
import org.melletec.cmmn.definition.casefile.CaseFileItemDefinitionDefinition
import org.melletec.cmmn.instance.{Path, Transition}
import org.melletec.json.ValueMap
import org.melletec.dravivo.api.queue.DeleteCaseInstanceQueueTask
import org.melletec.dravivo.data.entity.EntityValueMapper
import org.melletec.dravivo.CaseManagement
import org.melletec.dravivo.data.jdbc.DravivoSupportStore
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper
import org.melletec.persistence.infrastructure.jdbc.query.{Area, Sort}
import org.melletec.persistence.querydb.query.cmmn.{CaseInstanceQueries, CaseListQueries}
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.persistence.querydb.query.cmmn.filter.CaseFilter
import org.melletec.persistence.querydb.record.{CaseRecord, PerformableTaskRecord}
import org.melletec.storage.StorageUser
import org.melletec.storage.actormodel.ActorMetadata
import scala.concurrent.Await
import org.melletec.storage.actormodel.message.StorageEvent
import org.melletec.storage.deletion.command.RemoveActorData
import org.melletec.system.CaseSystem
import org.melletec.util.Guid

import java.util.Date
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters.{ListHasAsScala, SeqHasAsJava}
import scala.util.{Failure, Success}

/**
 * Dravivo-facing operations on case instances. Every call runs as the Dravivo user taken from the
 * given user or session. When shutdown is true, most operations throw dcmNotAvailable before doing
 * any work.
 */
class CaseAPI(shutdown: => Boolean,
              caseSystem: CaseSystem,
              caseInstanceQueries: CaseInstanceQueries,
              caseListQueries: CaseListQueries,
              authorizationQueries: AuthorizationQueries,
              dravivoSupportStore: DravivoSupportStore) extends APIBase(caseSystem, authorizationQueries) {

  /**
   * Returns one new DynamicCaseManagement.CaseModel object for each definition name from the
   * provider, with ".xml" stripped from the name; for example, "Claims.xml" becomes Name "Claims".
   * Because replace removes every occurrence, "a.xml.xml" would become "a".
   */
  @throws[Exception]
  def listCaseModels(context: IContext, user: CaseUserIdentity): java.util.List[IDravivoObject] = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    // Models are listed for the Dravivo tenant only, as seen by the given user.
    caseSystem.config.repository.DefinitionProvider.list(user, CaseManagement.DRAVIVO_TENANT_ID).asScala.map(modelName => {
      val mxObject = Core.instantiate(context, "DynamicCaseManagement.CaseModel")
      mxObject.setValue(context, "Name", modelName.replace(".xml", ""))
      mxObject
    }).toList.asJava
  }

  /**
   * Starts a new case under a fresh Guid and returns whatever sendCommand returns for the
   * StartCase command. The session user is always the initiator, and the membership check is
   * switched off for this command. When inputParameter is given,
   * getCaseFileItemDefinitionByInputMapping throws unless inputParameterName names an input
   * parameter of the first case in the model.
   */
  @throws[Exception]
  def startCase(context: IContext, caseName: String, inputParameter: IDravivoObject, inputParameterName: String, caseTeam: IDravivoObject, debug: Boolean = false): IDravivoObject = {
    if (shutdown) {
      throw dcmNotAvailable
    }

    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // With no team object, the team holds only the session user; otherwise the team is mapped from
    // the given object.
    val passedOnTeam = if (caseTeam == null) CaseTeam.create(dravivoUser.asCaseUserIdentity())
    else DravivoToMelletecAuthMapper.map(context, user, caseTeam)
    val caseInstanceId = new Guid().toString
    // Only the first case in the definitions document is used, even if the model file defines
    // several.
    val caseDefinition = caseSystem.config.repository.DefinitionProvider.read(dravivoUser.asCaseUserIdentity(), CaseManagement.DRAVIVO_TENANT_ID, caseName).getFirstCase

    // The mapped entity is stored under the parameter name, so name "Order" gives {"Order":
    // <mapped entity>}. With no input object at all, an empty ValueMap is passed.
    val caseInputToPass =
      if (inputParameter != null) {
        //Check if given Input Parameter Name is not Equal to null, if not, check if it exists in the model
        val definitionForMapping = CaseAPI.getCaseFileItemDefinitionByInputMapping(caseDefinition, inputParameterName)
        val mappedEntity = EntityValueMapper.toValue(inputParameter, definitionForMapping, context)
        if (inputParameterName != null) {
          val withInputParameterName = new ValueMap()
          withInputParameterName.put(inputParameterName, mappedEntity)
          withInputParameterName.asMap
        } else {
          mappedEntity.asMap
        }
      } else new ValueMap

    val startCase = new StartCase(CaseManagement.DRAVIVO_TENANT_ID, dravivoUser.asCaseUserIdentity(), caseInstanceId, caseDefinition, caseInputToPass.asMap, passedOnTeam, debug)
    sendCommand(context, startCase, checkMembership = false)
  }

  /**
   * Unlike most methods here, this one does not check shutdown. It returns null both when the user
   * cannot see the case and when the query fails; the failure is only logged.
   */
  @throws[Exception]
  def getCaseInstance(context: IContext, caseInstanceId: String): IDravivoObject = {
    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // Await.ready never throws for a failed future, so value.get is always a Success or a Failure
    // here. Only exceeding the 20-second limit throws, as a TimeoutException, out of this method.
    Await.ready(caseInstanceQueries.getCaseInstance(caseInstanceId, dravivoUser.asCaseUserIdentity()), Duration.create("20s")).value.get match {
      case Success(value) => value match {
        case Some(caseRecord) => CaseAPI.createCaseInstanceEntity(context, caseRecord)
        case None => null
      }
      case Failure(exception) =>
        logger.warn(s"Cannot retrieve case instance due to ${exception.getMessage}")
        null
    }
  }

  /**
   * Lists cases visible to the given user, with optional filter and paging objects. Filter
   * attributes CaseName, Status and RootCaseId each become None when their value is null, and all
   * filters stay within the Dravivo tenant.
   */
  @throws[Exception]
  def getCaseInstances(context: IContext, user: IUser, paging: IDravivoObject, filter: IDravivoObject): java.util.List[IDravivoObject] = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // With no filter, every case in the Dravivo tenant visible to the user is listed.
    val foundFilter = if(filter == null) new CaseFilter(Some(CaseManagement.DRAVIVO_TENANT_ID)) else {
      val caseName = Option(filter.getValue(context, "CaseName"))
      val caseStatus = Option(filter.getValue(context, "Status"))
      val rootCaseId = Option(filter.getValue(context, "RootCaseId"))
      new CaseFilter(Some(CaseManagement.DRAVIVO_TENANT_ID), caseName, caseStatus, None, rootCaseId)
    }
    // Without a paging object, the first 100 cases are returned with no sort field or order. With
    // one, Offset and Limit default to 0 and 100, and the Long offset is narrowed with toInt.
    val foundPaging: (Area, Sort) = if(paging == null) (new Area(0, 100), new Sort(None, None)) else {
      val sortField = Option(paging.getValue(context,"SortAttribute"))
      // SortAscending true gives "asc" and any other value gives "desc".
      val sortOrder = Option(paging.getValue(context,"SortAscending").asInstanceOf[Boolean]).map {
        case isTrue: Boolean if isTrue => "asc"
        case _ => "desc"
      }
      val offset: Long = Option(paging.getValue(context,"Offset").asInstanceOf[Long]).getOrElse(0)
      val limit: Int = Option(paging.getValue[Integer](context,"Limit")).map(_.intValue).getOrElse(100)
      (new Area(offset.toInt, limit), new Sort(sortField, sortOrder))
    }

    Await.ready(caseListQueries.getCases(dravivoUser.asCaseUserIdentity(), foundFilter, foundPaging._1, foundPaging._2), Duration.create("20s")).value.get match {
      case Success(items: Seq[CaseRecord]) => {
        val tbReturned = new java.util.LinkedList[IDravivoObject]()
        items.foreach(caseRecord => tbReturned.add(CaseAPI.createCaseInstanceEntity(context, caseRecord)))
        tbReturned
      }
      // A failure is logged and gives an empty list, just as when no cases match.
      case Failure(exception) =>
        logger.warn(s"Cannot retrieve cases due to ${exception.getMessage}")
        new java.util.LinkedList[IDravivoObject]()
    }
  }

  /**
   * Sends a Terminate transition for the case as the session user, with sendCommand's default
   * membership check.
   */
  @throws[Exception]
  def terminateCase(context: IContext, caseInstanceId: String): IDravivoObject = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val terminateCase = new MakeCaseTransition(dravivoUser.asCaseUserIdentity(), caseInstanceId, Transition.Terminate)
    sendCommand(context, terminateCase)
  }

  /**
   * Returns the Dravivo object behind a case file item, or behind the case root when caseFileItem
   * is null. Any failed lookup, including a missing tracker path, is rethrown as a
   * RuntimeException that names the case and carries the cause.
   */
  @throws[Exception]
  def getCaseInstanceContext(context: IContext, user: IUser, caseInstanceId: String, entityReturnType: String, caseFileItem: String): IDravivoObject = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // The three lookups run one after another, because each generator is chained on the previous
    // one. The first failure ends the whole query.
    val query = for {
      file <- caseInstanceQueries.getCaseFile(caseInstanceId, dravivoUser.asCaseUserIdentity())
      definition <- caseInstanceQueries.getCaseDefinition(caseInstanceId, dravivoUser.asCaseUserIdentity())
      fileDefinition = definition.caseDefinition.getCaseFileModel
      mxTracker <- dravivoSupportStore.getTrackerPath(caseInstanceId, "root")
    } yield (file, fileDefinition, mxTracker)

    Await.ready(query, Duration.create("20s")).value.get match {
      case Success(value) => {
        value match {
          case (file, fileDefinition, mxTracker) => {
            if (caseFileItem != null) {
                // The item's path in the case file model is resolved against the current case file
                // value, so the result reflects the latest stored data.
                val caseFileItemPath: Path = fileDefinition.findCaseFileItem(caseFileItem).getPath
                if (caseFileItemPath == null) {
                  throw new RuntimeException(s"There is no entity available in the case file for ${caseFileItem}")
                }
                val resolvedValue = caseFileItemPath.resolve(file.toValue);

                // Only a single map can become one object. A missing value or a list is rejected,
                // and lists are served by getCaseInstanceContextList.
                if (resolvedValue == null || !resolvedValue.isMap) {
                  throw new Exception(s"The entity context of ${caseFileItem} is empty or returns a List. Please use GetCaseContextList")
                }

                // The "id" field of the resolved case file map is used as the Dravivo object
                // identifier.
                val identifier: IDravivoIdentifier = Core.createDravivoIdentifier(resolvedValue.asMap().get("id").toString)
                Core.retrieveId(context, identifier)
              } else {
                // Without an item name, the tracker recorded under "root" for this case is needed.
                // If none exists, the caller must name the item to fetch.
                if (mxTracker.isEmpty) {
                  throw new RuntimeException(s"You need to specify the CaseFileItem you want to fetch out of the case file")
                }
                //This is where we assume the root is a dravivo entity
                val identifier: IDravivoIdentifier = Core.createDravivoIdentifier(mxTracker.get.mxObjectId)
                Core.retrieveId(context, identifier)
              }
          }
        }
      }
      case Failure(exception) => throw new RuntimeException(s"Cannot retrieve case file for ${caseInstanceId}", exception)
    }
  }

  /**
   * Like getCaseInstanceContext, but the resolved value must be a list. Every element is retrieved
   * by its "id" and returned in list order. caseFileItem is required, and an empty list in the
   * case file yields an empty result.
   */
  @throws[Exception]
  def getCaseInstanceContextList(context: IContext, user: IUser, caseInstanceId: String, entityReturnType: String, caseFileItem: String): java.util.List[IDravivoObject] = {
    if (shutdown) {
      throw dcmNotAvailable
    }

    if (caseFileItem == null)
      throw new Exception(s"The caseFileItem argument is required")

    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val query = for {
      file <- caseInstanceQueries.getCaseFile(caseInstanceId, dravivoUser.asCaseUserIdentity())
      definition <- caseInstanceQueries.getCaseDefinition(caseInstanceId, dravivoUser.asCaseUserIdentity())
      fileDefinition = definition.caseDefinition.getCaseFileModel
    } yield (file, fileDefinition)

    Await.ready(query, Duration.create("20s")).value.get match {
      case Success(value) => {
        value match {
          case (file, fileDefinition) => {
            val caseFileItemPath: Path = fileDefinition.findCaseFileItem(caseFileItem).getPath
            if (caseFileItemPath == null) {
              throw new RuntimeException(s"There is no entity available in the casefile for ${caseFileItem}")
            }
            val resolvedValue = caseFileItemPath.resolve(file.toValue);
            val newList = new java.util.LinkedList[IDravivoObject]()
            if (resolvedValue == null || !resolvedValue.isList) {
              throw new RuntimeException(s"There is no entity list available in the casefile for ${caseFileItemPath.toString}")
            }

            // Each element is fetched with its own Core.retrieveId call, so the number of lookups
            // grows with the list length.
            resolvedValue.asList().forEach(item => {
              // Every list element must be a map with an "id", which is used as the Dravivo object
              // identifier.
              val identifier: IDravivoIdentifier = Core.createDravivoIdentifier(item.asMap().get("id").toString)
              val mxObject = Core.retrieveId(context, identifier)
              newList.add(mxObject)
            })

            newList
          }
        }
      }
      case Failure(exception) => throw new RuntimeException(s"Cannot retrieve case file items for ${caseInstanceId}", exception)
    }
  }

  /**
   * Converts the given object to a case file value with no item definition and sends
   * CreateCaseFileItem at the untrimmed path. The command runs as the session user, not the user
   * argument.
   */
  @throws[Exception]
  def updateCaseInstanceContext(context: IContext, user: IUser, caseInstanceId: String,
                                caseFileItem: IDravivoObject, caseFileItemPath: String): IDravivoObject = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val sessionUser = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(sessionUser)
    val mappedCasefileItem = EntityValueMapper.toValue(caseFileItem, null, context)
    val path = Path.untrimmed(caseFileItemPath)
    val createCaseFileItem = new CreateCaseFileItem(dravivoUser.asCaseUserIdentity(), caseInstanceId, mappedCasefileItem, path)
    sendCommand(context, createCaseFileItem)
  }

  /**
   * Does not delete anything directly: it hands the simple name of DeleteCaseInstanceQueueTask and
   * a one-element list holding the case id to executeViaQueue, then returns.
   */
  @throws[Exception]
  def deleteCaseInstance(context: IContext, caseInstanceId: String) : Unit = {
    if (shutdown) {
      throw dcmNotAvailable
    }

    val params: List[String] = caseInstanceId :: Nil
    executeViaQueue(context, classOf[DeleteCaseInstanceQueueTask].getSimpleName, params)
  }

  /**
   * Asks the storage coordinator to remove all data stored for the case actor, without checking
   * shutdown. It returns as soon as the request is sent, and the outcome is only logged when the
   * reply or failure arrives, so callers never see whether removal succeeded.
   */
  @throws[Exception]
  def deleteCaseInstanceFromQueue(context: IContext, caseInstanceId: String): Unit = {
    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // The storage request runs as the session user within the Dravivo tenant.
    val metadata = new ActorMetadata(new StorageUser(dravivoUser.id, CaseManagement.DRAVIVO_TENANT_ID), ActorType.Case, caseInstanceId)
    val deleteCaseInstance = new RemoveActorData(metadata)

    caseSystem.service.askStorageCoordinator(deleteCaseInstance).onComplete {
      case Success(value) => {
        value match {
          // A StorageEvent reply counts as the expected answer and is logged at info level. Any
          // other reply type is logged as an error with its class and content.
          case json: StorageEvent => logger.info(s"Delete Case ${caseInstanceId} received ${json.getClass.getSimpleName} with ${json.toString}")
          case message => logger.error(s"Delete Case Instance ${caseInstanceId} received an unexpected response after asking ${deleteCaseInstance.metadata} a command of type ${deleteCaseInstance.getClass.getSimpleName}. Response is of type ${message.getClass.getSimpleName} with ${message.toString}")
        }
      }
      case Failure(e) => logger.error(s"Delete Case Instance ${caseInstanceId} Failed due to ${e.getMessage}",e)
    }
  }

  /**
   * Lists the tasks of a case, optionally including subcases, with each task's MayPerform flag
   * copied from its record. When active is true, only tasks in state Unassigned, Delegated or
   * Assigned are kept; when false, all are returned. A failed query is logged and yields an empty
   * list.
   */
  @throws[Exception]
  def getCaseTasks(context: IContext, user: IUser, caseInstanceId: String, includeSubCases: Boolean, active: Boolean): java.util.List[IDravivoObject] = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val activeStates = "Unassigned" ::  "Delegated" :: "Assigned" :: Nil
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val dbQuery = caseInstanceQueries.getCaseTasks(caseInstanceId, dravivoUser.asCaseUserIdentity(), includeSubCases)
    val tbReturned = new java.util.LinkedList[IDravivoObject]()
    Await.ready(dbQuery, Duration.create("20s")).value.get match {
      case Success(tasks: Seq[PerformableTaskRecord]) => {
        tasks.foreach { taskRecord => {
          // For example, with active true a task in state "Completed" is skipped, while with
          // active false it is included.
          if (!active || activeStates.contains(taskRecord.task.taskState)) {
            val mxObject = TaskAPI.createHumanTaskEntity(context, taskRecord.task)
            mxObject.setValue(context, "MayPerform", taskRecord.mayPerform)
            tbReturned.add(mxObject)
          }
        }
        }
        tbReturned
      }
      // A query failure is logged and yields an empty list, as for a case without tasks.
      case Failure(exception) =>
        logger.warn(s"Cannot retrieve case tasks due to ${exception.getMessage}")
        tbReturned
    }
  }

  /**
   * Reads the model as the given user and returns the start-case schema of its first case.
   */
  @throws[Exception]
  def getStartCaseSchema(user: IUser, caseModel: String) : String = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val dd: DefinitionsDocument = caseSystem.config.repository.DefinitionProvider.read(dravivoUser.asCaseUserIdentity(), CaseManagement.DRAVIVO_TENANT_ID, caseModel)
    dd.getFirstCase.getStartCaseSchema
  }

  /**
   * Sends SwitchDebugMode with true through caseCommandBlocking, which takes the IUser rather than
   * a context; disableDebugMode is the same except it sends false.
   */
  @throws[Exception]
  def enableDebugMode(user: IUser, caseInstanceId: String): Unit = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val switchDebugMode = new SwitchDebugMode(dravivoUser.asCaseUserIdentity(), caseInstanceId, true)
    caseCommandBlocking(user, switchDebugMode)
  }

  @throws[Exception]
  def disableDebugMode(user: IUser, caseInstanceId: String): Unit = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val switchDebugMode = new SwitchDebugMode(dravivoUser.asCaseUserIdentity(), caseInstanceId, false)
    caseCommandBlocking(user, switchDebugMode)
  }
  @throws[Exception]
  def getCaseLastDebugMessage(user: IUser, caseInstanceId: String): String = {
    "Not Implemented"
  }
}

/**
 * Stateless helpers shared by CaseAPI and, for building entities, usable by other callers with a
 * context.
 */
object CaseAPI {
  /**
   * Looks up the named input parameter of the case definition, throws an Exception naming it when
   * absent, and returns the case file item definition its binding points to.
   */
  def getCaseFileItemDefinitionByInputMapping(caseDefinition: CaseDefinition, inputParameterName: String): CaseFileItemDefinitionDefinition = {
    Option(caseDefinition.getInputParameters.get(inputParameterName)).getOrElse(throw new Exception(s"$inputParameterName not found in given Input Parameters")).getBinding.getCaseFileItemDefinition
  }

  /**
   * Creates a new DynamicCaseManagement.CaseInstance object and copies the record's id, state,
   * case name, root and parent case ids, and both timestamps onto it.
   */
  def createCaseInstanceEntity(context: IContext, caseRecord: CaseRecord): IDravivoObject = {
    val mxObject = Core.instantiate(context, "DynamicCaseManagement.CaseInstance")
    mxObject.setValue(context, "InstanceId", caseRecord.id)
    mxObject.setValue(context, "State", caseRecord.state)
    mxObject.setValue(context, "Name", caseRecord.caseName)
    mxObject.setValue(context, "RootCaseId", caseRecord.rootCaseId)
    mxObject.setValue(context, "ParentCaseId", caseRecord.parentCaseId)
    // Both timestamps are converted to java.util.Date for the Dravivo attributes.
    mxObject.setValue(context, "LastModified", Date.from(caseRecord.lastModified))
    mxObject.setValue(context, "CreatedOn", Date.from(caseRecord.createdOn))
    mxObject
  }
}
