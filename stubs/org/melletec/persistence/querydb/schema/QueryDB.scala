// Stand-in for the case engine: the query database (in-memory records, and the engine's tables)
package org.melletec.persistence.querydb.schema

import org.melletec.infrastructure.config.persistence.PersistenceConfig
import org.melletec.persistence.querydb.materializer.cases.CaseProjection
import org.melletec.persistence.querydb.materializer.slick.QueryDBWriter
import org.melletec.persistence.querydb.record._
import org.melletec.system.CaseSystem
import slick.basic.DatabaseConfig
import slick.jdbc.JdbcProfile

import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * All query records of one case.
 */
case class CaseRecords(caseRecord: CaseRecord, caseFile: CaseFileRecord, definition: CaseDefinitionRecord, team: CaseTeamRecord,
                       planItems: Seq[PlanItemRecord], tasks: Seq[TaskRecord])

/**
 * Creates the tables "<prefix>offset_storage" and "<prefix>tenant" when they do not exist yet. The
 * case records themselves are kept in memory, in the order the cases were started.
 */
class QueryDB(val persistence: PersistenceConfig, val jdbc: DatabaseConfig[JdbcProfile]) {
  private val cases = new mutable.LinkedHashMap[String, CaseRecords]

  createTables()

  private def createTables(): Unit = {
    import jdbc.profile.api._
    val prefix = persistence.tablePrefix.replace("\"", "\"\"")
    val create = DBIO.seq(
      sqlu"""CREATE TABLE IF NOT EXISTS "#${prefix}offset_storage" ("name" varchar(255) PRIMARY KEY, "offset-type" varchar(255), "offset-value" varchar(255), "timestamp" timestamp)""",
      sqlu"""CREATE TABLE IF NOT EXISTS "#${prefix}tenant" ("name" varchar(255) PRIMARY KEY, "enabled" boolean)""")
    Await.result(jdbc.db.run(create), 60.seconds)
  }

  def writer(): QueryDBWriter = new QueryDBWriter(this)

  /**
   * Starts the engine's own projection of committed cases into query records.
   */
  def startEventSinks(caseSystem: CaseSystem): Unit = new CaseProjection(this, caseSystem).start()

  def store(records: CaseRecords): Unit = synchronized(cases.put(records.caseRecord.id, records))

  def remove(caseInstanceId: String): Unit = synchronized(cases.remove(caseInstanceId))

  def get(caseInstanceId: String): Option[CaseRecords] = synchronized(cases.get(caseInstanceId))

  def all: Seq[CaseRecords] = synchronized(cases.values.toList)
}
