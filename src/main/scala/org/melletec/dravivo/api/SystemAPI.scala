/*
 * Connects Dravivo callers to the case engine for three jobs: reading a case's event journal,
 * running JSON case commands and waiting on a token. runCommand records the error of each failed
 * command in the shared failedCommands cache under the command's correlation id. waitFor later
 * rethrows any error cached under its own token, so the two methods meet through that key. Every
 * blocking wait here is capped at 20 seconds.
 */
package org.melletec.dravivo.api

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}
import org.apache.pekko.persistence.query.Sequence
import org.melletec.cmmn.actorapi.command.CaseCommand
import org.melletec.infrastructure.cqrs.instance.ModelEventsReader
import org.melletec.infrastructure.serialization.MelletecSerializer
import org.melletec.json.{JSONReader, ValueMap}
import org.melletec.persistence.infrastructure.lastmodified.LastModifiedRegistration
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.system.CaseSystem

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters.{BufferHasAsJava, ListHasAsScala}
import scala.util.{Failure, Success}

class SystemAPI(shutdown: => Boolean, caseSystem: CaseSystem, lastModifiedRegistration: LastModifiedRegistration, authorizationQueries: AuthorizationQueries, eventsReader: ModelEventsReader, failedCommands: TimeBasedExpiryCache[String, String]) extends APIBase(caseSystem, authorizationQueries) {

  /**
   * Retrieve case events for a single case instance
   *
   * @param context Dravivo context
   * @param user Dravivo user requesting the operation
   * @param caseInstanceId id of the case instance
   */
  @throws[Exception]
  def getEvents(context: IContext, user: IUser, caseInstanceId: String): java.util.List[IDravivoObject] = {
    // shutdown is passed by name, so the current state is read on each call rather than once at
    // construction.
    if (shutdown) {
      throw dcmNotAvailable
    }

    val tbReturned = new java.util.LinkedList[(Long, IDravivoObject)]()
    // Blocks up to 20 seconds; a timeout or a failed read is thrown to the caller, and no partial
    // list is returned.
    Await.result(
      eventsReader.getEvents(null, caseInstanceId, 0, Long.MaxValue).map {
        modelEvents => {
          modelEvents.map {
            modelEvent => {
              // Offsets other than Sequence become 0, so those events sort first; e.g. offsets 7,
              // 3 and a non-sequence one are returned as 0, 3, 7.
              val foundOffset: Long = modelEvent.offset match {
                case Sequence(value) => value
                case _ => 0
              }
              // Let's instantiate the relevant elements in Dravivo
              val mxObject = Core.instantiate(context, "DynamicCaseManagement.CaseEvent")
              mxObject.setValue(context, "RawData", modelEvent.toValue.toString)
              mxObject.setValue(context, "Sequence", modelEvent.sequenceNr)
              mxObject.setValue(context, "Offset", foundOffset)
              mxObject.setValue(context, "EventType", modelEvent.eventType)
              tbReturned.add((foundOffset, mxObject))
            }
          }
        }
      },
      Duration("20s")
    )

    // Put the output in the order of the offset in the journal, to have the events in order.
    tbReturned.asScala.sortBy(_._1).map(_._2).asJava
  }

  /**
   * Throws only if failedCommands holds an error for the token, so a wait that fails or times out
   * with nothing cached returns normally. It refuses to run when the context data already has a
   * waitFor entry.
   */
  @throws[Exception]
  def waitFor(context: IContext, tokenObject: IDravivoObject): Unit = {
    val theToken = tokenObject.getValue(context, "WaitForToken").asInstanceOf[String]
    val caseInstanceId = tokenObject.getValue(context, "CaseInstanceId").asInstanceOf[String]
    val foundToken = context.getData.get("waitFor")
    if (foundToken != null) {
      logger.error("WaitFor Token found in same transaction " + foundToken.toString)
      throw new Exception("You cannot use the WaitFor token in the same transaction. See https://docs.example/dravivo/faq.html#waitfor-issues for more information")
    }
    val future = lastModifiedRegistration.waitFor(caseInstanceId, theToken).future()

    try {
      // A timeout from Await.ready is thrown here rather than matched, and is handled by the catch
      // below.
      Await.ready(future, Duration("20s")).value.get match {
        case Success(value) => {
          logger.debug("waitFor succeeded with " + value)
          val foundError = failedCommands.get(theToken).map(error => "Could not execute due to " + error)
          foundError.foreach(error => throw new Exception(error))
        }
        case Failure(exception) => {
          val foundError = failedCommands.get(theToken).map(error => "Could not execute due to " + error + " and " + exception.getMessage)
          logger.error("waitFor failed " + exception.getMessage + " and " + foundError)
          foundError.foreach(error => throw new Exception(error))
        }
      }
    }
    catch {
      // Also catches the exceptions thrown by the match above, rethrowing them with the cached
      // error text alone.
      case ex: Exception => {
        logger.debug("Exception in waitFor " + ex.getMessage)
        val foundError = failedCommands.get(theToken).map(error => "Could not execute due to " + error)
        foundError.foreach(error => throw new Exception(error))
      }
    }
  }

  /**
   * Execute a raw json command sent by one of the UIs
   * @param user Dravivo user that will execute the command
   * @param jsonString jsonString of the command
   */
  @throws[Exception]
  def runCommand(user: IUser, jsonString: String, checkMembership: Boolean = true): Unit = {
    // A payload that does not deserialize to a CaseCommand fails on the cast, before anything is
    // sent.
    val json: ValueMap = JSONReader.parse(jsonString)
    val caseCommand = MelletecSerializer.deserialize(json).asInstanceOf[CaseCommand]
    val correlationId = caseCommand.getCorrelationId
    val cmdFut = caseCommandNonBlocking[Any](user, caseCommand, checkMembership)
    // A timeout throws from Await.ready itself, so nothing is cached in failedCommands for it.
    Await.ready(cmdFut, Duration("20s")).value.get match {
      case Success(value) => {
        logger.debug(caseCommand.getClass.getSimpleName + " with response:" + value.toString)
      }
      case Failure(exception) => {
        logger.error(caseCommand.getClass.getSimpleName + " from queue responded with an error", exception)
        // E.g. message "boom" with cause "disk full" is stored as "boom cause: disk full"; without
        // a cause only the message is kept, and the exception is then rethrown.
        failedCommands.add(correlationId, exception.getMessage + Option(exception.getCause).map(cause => " cause: " + cause.getMessage).getOrElse(""))
        throw exception
      }
      case other => logger.warn(caseCommand.getClass.getSimpleName + " responded with " + other)
    }
  }
}
