/*
 * Builds JDBC connection settings from the database settings in the Dravivo configuration: host,
 * name, type, credentials, driver class, Slick profile and URL. The driver, profile and URL each
 * branch on databaseType and accept only POSTGRESQL, MSSQL and HSQLDB, throwing for any other
 * value.
 */
package com.dravivo.connectionbus.connections.jdbc

import com.dravivo.core.Core
import com.dravivo.core.conf.Configuration

import scala.jdk.OptionConverters.RichOptional

/**
 * Every accessor reads the Dravivo configuration on each call, and Optional.get throws
 * NoSuchElementException when a setting is absent.
 */
class DbConfigWrapper() {
  /**
   * Captured once at construction, but each accessor below queries it again on every call, so a
   * changed setting shows up on the next read.
   */
  val configuration: Configuration = Core.getConfiguration

  def host: String = {
    configuration.getDatabaseSettingAsString("DatabaseHost").get
  }

  def databaseName: String = {
    configuration.getDatabaseSettingAsString("DatabaseName").get
  }

  def databaseType: String = {
    configuration.getDatabaseSettingAsString("DatabaseType").get
  }

  def databaseDriver: String = {
    // The match is case-sensitive, so a value such as "postgresql" falls through to the throwing
    // branch.
    databaseType match {
      case "POSTGRESQL" => "org.postgresql.Driver"
      case "MSSQL" => "com.microsoft.sqlserver.jdbc.SQLServerDriver"
      case "HSQLDB" => "org.hsqldb.jdbc.JDBCDriver"
      case other => throw new Exception("Database type " + other + " is not supported")
    }
  }

  def slickProfile: String = {
    databaseType match {
      // The trailing $ is the JVM class name of a Scala singleton object, the form used when a
      // profile is loaded by class name.
      case "POSTGRESQL" => "slick.jdbc.PostgresProfile$"
      case "MSSQL" => "slick.jdbc.SQLServerProfile$"
      case "HSQLDB" => "slick.jdbc.HsqldbProfile$"
      case other => throw new Exception("Database type " + other + " is not supported")
    }
  }

  def userName: String = {
    configuration.getDatabaseSettingAsString("DatabaseUserName").get
  }

  def password: String = {
    configuration.getDatabaseSettingAsString("DatabasePassword").get
  }

  def jdbcUrl: String = {
    val jdbcUrl = databaseType match {
      case "POSTGRESQL" => "jdbc:postgresql://%s/%s?reWriteBatchedInserts=true".format(
        host,
        databaseName,
      )
      case "MSSQL" => "jdbc:sqlserver://%s;DatabaseName=%s;sendStringParametersAsUnicode=false;encrypt=false;".format(
        host,
        databaseName,
      )
      // The database name is used twice, as the folder and the file name under the base path's
      // data/database/hsqldb directory.
      case "HSQLDB" => "jdbc:hsqldb:file:%s/data/database/hsqldb/%s/%s".format(
        configuration.getBasePath.toString,
        databaseName,
        databaseName,
      )
      case other => throw new Exception("Database Type " + other + " is not supported")
    }

    // If the custom JDBC URL is empty or blank, override it with the default JDBC URL built in this function.
    configuration.getDatabaseSettingAsString("DatabaseJdbcUrl").toScala.fold(jdbcUrl)(x => if (x.isEmpty || x.isBlank) jdbcUrl else x)
  }
}
