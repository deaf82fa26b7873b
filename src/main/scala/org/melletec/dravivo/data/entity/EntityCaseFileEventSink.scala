/*
 * Writes case events into Dravivo entities as a query-database event sink. Its offset is read from
 * EntityBasedOffsetStore under a fixed name. Each createBatch call builds an
 * EntityCaseFileEventBatch with the CaseFileTracker for its persistence id, so batches for the
 * same case share one tracker until clearTracker drops it. A tracker holds per-case state across
 * batches: the case file definition, the root type and object id once set, and the Dravivo objects
 * waiting to be committed.
 */
package org.melletec.dravivo.data.entity

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.persistence.query.Offset
import org.melletec.cmmn.definition.casefile.CaseFileDefinition
import org.melletec.dravivo.data.EntityBasedOffsetStore
import org.melletec.dravivo.data.jdbc.DravivoSupportStore
import org.melletec.persistence.infrastructure.lastmodified.LastModifiedRegistration
import org.melletec.persistence.querydb.materializer.slick.SlickQueryDBTransaction
import org.melletec.persistence.querydb.materializer.{QueryDBEventSink, QueryDBStorage}
import org.melletec.system.CaseSystem

import scala.collection.mutable
import scala.concurrent.Future

class EntityCaseFileEventSink(val caseSystem: CaseSystem, context: IContext, storage: QueryDBStorage with SlickQueryDBTransaction, val entityListener: DravivoEntityListener, dravivoSupportStore: DravivoSupportStore, lastModifiedRegistration: LastModifiedRegistration) extends QueryDBEventSink with LazyLogging {

  override val tag: String = "melletec:case"
  /**
   * The offset is read from the Dravivo entity under a fixed name, so a restart resumes after the
   * last stored offset.
   */
  override def getOffset: Future[Offset] = Future.successful(EntityBasedOffsetStore.getOffset(context, EntityCaseFileEventSink.offsetName))
  /**
   * LinkedHashMap keeps trackers in the order their cases were first seen.
   */
  private val trackedCaseFiles: mutable.Map[String, CaseFileTracker] = new mutable.LinkedHashMap[String, CaseFileTracker]
  override def createBatch(persistenceId: String): EntityCaseFileEventBatch = new EntityCaseFileEventBatch(this, persistenceId, getOrCreateTracker(persistenceId), dravivoSupportStore, storage, context, entityListener, lastModifiedRegistration)

  /**
   * Returns the stored tracker, or creates and stores one. For example, two createBatch calls for
   * "case-1" receive the same tracker object.
   */
  private def getOrCreateTracker(persistenceId: String): CaseFileTracker = {
    trackedCaseFiles
      .get(persistenceId)
      .fold[CaseFileTracker] {
        val newCaseFileTracker = new CaseFileTracker(persistenceId)
        trackedCaseFiles.put(persistenceId, newCaseFileTracker)
        newCaseFileTracker
      }(t => t)
  }

  /**
   * Returns the removed tracker, or None if there was none. A later batch for the same id then
   * starts with a fresh tracker.
   */
  def clearTracker(persistenceId: String): Option[CaseFileTracker] = {
    trackedCaseFiles.remove(persistenceId)
  }
}

object EntityCaseFileEventSink {
  /**
   * The Name of the offset row this sink reads.
   */
  val offsetName = "DravivoEntityCaseFileEventSink"
}

class CaseFileTracker(val caseInstanceId: String) {
  var caseFileDefinition: Option[CaseFileDefinition] = None
  var rootCaseFileType: Option[String] = None
  var rootObjectId: Option[IDravivoIdentifier] = None
  /**
   * A HashSet, so the same Dravivo object is held only once.
   */
  val mxTBCommitted: mutable.Set[IDravivoObject] = new mutable.HashSet[IDravivoObject]
}
