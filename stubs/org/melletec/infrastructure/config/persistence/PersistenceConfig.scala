// Stand-in for the case engine: persistence settings (table prefix and the query database)
package org.melletec.infrastructure.config.persistence

import com.typesafe.config.Config
import slick.basic.DatabaseConfig
import slick.jdbc.JdbcProfile

class PersistenceConfig(config: Config) {
  /**
   * melletec.persistence.table-prefix, "" when not set.
   */
  val tablePrefix: String =
    if (config.hasPath("melletec.persistence.table-prefix")) config.getString("melletec.persistence.table-prefix") else ""

  val queryDB: QueryDBConfig = new QueryDBConfig(config)
}

class QueryDBConfig(config: Config) {
  /**
   * The Slick database at melletec.persistence.query-db, made on first use.
   */
  lazy val jdbcConfig: DatabaseConfig[JdbcProfile] = DatabaseConfig.forConfig[JdbcProfile]("melletec.persistence.query-db", config)
}
