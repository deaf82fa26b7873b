// Stand-in for the case engine: lets a caller wait until a command's changes have been committed
package org.melletec.persistence.infrastructure.lastmodified

import org.melletec.cmmn.actorapi.event.CaseModified

import scala.collection.mutable
import scala.concurrent.{Future, Promise}

class Waiter(result: Future[CaseModified]) {
  def future(): Future[CaseModified] = result
}

/**
 * Remembers every (case, correlation id) it has handled, so a later waitFor completes at once.
 */
class LastModifiedRegistration {
  private val handled = new mutable.HashMap[(String, String), CaseModified]
  private val waiting = new mutable.HashMap[(String, String), Promise[CaseModified]]

  def waitFor(caseInstanceId: String, correlationId: String): Waiter = synchronized {
    val key = (caseInstanceId, correlationId)
    handled.get(key) match {
      case Some(event) => new Waiter(Future.successful(event))
      case None => new Waiter(waiting.getOrElseUpdate(key, Promise[CaseModified]()).future)
    }
  }

  def handle(event: CaseModified): Unit = synchronized {
    val key = (event.getActorId, event.correlationId)
    handled.put(key, event)
    waiting.remove(key).foreach(_.trySuccess(event))
  }
}
