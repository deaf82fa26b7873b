// Stand-in for the platform runtime: the user, role and user-role tables in the configured database
package com.dravivo.core

import com.dravivo.core.conf.Configuration
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import java.sql.{Connection, DriverManager}
import scala.jdk.CollectionConverters._

/**
 * Writes System.User (and subclass) objects, System.UserRole objects and their links to
 * "system$user", "system$userrole" and "system$userroles" over plain JDBC (PostgreSQL SQL).
 */
private[core] class UserDatabase(configuration: Configuration) {
  private def setting(key: String): String = configuration.getDatabaseSettingAsString(key).orElse("")

  private lazy val url: String =
    if (!setting("DatabaseJdbcUrl").isBlank) setting("DatabaseJdbcUrl")
    else if (setting("DatabaseType") == "POSTGRESQL") s"jdbc:postgresql://${setting("DatabaseHost")}/${setting("DatabaseName")}"
    else throw new IllegalArgumentException(s"Database type '${setting("DatabaseType")}' is not supported here; use POSTGRESQL or DatabaseJdbcUrl")

  private var prepared = false

  // Creates the tables when missing and empties them (every start has a fresh object store); runs
  // before the first write, so a start without users or roles needs no database.
  private def prepare(connection: Connection): Unit = {
    update(connection, """CREATE TABLE IF NOT EXISTS "system$user" (id bigint PRIMARY KEY, name varchar(200), blocked boolean)""")
    update(connection, """CREATE TABLE IF NOT EXISTS "system$userrole" (id bigint PRIMARY KEY, name varchar(200))""")
    update(connection, """CREATE TABLE IF NOT EXISTS "system$userroles" ("system$userid" bigint, "system$userroleid" bigint)""")
    Seq("system$userroles", "system$userrole", "system$user").foreach(table => update(connection, s"""DELETE FROM "$table""""))
  }

  def write(objects: java.util.List[IDravivoObject]): Unit = {
    val (roles, users) = (objects.asScala.filter(isRole), objects.asScala.filter(isUser))
    if (roles.nonEmpty || users.nonEmpty) withConnection { connection =>
      roles.foreach { role =>
        update(connection, """INSERT INTO "system$userrole" (id, name) VALUES (?, ?)
          |ON CONFLICT (id) DO UPDATE SET name = EXCLUDED.name""".stripMargin, id(role), role.getValue[String](null, "Name"))
      }
      users.foreach { user =>
        update(connection, """INSERT INTO "system$user" (id, name, blocked) VALUES (?, ?, ?)
          |ON CONFLICT (id) DO UPDATE SET name = EXCLUDED.name, blocked = EXCLUDED.blocked""".stripMargin,
          id(user), user.getValue[String](null, "Name"), java.lang.Boolean.valueOf(java.lang.Boolean.TRUE == user.getValue[AnyRef](null, "Blocked")))
        update(connection, """DELETE FROM "system$userroles" WHERE "system$userid" = ?""", id(user))
        user.getMember("System.UserRoles").asInstanceOf[DravivoObjectReferenceSet].getValue(null).forEach { role =>
          update(connection, """INSERT INTO "system$userroles" ("system$userid", "system$userroleid") VALUES (?, ?)""",
            id(user), java.lang.Long.valueOf(role.toLong))
        }
      }
    }
  }

  def delete(obj: IDravivoObject): Unit = {
    val (table, linkColumn) = if (isUser(obj)) ("system$user", "system$userid") else ("system$userrole", "system$userroleid")
    if (isUser(obj) || isRole(obj)) withConnection { connection =>
      update(connection, s"""DELETE FROM "system$$userroles" WHERE "$linkColumn" = ?""", id(obj))
      update(connection, s"""DELETE FROM "$table" WHERE id = ?""", id(obj))
    }
  }

  private def isUser(obj: IDravivoObject) = obj.getMetaObject.isSubClassOf("System.User")

  private def isRole(obj: IDravivoObject) = obj.getMetaObject.isSubClassOf("System.UserRole")

  private def id(obj: IDravivoObject): java.lang.Long = java.lang.Long.valueOf(obj.getId.toLong)

  private def update(connection: Connection, sql: String, values: AnyRef*): Unit = {
    val statement = connection.prepareStatement(sql)
    try {
      values.zipWithIndex.foreach {
        case (null, i) => statement.setNull(i + 1, java.sql.Types.VARCHAR)
        case (value, i) => statement.setObject(i + 1, value)
      }
      statement.executeUpdate()
    } finally statement.close()
  }

  // one connection and transaction per call
  private def withConnection(work: Connection => Unit): Unit = synchronized {
    if (url.startsWith("jdbc:postgresql:")) Class.forName("org.postgresql.Driver")
    val user = setting("DatabaseUserName")
    val connection = if (user.isEmpty) DriverManager.getConnection(url) else DriverManager.getConnection(url, user, setting("DatabasePassword"))
    try {
      connection.setAutoCommit(false)
      if (!prepared) prepare(connection)
      prepared = true
      work(connection)
      connection.commit()
    } catch {
      case t: Throwable =>
        connection.rollback()
        throw t
    } finally connection.close()
  }
}
