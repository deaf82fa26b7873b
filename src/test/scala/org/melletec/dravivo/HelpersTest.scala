/*
 * Covers parts that need a started platform but not an initialized case management: the licence
 * checks at initialization, the background licence-expiry warning, the JDBC settings per database
 * type and their config migration, the value-to-entity mapper and microflow parameter definitions.
 * Each test calls startPlatform with its own settings file, so each one chooses its configuration
 * instead of relying on what another test left behind.
 */
package org.melletec.dravivo

import com.dravivo.connectionbus.connections.jdbc.DbConfigWrapper
import com.dravivo.core.Core
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.melletec.dravivo.data.entity.ValueEntityMapper
import org.melletec.dravivo.license.License
import org.melletec.dravivo.processtask.microflow.Parameter
import org.melletec.dravivo.processtask.microflow.definition.ParameterDefinition
import org.melletec.json.{JSONReader, ValueMap}

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

/** Parts that work without an initialized case management: licence, database settings, mappers. */
class HelpersTest {

  /** Starts the platform stand-in with the example settings plus the given overrides. */
  private def startPlatform(overrides: String, domain: String = ""): Unit = {
    // A fresh temporary application directory; the domain text is written to model/Test.domain,
    // which is how updatesMembersByTheirType defines Test.Item.
    val base = Files.createTempDirectory("dcm-app")
    Files.createDirectories(base.resolve("model"))
    Files.writeString(base.resolve("model/Test.domain"), domain)
    val file = Files.createTempFile("dcm-settings", ".conf")
    // The shared example settings are included first, then roles and users are emptied and
    // basePath points at the temporary directory; the overrides come last, so under HOCON rules
    // they take precedence over the included values.
    Files.writeString(file, s"""include file("${TestSupport.settings.toAbsolutePath}")
      |roles = [], users = []
      |basePath = "$base"
      |$overrides""".stripMargin)
    Core.start(file)
  }

  /**
   * Builds a token in the dot-separated three-part layout of a JWT, each part URL-safe Base64
   * without padding; the tests below expect it to be rejected.
   */
  private def unverifiableLicence: String = {
    val encoder = Base64.getUrlEncoder.withoutPadding()
    def part(text: String) = encoder.encodeToString(text.getBytes(UTF_8))
    part("""{"alg":"RS256"}""") + "." + part("""{"sub":"customer-1"}""") + "." + encoder.encodeToString(new Array[Byte](256))
  }

  @Test
  def productionRefusesAnAbsentOrInvalidLicence(): Unit = {
    startPlatform("developmentMode = false")
    // Outside development mode and without the licence constant, initialize refuses with a fixed
    // message.
    val absent = assertThrows(classOf[Exception], () => new CaseManagement().initialize(Core.createSystemContext()))
    assertEquals("In production a DCM license is required, please contact Dravivo", absent.getMessage)
    startPlatform(s"""developmentMode = false
      |constants { "DynamicCaseManagement.DCM_LICENSE" = "$unverifiableLicence" }""".stripMargin)
    val invalid = assertThrows(classOf[Exception], () => new CaseManagement().initialize(Core.createSystemContext()))
    assertEquals("Invalid license, see the log for details.", invalid.getMessage)
    // checkLicense reports the rejection as false instead of throwing.
    assertFalse(License.checkLicense(Core.createSystemContext(), unverifiableLicence))
  }

  @Test
  def warnLicenseExpiryLogsItsMessageInTheBackground(): Unit = {
    startPlatform("")
    // System.err is swapped for a buffer so the background action's log line can be read; the
    // finally block restores it even if the wait throws.
    val captured = new ByteArrayOutputStream()
    val err = System.err
    System.setErr(new PrintStream(captured, true))
    try {
      val context = Core.createSystemContext()
      // The action runs in the background on the "license" queue, so the buffer is polled every 50
      // ms for up to five seconds.
      Core.userActionCall("org.melletec.dravivo.license.WarnLicenseExpiry").withParams(context, "DCM License will expire in 3").executeInBackground(context, "license")
      val deadline = System.currentTimeMillis() + 5000
      while (!captured.toString.contains("DCM License will expire in 3") && System.currentTimeMillis() < deadline) Thread.sleep(50)
    } finally System.setErr(err)
    assertTrue(captured.toString.contains("DCM License will expire in 3"))
  }

  @Test
  def buildsTheDatabaseSettingsPerType(): Unit = {
    // Each call restarts the platform with the given database type and builds a new
    // DbConfigWrapper over those settings.
    def settings(databaseType: String, customUrl: String = "") = {
      startPlatform(s"""database { DatabaseType = "$databaseType", DatabaseHost = "db:1", DatabaseName = "app", DatabaseJdbcUrl = "$customUrl" }""")
      new DbConfigWrapper()
    }
    val postgres = settings("POSTGRESQL")
    assertEquals(("jdbc:postgresql://db:1/app?reWriteBatchedInserts=true", "org.postgresql.Driver", "slick.jdbc.PostgresProfile$"),
      (postgres.jdbcUrl, postgres.databaseDriver, postgres.slickProfile))
    val mssql = settings("MSSQL")
    assertEquals(("jdbc:sqlserver://db:1;DatabaseName=app;sendStringParametersAsUnicode=false;encrypt=false;", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "slick.jdbc.SQLServerProfile$"),
      (mssql.jdbcUrl, mssql.databaseDriver, mssql.slickProfile))
    // A non-empty DatabaseJdbcUrl replaces the composed URL.
    assertEquals("jdbc:custom:url", settings("MSSQL", "jdbc:custom:url").jdbcUrl)
    // A whitespace-only custom URL counts as absent; HSQLDB then builds a file URL under
    // basePath/data/database/hsqldb/app/app, the name appearing twice.
    val hsqldb = settings("HSQLDB", "  ")
    val basePath = Core.getConfiguration.getBasePath.toString
    assertEquals(s"jdbc:hsqldb:file:$basePath/data/database/hsqldb/app/app", hsqldb.jdbcUrl)
    // Starting from an empty config, the migrator writes URL, driver, profile, user SA and an
    // empty password into both the query-db and the shared Slick database settings.
    val adapted = CaseManagement.getConfigMigrator(hsqldb).run(ConfigFactory.empty())
    for (path <- List("melletec.persistence.query-db", "pekko-persistence-jdbc.shared-databases.slick")) {
      assertEquals(List(hsqldb.jdbcUrl, "org.hsqldb.jdbc.JDBCDriver", "slick.jdbc.HsqldbProfile$", "SA", ""),
        List(".db.url", ".db.driver", ".profile", ".db.user", ".db.password").map(key => adapted.getString(path + key)))
    }
    // An unsupported type is only refused when a derived value is read, not when the wrapper is
    // built.
    val unsupported = settings("ORACLE")
    assertEquals("Database type ORACLE is not supported", assertThrows(classOf[Exception], () => unsupported.databaseDriver).getMessage)
    assertThrows(classOf[Exception], () => unsupported.jdbcUrl)
  }

  @Test
  def updatesMembersByTheirType(): Unit = {
    // Test.Item has one member of each mapped type plus a reference to System.User.
    startPlatform("", """entity Test.Item persistable
      |  Flag Boolean
      |  When DateTime
      |  Later DateTime
      |  Price Decimal
      |  Kind Enum
      |  Label String
      |  Count Integer
      |  Total Long
      |  Number AutoNumber
      |  Test.Item_Owner Reference System.User
      |""".stripMargin)
    val ctx = Core.createSystemContext()
    val item = Core.instantiate(ctx, "Test.Item")
    item.setValue(ctx, "Label", "kept")
    // "Missing" names no member and the owner reference gets a plain string; neither may fail the
    // update, and the owner stays null. Total exceeds the Int range, so it has to arrive as a
    // Long.
    val values: ValueMap = JSONReader.parse(
      """{"Flag": true, "When": "2024-01-01T10:00:00Z", "Price": 2.5, "Kind": "Large", "Count": 7,
        |"Total": 9000000000, "Number": 12, "Missing": "x", "Test.Item_Owner": "1"}""".stripMargin)
    // A null entry leaves the existing Label "kept" untouched instead of clearing it.
    values.put("Label", null)
    ValueEntityMapper.updateMembers(ctx, item, values)
    assertEquals(true, item.getValue[java.lang.Boolean](ctx, "Flag"))
    assertEquals(java.time.Instant.parse("2024-01-01T10:00:00Z"), item.getValue[java.util.Date](ctx, "When").toInstant)
    // compareTo is used because BigDecimal.equals also compares scale.
    assertEquals(0, new java.math.BigDecimal("2.5").compareTo(item.getValue[java.math.BigDecimal](ctx, "Price")))
    assertEquals(List("Large", "kept"), List(item.getValue[String](ctx, "Kind"), item.getValue[String](ctx, "Label")))
    assertEquals(List(7L, 9000000000L, 12L), List("Count", "Total", "Number").map(item.getValue[Number](ctx, _).longValue()))
    assertNull(item.getValue[AnyRef](ctx, "Test.Item_Owner"))
    // An integral JSON number is also accepted for a Decimal member.
    ValueEntityMapper.updateMembers(ctx, item, JSONReader.parse("""{"Price": 3}"""))
    assertEquals(0, java.math.BigDecimal.valueOf(3).compareTo(item.getValue[java.math.BigDecimal](ctx, "Price")))
  }

  @Test
  def readsAndComparesMicroflowParameters(): Unit = {
    // Parses the XML and builds the definition with null model and parent; getParam(null) still
    // resolves these plain attribute values.
    def definition(xml: String) = {
      val factory = DocumentBuilderFactory.newInstance()
      new ParameterDefinition(factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(UTF_8))).getDocumentElement, null, null)
    }
    val full = definition("""<parameter name="order" dravivoName="Order" dravivoType="Example.Order"/>""")
    assertEquals(Parameter("order", "Order", "Example.Order"), full.getParam(null))
    // Absent attributes resolve to the empty fallback.
    assertEquals(Parameter("order", "", ""), definition("""<parameter name="order"/>""").getParam(null))
    assertTrue(full.equalsWith(definition("""<parameter name="order" dravivoName="Order" dravivoType="Example.Order"/>""")))
    // A single differing attribute is enough to break equality.
    assertFalse(full.equalsWith(definition("""<parameter name="order" dravivoName="Order" dravivoType="Example.Line"/>""")))
  }
}
