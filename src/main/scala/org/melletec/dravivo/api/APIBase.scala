package org.melletec.dravivo.api

import java.io.{ByteArrayOutputStream, IOException}
import java.nio.charset.StandardCharsets

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.dravivo.core.Core
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}
import org.apache.pekko.Done
import org.melletec.actormodel.message.response.CommandFailure
import org.melletec.cmmn.actorapi.command.CaseCommand
import org.melletec.infrastructure.serialization.{MelletecSerializable, MelletecSerializer, Fields}
import org.melletec.dravivo.api.queue.SendCommandQueueTask
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.persistence.querydb.query.exception.CaseSearchFailure
import org.melletec.system.CaseSystem
import org.slf4j.LoggerFactory

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Future}

class APIBase(caseSystem: CaseSystem, authorizationQueries: AuthorizationQueries) {
  protected val logger: ILogNode = Core.getLogger("DynamicCaseManagement")

  // The execution context to listen for responses in
  implicit val executionContext: ExecutionContext = caseSystem.system.dispatchers.lookup("pekko.actor.dravivo-blocking-dispatcher")

  // Constants for sending commands via the background task queue
  private final val CaseManagementTaskQueue = "DynamicCaseManagement.CaseManagement_Execution_Queue"
  /**
   * The action name is this prefix plus the task's simple class name, e.g.
   * org.melletec.dravivo.api.queue.SendCommandQueueTask. Renaming or moving the class changes which
   * action runs.
   */
  private final val CaseManagementExecutionQueuePrefix = "org.melletec.dravivo.api.queue."

  @throws[Exception]
  def sendCommand(context: IContext, command: CaseCommand, checkMembership: Boolean = true): IDravivoObject = {
    // The command travels to the queue task as a JSON string.
    val jsonString = commandToString(command)
    // Execute the call in the background, using a microflow that simply sends the message to Melletec Engine.
    val params = Array[Any](jsonString, checkMembership)
    // Values are boxed to AnyRef because withParams takes Java objects; the Boolean becomes
    // java.lang.Boolean.
    Core.userActionCall(CaseManagementExecutionQueuePrefix + classOf[SendCommandQueueTask].getSimpleName)
      .withParams(params.map(_.asInstanceOf[AnyRef]): _*)
      .executeInBackground(context, CaseManagementTaskQueue)

    // This returns as soon as the call is queued. The engine's result is not awaited here, and
    // callers follow up through the correlation id.
    createWaitForTokenEntity(context, command.getActorId, command.correlationId)
  }

  def sendCommand(context: IContext, command: CaseCommand, planItemId: String): IDravivoObject = {
    val jsonString = commandToString(command)
    // Execute the call in the background, using a microflow that simply sends the message to Melletec Engine.
    val params = Array[Any](jsonString, false)
    Core.userActionCall(CaseManagementExecutionQueuePrefix + classOf[SendCommandQueueTask].getSimpleName)
      .withParams(params.map(_.asInstanceOf[AnyRef]): _*)
      .executeInBackground(context, CaseManagementTaskQueue)

    // Create & return the WaitForTaskToken entity that Dravivo uses to follow-up the results of this request.
    val tokenObject = Core.instantiate(context, "DynamicCaseManagement.WaitForTaskTokenDiscretionaryItem")
    tokenObject.setValue(context, "CaseInstanceId", command.getActorId)
    tokenObject.setValue(context, "WaitForToken", command.correlationId)
    tokenObject.setValue(context, "PlanItemId", planItemId)
    tokenObject
  }

  @throws[Exception]
  def executeViaQueue(context: IContext, queueTaskName: String, params: Seq[_]): Unit = {
    Core.userActionCall(CaseManagementExecutionQueuePrefix + queueTaskName)
      .withParams(params.map(_.asInstanceOf[AnyRef]): _*)
      .executeInBackground(context, CaseManagementTaskQueue)
  }

  /**
   * This writes {"manifest": ..., "content": {...}}. An IOException is wrapped in a
   * RuntimeException; any other Throwable is logged and rethrown.
   */
  @throws[Exception]
  private def commandToString(command: MelletecSerializable): String = {
    val logger = LoggerFactory.getLogger(classOf[MelletecSerializer])
    val factory = new JsonFactory()
    val baos = new ByteArrayOutputStream()
    val generator = factory.createGenerator(baos)
    try {
      generator.setPrettyPrinter(new DefaultPrettyPrinter())
      generator.writeStartObject()
      generator.writeStringField(Fields.manifest.toString, MelletecSerializer.getManifestString(command))
      generator.writeFieldName(Fields.content.toString)
      command.writeThisObject(generator)
      generator.writeEndObject()
    } catch {
      case e: IOException => throw new RuntimeException("Failure in serialization of an object with type " + this.getClass.getName + "\n" + e.getMessage, e)
      case t: Throwable =>
        logger.error("Failed to serialize an object of type {}", this.getClass.getName, t)
        throw t
    } finally if (generator != null) generator.close()

    // The generator writes UTF-8.
    new String(baos.toByteArray, StandardCharsets.UTF_8)
  }

  @throws[Exception]
  def caseCommandNonBlocking[T](user: IUser, caseCommand: CaseCommand,
                                checkMembership: Boolean = true): Future[T] = {
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    // First if needed, check the membership of the user ...
    val gatewayResult = (if (checkMembership) {
      authorizationQueries.getCaseMembership(caseCommand.getActorId(), dravivoUser)
    }
    else {
      // When check is disabled (e.g., when the command is for creating a new case), let's create a successful empty promise.
      Future.successful(Done)
    }).flatMap { x =>
      // The result of the check above is ignored deliberately
      caseSystem.engine request caseCommand map { answer =>
        answer
      }
    }(executionContext)
    gatewayResult.map {
      // A CommandFailure answer turns into a failed future carrying its internal exception.
      case response: CommandFailure => throw response.internalException
      case response => response
    }(executionContext).asInstanceOf[Future[T]]
  }

  @throws[Exception]
  def caseCommandBlocking[T](user: IUser, caseCommand: CaseCommand, checkMembership: Boolean = true): T = {
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    try {
      val gatewayResult: Future[Any] = caseCommandNonBlocking(user, caseCommand, checkMembership)
      // Waits at most 120 seconds; after that Await.result throws a TimeoutException.
      val answer = Await.result(gatewayResult, Duration.create("120s"))
      answer match {
        // An exception returned as a plain value is rethrown rather than cast to T.
        case ex:Exception => throw ex
        case notException => notException.asInstanceOf[T]
      }
    } catch {
      // Denied case access is logged at info level with the user id, then rethrown unchanged.
      case failure: CaseSearchFailure =>
        logger.info("No case access for " + dravivoUser.id)
        throw failure
      case other: Throwable => throw other
    }
  }

  @throws[Exception]
  def createWaitForTokenEntity(context: IContext, caseInstanceId: String, waitForToken: String): IDravivoObject = {
    val tokenObject = Core.instantiate(context, "DynamicCaseManagement.WaitForTaskToken")
    tokenObject.setValue(context, "CaseInstanceId", caseInstanceId)
    tokenObject.setValue(context, "WaitForToken", waitForToken)
    // The token is also stored in the context data under "waitFor".
    context.getData.put("waitFor", waitForToken)
    tokenObject
  }

  /**
   * This only builds the exception; callers throw it themselves.
   */
  def dcmNotAvailable: Exception = {
    new Exception("Case Management is not available")
  }
}
