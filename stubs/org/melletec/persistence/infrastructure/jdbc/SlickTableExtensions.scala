// Stand-in for the case engine: the base of the engine's Slick table definitions
package org.melletec.persistence.infrastructure.jdbc

import slick.basic.DatabaseConfig
import slick.jdbc.JdbcProfile

trait SlickTableExtensions {
  val dbConfig: DatabaseConfig[JdbcProfile]

  val tablePrefix: String

  import dbConfig.profile.api._

  /**
   * A table whose name gets the table prefix in front.
   */
  abstract class MelletecTable[T](tag: Tag, tableName: String) extends Table[T](tag, tablePrefix + tableName) {
    def idColumn(columnName: String): Rep[String] = column[String](columnName)

    def pkName: String = s"pk_$tablePrefix$tableName"
  }
}
