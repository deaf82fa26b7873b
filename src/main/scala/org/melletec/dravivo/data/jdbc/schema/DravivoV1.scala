/*
 * Sets up version 1.0.0 of the query-database schema for Dravivo. It creates a case-file tracking
 * table and swaps the user_role table for a view built over the system user tables. It also seeds
 * an offset row and a tenant row. The single migrations value chains these steps, and the caller
 * runs it.
 */
package org.melletec.dravivo.data.jdbc.schema

import org.melletec.infrastructure.config.persistence.PersistenceConfig
import org.melletec.dravivo.data.jdbc.DravivoSupportTables
import org.melletec.persistence.infrastructure.jdbc.schema.QueryDBSchemaVersion
import slick.basic.DatabaseConfig
import slick.jdbc.JdbcProfile
import slick.lifted.TableQuery
import slick.migration.api._

/**
 * The table prefix comes from the persistence configuration, and the Slick profile comes from the
 * given database config.
 */
class DravivoV1 (persistenceConfig: PersistenceConfig, override val dbConfig: DatabaseConfig[JdbcProfile]) extends QueryDBSchemaVersion with DravivoSupportTables {
  val version: String = "1.0.0"
  override val tablePrefix: String = persistenceConfig.tablePrefix
  import driver.api._

  private val trackingTable: TableQuery[CaseFileTrackingTable] = TableQuery(tag => new CaseFileTrackingTable(tag))

  /**
   * Creates the tracking table with its five columns and the composite primary key declared as pk
   * on CaseFileTrackingTable.
   */
  private def trackingV1 = TableMigration(trackingTable)
    .create
    .addColumns(_.mxObjectId, _.mxObjectType, _.caseInstanceId, _.path, _.arrayIndex)
    .addPrimaryKeys(_.pk)

  /**
   * In an s-interpolated string "$$" becomes a single "$". The drop must run before the view of
   * the same name is created.
   */
  private def dropUserRole = SqlMigration(
    s"""DROP TABLE IF EXISTS "public"."dynamiccasemanagement$$user_role";""")

  /**
   * One row per user-role pair, all under the fixed tenant 'dravivo'; the user name fills both name
   * and email, and enabled is the negation of blocked.
   */
  private def createUserRoleView = SqlMigration(
    s"""
      |CREATE VIEW "public"."dynamiccasemanagement$$user_role" AS
      |    SELECT u.id as user_id, 'dravivo' as tenant, u.name as name, u.name as email, r.name as role_name, NOT u.blocked as enabled, FALSE as "isOwner"
      |        FROM "public"."system$$user" as u, "public"."system$$userrole" as r, "public"."system$$userroles" as m
      |        WHERE u.id = m.system$$userid and r.id = m.system$$userroleid;
      """.stripMargin
  )

  /**
   * Writes a Sequence-type offset row named TenantEventSink with the current time as its
   * timestamp.
   */
  private def disableTenantView = SqlMigration(
    s"""
      |INSERT INTO "public"."dynamiccasemanagement$$offset_storage" ("name", "offset-type", "offset-value", "timestamp") VALUES ('TenantEventSink', 'Sequence', '10000000', now());
     """.stripMargin)

  private def updateTenantReadTable = SqlMigration(
    s"""
      |INSERT INTO "public"."dynamiccasemanagement$$tenant" ("name", "enabled") VALUES ('dravivo', 't');
     """.stripMargin)

  /**
   * The & operator runs the steps in the order written: table, drop, view, then the two inserts.
   */
  val migrations: Migration = trackingV1 & dropUserRole & createUserRoleView & disableTenantView & updateTenantReadTable
}
