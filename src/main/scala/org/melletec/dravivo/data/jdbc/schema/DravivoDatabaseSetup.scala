/*
 * Wraps the Dravivo version 1.0.0 migrations in a Slick-backed Flyway instance and runs them on
 * the configured database, returning Flyway's migrate result.
 */
package org.melletec.dravivo.data.jdbc.schema

import org.melletec.infrastructure.config.persistence.PersistenceConfig
import org.melletec.persistence.infrastructure.jdbc.schema.CustomMigrationInfo
import org.flywaydb.core.api.output.MigrateResult
import slick.basic.DatabaseConfig
import slick.jdbc.JdbcProfile
import slick.migration.api.flyway.{SlickFlyway, VersionedMigration}

object DravivoDatabaseSetup {

  def apply(persistenceConfig: PersistenceConfig, dbConfig: DatabaseConfig[JdbcProfile]): MigrateResult = {
    // Migration info provider used by the versioned migrations
    implicit val infoProvider = CustomMigrationInfo.provider

    val v1 = VersionedMigration("1.0.0", new DravivoV1(persistenceConfig, dbConfig).migrations)

    val migrations: List[VersionedMigration[String]] = List(v1)

    // With baselineOnMigrate, a non-empty schema that has no history table first gets a 0.0.0
    // baseline entry, which is below 1.0.0, so the v1 migrations still apply and are recorded in
    // the named history table.
    val flyway = SlickFlyway(dbConfig.db)(migrations)
      .baselineOnMigrate(true)
      .baselineVersion("0.0.0")
      .baselineDescription("CaseFabic Dravivo baseline")
      .table("dynamiccasemanagement$dcm_schema_history")
      .load()
    flyway.migrate()
  }

}
