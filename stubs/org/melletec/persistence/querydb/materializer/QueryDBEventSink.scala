// Stand-in for the case engine: event sinks that follow the journal, one batch per committed command
package org.melletec.persistence.querydb.materializer

import org.apache.pekko.persistence.query.{Offset, Sequence}
import org.melletec.actormodel.message.event.CommitEvent
import org.melletec.infrastructure.cqrs.ModelEventEnvelope
import org.melletec.persistence.eventdb.JournalEntry
import org.melletec.system.CaseSystem
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.DurationInt
import scala.util.control.NonFatal

/**
 * Where a sink writes; the engine's query database writer is one.
 */
trait QueryDBStorage

trait QueryDBEventBatch {
  val persistenceId: String

  def handleEvent(envelope: ModelEventEnvelope): Unit

  def commit(envelope: ModelEventEnvelope, transactionEvent: CommitEvent): Unit
}

trait QueryDBEventSink {
  def caseSystem: CaseSystem

  val tag: String

  /**
   * The sink gets the events after this offset; Sequence(0) or NoOffset means from the start.
   */
  def getOffset: Future[Offset]

  def createBatch(persistenceId: String): QueryDBEventBatch

  /**
   * Follows the journal on a daemon thread until the actor system terminates. The events of one
   * persistence id go to one batch, up to and including the commit event; a failing batch is
   * logged and skipped.
   */
  def start(): Unit = {
    val from = Await.result(getOffset, 60.seconds) match {
      case Sequence(value) => value
      case _ => 0L
    }
    val thread = new Thread(() => follow(from), s"${getClass.getSimpleName}-$tag")
    thread.setDaemon(true)
    thread.start()
  }

  private def follow(from: Long): Unit = {
    var offset = from
    val open = new mutable.HashMap[String, QueryDBEventBatch]
    val failed = new mutable.HashSet[String]
    while (!caseSystem.system.whenTerminated.isCompleted) {
      caseSystem.eventDB.after(offset, 1000).foreach(entry => {
        offset = entry.offsetValue
        if (entry.tag == tag) feed(entry, open, failed)
      })
    }
  }

  private def feed(entry: JournalEntry, open: mutable.Map[String, QueryDBEventBatch], failed: mutable.Set[String]): Unit = {
    val id = entry.persistenceId
    val envelope = new ModelEventEnvelope(entry.offset, id, entry.sequenceNr, entry.event, entry.timestamp)
    if (!failed.contains(id)) try {
      val batch = open.getOrElseUpdate(id, createBatch(id))
      batch.handleEvent(envelope)
      entry.event match {
        case commitEvent: CommitEvent =>
          open.remove(id)
          batch.commit(envelope, commitEvent)
        case _ =>
      }
    } catch {
      case NonFatal(e) =>
        LoggerFactory.getLogger(getClass).error(s"Sink $tag failed on event ${entry.sequenceNr} of $id; the rest of this batch is skipped", e)
        open.remove(id)
        failed.add(id)
    }
    if (entry.event.isInstanceOf[CommitEvent]) failed.remove(id)
  }
}
