/*
 * Checks start-up and shutdown of the shared CaseManagement in a fixed order: the first test
 * inspects what initialization wrote to the database and the tenant, the second disables DCM. The
 * companion query helper runs SQL directly on the configured database and returns the first column
 * of each row as text; MirrorTest uses it too.
 */
package org.melletec.dravivo

import com.dravivo.connectionbus.connections.jdbc.DbConfigWrapper
import com.dravivo.core.Core
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{MethodOrderer, Order, Test, TestMethodOrder}

import java.sql.DriverManager
import scala.collection.mutable.ListBuffer

/**
 * The order matters: after the second test the APIs are unavailable, so the initialization checks
 * have to run first.
 */
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class StartTest {

  @Test @Order(1)
  def initializeCreatesTheSchemaTheUserViewAndTheTenant(): Unit = {
    val caseManagement = TestSupport.caseManagement
    assertEquals(List("admin:Administrator", "clara:Clerk", "max:Manager"),
      StartTest.query("""select name || ':' || role_name from "dynamiccasemanagement$user_role" order by name"""))
    // No case file is tracked yet right after initialization.
    assertEquals(List("0"), StartTest.query("""select count(*) from "dynamiccasemanagement$mx_casefile_tracking""""))
    // Exactly one offset row exists, belonging to TenantEventSink.
    assertEquals(List("TenantEventSink:10000000"),
      StartTest.query("""select "name" || ':' || "offset-value" from "dynamiccasemanagement$offset_storage""""))
    assertEquals(List("dravivo:true"), StartTest.query("""select "name" || ':' || "enabled" from "dynamiccasemanagement$tenant""""))
    assertTrue(caseManagement.caseSystem.engine.tenant("dravivo").get.users.contains("admin"))
  }

  @Test @Order(2)
  def disableDcmShutsTheApisDown(): Unit = {
    val caseManagement = TestSupport.caseManagement
    val context = TestSupport.context("admin")
    // DisableDCM runs in the background, so a read is repeated until it throws or ten seconds
    // pass.
    Core.userActionCall("org.melletec.dravivo.license.DisableDCM").withParams(context).executeInBackground(context, "license")
    val deadline = System.currentTimeMillis() + 10000
    var available = true
    while (available && System.currentTimeMillis() < deadline) {
      try caseManagement.caseAPI.getStartCaseSchema(TestSupport.user("clara"), "OrderCase")
      catch { case _: Exception => available = false }
    }
    // Once disabled, startCase fails synchronously with a fixed message.
    val failure = assertThrows(classOf[Exception], () => caseManagement.caseAPI.startCase(TestSupport.context("clara"), "OrderCase", null, null, null))
    assertEquals("Case Management is not available", failure.getMessage)
  }
}

object StartTest {
  /**
   * Opens a new connection from the configured JDBC settings for each call and closes it in
   * finally; only column 1 is read, which is why the queries join fields with ||.
   */
  def query(sql: String): List[String] = {
    val wrapper = new DbConfigWrapper()
    val connection = DriverManager.getConnection(wrapper.jdbcUrl, wrapper.userName, wrapper.password)
    try {
      val resultSet = connection.createStatement().executeQuery(sql)
      val rows = ListBuffer[String]()
      while (resultSet.next()) rows += resultSet.getString(1)
      rows.toList
    } finally connection.close()
  }
}
