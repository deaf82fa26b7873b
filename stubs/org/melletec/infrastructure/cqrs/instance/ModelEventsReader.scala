// Stand-in for the case engine: reads one case's events from the journal
package org.melletec.infrastructure.cqrs.instance

import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.persistence.eventdb.JournalEntry
import org.melletec.system.CaseSystem

import scala.concurrent.Future

class ModelEventsReader(caseSystem: CaseSystem) {
  /**
   * The case's journal entries with a sequence number from `from` to `to` (both included), in order.
   */
  def getEvents(user: CaseUserIdentity, caseInstanceId: String, from: Long, to: Long): Future[Seq[JournalEntry]] =
    Future.successful(caseSystem.eventDB.events(caseInstanceId).filter(e => e.sequenceNr >= from && e.sequenceNr <= to))
}
