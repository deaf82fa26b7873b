/*
 * Reads, upserts and deletes case-file tracking rows through a Slick database taken from the
 * persistence config's query database. Lookups match a case instance plus either an object id or a
 * path, and yield at most one row; writes finish with Done. The table prefix and dbConfig are
 * supplied as overrides for the mixed-in traits.
 */
package org.melletec.dravivo.data.jdbc

import org.apache.pekko.Done
import org.melletec.infrastructure.config.persistence.PersistenceConfig
import org.melletec.persistence.infrastructure.jdbc.query.SlickQueryExtensions

import scala.concurrent.{ ExecutionContext, Future }

class DravivoSupportStore(persistenceConfig: PersistenceConfig)
    extends SlickQueryExtensions
    with DravivoSupportTables {

  override lazy val dbConfig = persistenceConfig.queryDB.jdbcConfig

  import dbConfig.profile.api._

  implicit val ec: ExecutionContext = db.ioExecutionContext

  override val tablePrefix: String = persistenceConfig.tablePrefix

  def getTracker(
      caseInstanceId: String,
      mxObjectId: Long,
  ): Future[Option[CaseFileTrackingRecord]] =
    // With several matches, headOption keeps the first row returned; none gives None.
    db.run(TableQuery[CaseFileTrackingTable]
      .filter(_.caseInstanceId === caseInstanceId)
      .filter(_.mxObjectId === mxObjectId)
      .distinct
      .result
      .headOption)
      .mapTo[Option[CaseFileTrackingRecord]]

  def getTrackerPath(
      caseInstanceId: String,
      path: String,
  ): Future[Option[CaseFileTrackingRecord]] =
    db.run(TableQuery[CaseFileTrackingTable]
      .filter(_.caseInstanceId === caseInstanceId)
      .filter(_.path === path)
      .distinct
      .result
      .headOption)
      .mapTo[Option[CaseFileTrackingRecord]]

  /**
   * insertOrUpdate adds the row or replaces the one sharing its key.
   */
  def storeTracker(trackingRecord: CaseFileTrackingRecord): Future[Done] = {
    db.run(
      TableQuery[CaseFileTrackingTable].insertOrUpdate(trackingRecord)
    ).map(_ => Done)
  }

  /**
   * The deleted row count is dropped, so removing nothing still yields Done.
   */
  def removeTracker(mxObjectId: Long, caseInstanceId: String): Future[Done] = {
    db.run(
      TableQuery[CaseFileTrackingTable]
        .filter(_.mxObjectId === mxObjectId)
        .filter(_.caseInstanceId === caseInstanceId)
        .delete
    ).map(_ => Done)
  }
}
