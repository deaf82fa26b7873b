// Stand-in for the case engine: the in-memory event journal
package org.melletec.persistence.eventdb

import java.time.Instant

import org.apache.pekko.persistence.query.{Offset, Sequence}
import org.melletec.cmmn.actorapi.event.CaseEvent
import org.melletec.infrastructure.config.persistence.PersistenceConfig
import org.melletec.json.ValueMap
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.util.control.NonFatal

class JournalEntry(val offsetValue: Long, val persistenceId: String, val sequenceNr: Long, val tag: String, val event: CaseEvent, val timestamp: Instant) {
  def offset: Offset = Sequence(offsetValue)

  def eventType: String = event.eventType

  def toValue: ValueMap = event.toValue
}

/**
 * Global offsets start at 1; sequence numbers count per persistence id, from 1.
 */
class EventDB(persistence: PersistenceConfig) {
  private val logger = LoggerFactory.getLogger(classOf[EventDB])
  private val entries = new mutable.ArrayBuffer[JournalEntry]
  private val sequenceNrs = new mutable.HashMap[String, Long]
  private var lastOffset = 0L
  private var projections = List.empty[Seq[JournalEntry] => Unit]

  /**
   * A projection runs inside append, before any reader can see the new entries.
   */
  def addProjection(projection: Seq[JournalEntry] => Unit): Unit = synchronized {
    projections = projections :+ projection
  }

  def append(persistenceId: String, events: Seq[CaseEvent]): Seq[JournalEntry] = synchronized {
    val added = events.map(event => {
      lastOffset += 1
      val sequenceNr = sequenceNrs.getOrElse(persistenceId, 0L) + 1
      sequenceNrs.put(persistenceId, sequenceNr)
      new JournalEntry(lastOffset, persistenceId, sequenceNr, EventDB.caseTag, event, Instant.now)
    })
    entries ++= added
    projections.foreach(projection => try projection(added) catch {
      case NonFatal(e) => logger.error(s"Projection failed on events of $persistenceId", e)
    })
    notifyAll()
    added
  }

  def events(persistenceId: String): Seq[JournalEntry] = synchronized {
    entries.filter(_.persistenceId == persistenceId).toList
  }

  /**
   * The entries after this offset; waits up to waitMillis when there are none yet.
   */
  def after(offset: Long, waitMillis: Long): Seq[JournalEntry] = synchronized {
    if (lastOffset <= offset) wait(waitMillis)
    entries.filter(_.offsetValue > offset).toList
  }

  def remove(persistenceId: String): Unit = synchronized {
    entries.filterInPlace(_.persistenceId != persistenceId)
    sequenceNrs.remove(persistenceId)
  }
}

object EventDB {
  val caseTag = "melletec:case"
}
