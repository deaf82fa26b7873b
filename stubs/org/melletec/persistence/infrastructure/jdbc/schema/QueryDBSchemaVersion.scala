// Stand-in for the case engine: the base of a schema version, and the migration info provider
package org.melletec.persistence.infrastructure.jdbc.schema

import slick.basic.DatabaseConfig
import slick.jdbc.JdbcProfile
import slick.migration.api.flyway.MigrationInfo
import slick.migration.api.{Dialect, GenericDialect, Migration}

/**
 * `import driver.api._` brings the migration dialect of the configured profile into scope (and no
 * Slick query types, so they cannot clash with the profile's own).
 */
trait QueryDBSchemaVersion {
  val dbConfig: DatabaseConfig[JdbcProfile]

  object driver {
    object api {
      implicit lazy val dialect: Dialect[_ <: JdbcProfile] = GenericDialect(dbConfig.profile)
    }
  }
}

object CustomMigrationInfo {
  val provider: MigrationInfo.Provider[Migration] = MigrationInfo.Provider.strict
}
