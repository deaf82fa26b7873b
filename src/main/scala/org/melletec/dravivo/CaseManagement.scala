/*
 * Boots and shuts down a case management engine inside a host platform, and adapts its
 * configuration to the platform's database settings. Building a CaseManagement loads the
 * configuration straight away, applying the database and definitions-location migrators from the
 * companion object. After that, initialize must be called once before any API field or the
 * execution context is used. It checks the license outside development, then builds the databases,
 * actor system, case system, query objects and API objects in that order. It then creates the
 * tenant and starts the event sinks and listeners; initiateShutdown later waits and then stops the
 * actor system.
 */
package org.melletec.dravivo

import com.dravivo.connectionbus.connections.jdbc.DbConfigWrapper
import com.dravivo.core.Core
import com.typesafe.config.{Config, ConfigFactory, ConfigRenderOptions, ConfigValueFactory}
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.IContext
import org.apache.pekko.actor.ActorSystem
import org.melletec.actormodel.identity.{PlatformOwner, TenantUser}
import org.melletec.infrastructure.config.util.{ConfigMigrator, SystemConfig}
import org.melletec.infrastructure.cqrs.instance.ModelEventsReader
import org.melletec.dravivo.data.jdbc.DravivoSupportStore
import org.melletec.dravivo.api._
import org.melletec.dravivo.api.queue.{DeleteCaseInstanceQueueTask, SendCommandQueueTask}
import org.melletec.dravivo.data.entity.{EntityCaseFileEventSink, DravivoEntityListener}
import org.melletec.dravivo.data.jdbc.schema.DravivoDatabaseSetup
import org.melletec.dravivo.license._
import org.melletec.dravivo.users.DravivoUserChangeListener
import org.melletec.persistence.eventdb.EventDB
import org.melletec.persistence.infrastructure.lastmodified.LastModifiedRegistration
import org.melletec.persistence.querydb.materializer.cases.CaseReader
import org.melletec.persistence.querydb.materializer.slick.{QueryDBWriter, SlickQueryDBTransaction}
import org.melletec.persistence.querydb.query.cmmn.CaseInstanceQueries
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.persistence.querydb.query.cmmn.implementations.CaseInstanceQueriesImpl
import org.melletec.persistence.querydb.schema.QueryDB
import org.melletec.system.CaseSystem
import org.melletec.tenant.actorapi.command.platform.CreateTenant

import java.nio.file.Paths
import java.util
import java.util.concurrent.TimeUnit
import scala.collection.mutable.HashSet
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.concurrent.{Await, ExecutionContext}

class CaseManagement {

  private var shutdown = false
  /**
   * Declared before config on purpose: getConfig logs through this logger, and Scala runs field
   * initializers in order, so a later declaration would leave it null during construction.
   */
  private val logger: ILogNode = Core.getLogger("DynamicCaseManagement")

  private val wrapper: DbConfigWrapper = new DbConfigWrapper()
  /**
   * Built during construction, so the database settings from the wrapper are read when the object
   * is created, not when initialize runs.
   */
  private val config: SystemConfig = getConfig(wrapper)

  /**
   * All of these stay null until initialize assigns them; calling anything that uses them before
   * that fails.
   */
  private var queryDB: QueryDB = _
  private var eventDB: EventDB = _
  private var caseInstanceQueries: CaseInstanceQueries = _
  private var caseListQueries: org.melletec.persistence.querydb.query.cmmn.CaseListQueries = _
  private var taskQueries: org.melletec.persistence.querydb.query.cmmn.TaskQueries = _
  private var authorizationQueries: AuthorizationQueries = _
  private var eventsReader: ModelEventsReader = _
  private var dravivoSupportStore: DravivoSupportStore = _
  private var actorSystem: ActorSystem = _
  var caseSystem: CaseSystem = _
  private var lastModifiedRegistration: LastModifiedRegistration = _
  private var failedCommands: TimeBasedExpiryCache[String, String] = _

  //API's
  var caseAPI : CaseAPI = _
  var taskAPI : TaskAPI = _
  var teamAPI : TeamAPI = _
  var discretionaryAPI : DiscretionaryAPI = _
  var milestonesAPI : MilestoneAPI = _
  var userEventAPI : UserEventAPI = _
  var systemAPI : SystemAPI = _

  // Dispatcher of the actor system; only available after initialize has created it
  implicit lazy val executionContext: ExecutionContext = actorSystem.dispatcher

  private def getConfig(dbConfigWrapper: DbConfigWrapper): SystemConfig = {

    // The loader supplies the base config; the database migrator and then the definitions-location
    // migrator are passed in that order to adjust it. The full result is logged at debug level.
    val systemConfig = new SystemConfig(loader _, Seq(CaseManagement.getConfigMigrator(dbConfigWrapper), new CaseManagement.DefinitionProviderAdaption))
    logger.debug("Configuration: " + systemConfig.config.root().render(ConfigRenderOptions.concise().setFormatted(true)))
    systemConfig
  }
  private def loader(): Config = {
    // Reads application.conf through this class's class loader; any key it lacks falls back to the
    // default reference configuration.
    ConfigFactory.load(getClass.getClassLoader, "application.conf").withFallback(ConfigFactory.defaultReference)
  }

  private def getCreateTenant: CreateTenant = {
    // The configured admin user becomes the platform owner and also the tenant's user, holding
    // just the configured admin role.
    val platformOwner = new PlatformOwner(Core.getConfiguration.getAdminUserName)
    val adminRoles = new HashSet[String]
    adminRoles.add(Core.getConfiguration.getAdminUserRoleName)
    val tenantUser = new TenantUser(platformOwner.id, CaseManagement.DRAVIVO_TENANT_ID, adminRoles.toSet, true, platformOwner.id, "", true)
    val userList = new util.ArrayList[TenantUser]
    userList.add(tenantUser)
    // The tenant id and its name are both DRAVIVO_TENANT_ID, and the platform admin is its only
    // user.
    new CreateTenant(platformOwner, CaseManagement.DRAVIVO_TENANT_ID, CaseManagement.DRAVIVO_TENANT_ID, userList)
  }

  //embedded writer with offset
  private class QueryDBWriterWithOffset(queryDB: QueryDB, override val writer : QueryDBWriter) extends QueryDBWriter(queryDB) with SlickQueryDBTransaction

  @throws[Exception]
  def initialize(context: IContext): Unit = {
    logger.info(s"Initialize 102 Case Management")
    // The license check runs only outside development. A missing constant or a failed check throws
    // here, before any database or actor system is created.
    if (! Core.isInDevelopment){
      val configuredLicense = Core.getConfiguration().getConstantValue(License.DCM_LICENSE).asInstanceOf[String]
      if (configuredLicense == null) {
        //no license key..
        throw new Exception("In production a DCM license is required, please contact Dravivo");
      }
      val isValidLicense = License.checkLicense(context, configuredLicense);
      if (!isValidLicense){
        throw new Exception("Invalid license, see the log for details.");
      }
    }

    lastModifiedRegistration = CaseReader.lastModifiedRegistration
    // One JDBC config serves both the query DB and the database setup. QueryDB and EventDB must
    // exist before the CaseSystem below, which takes both.
    val dbConnection = config.melletec.persistence.queryDB.jdbcConfig
    queryDB = new QueryDB(config.melletec.persistence, dbConnection)
    eventDB = new EventDB(config.melletec.persistence)
    DravivoDatabaseSetup.apply(config.melletec.persistence,dbConnection)

    // Uses the migrated config, so the actor system's persistence plugin sees the same database
    // URL, driver and credentials.
    actorSystem = ActorSystem("DynamicCaseManagement-System", config.config, getClass.getClassLoader)
    caseSystem = new CaseSystem(config, actorSystem, queryDB, eventDB)

    caseInstanceQueries = new CaseInstanceQueriesImpl(queryDB)
    caseListQueries = new org.melletec.persistence.querydb.query.cmmn.implementations.CaseListQueriesImpl(queryDB)
    taskQueries = new org.melletec.persistence.querydb.query.cmmn.implementations.TaskQueriesImpl(queryDB)
    authorizationQueries = new org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueriesImpl(queryDB)
    eventsReader = new ModelEventsReader(caseSystem)
    dravivoSupportStore = new DravivoSupportStore(config.melletec.persistence)
    // Needs the actor system created above; entries expire after 20 minutes.
    failedCommands = new TimeBasedExpiryCache[String,String](actorSystem, FiniteDuration(20, TimeUnit.MINUTES))

    //API's
    caseAPI = new CaseAPI(shutdown, caseSystem, caseInstanceQueries,caseListQueries, authorizationQueries, dravivoSupportStore)
    taskAPI = new TaskAPI(shutdown, caseSystem,caseInstanceQueries,authorizationQueries, taskQueries, dravivoSupportStore)
    teamAPI = new TeamAPI(shutdown, caseSystem,caseInstanceQueries, authorizationQueries)
    discretionaryAPI = new DiscretionaryAPI(shutdown, caseSystem, authorizationQueries)
    milestonesAPI = new MilestoneAPI(shutdown, caseSystem, authorizationQueries,caseInstanceQueries)
    userEventAPI = new UserEventAPI(shutdown, caseSystem, authorizationQueries,caseInstanceQueries)
    systemAPI = new SystemAPI(shutdown, caseSystem, lastModifiedRegistration, authorizationQueries, eventsReader, failedCommands)

    // Blocks for up to 60 seconds while the engine creates the tenant. A timeout or a failed
    // request throws out of initialize, so the sinks and listeners below never start.
    Await.result(caseSystem.engine.request(getCreateTenant), Duration.create("60s"))

    // Started only after the tenant exists and every API object is built.
    queryDB.startEventSinks(caseSystem)

    val queryDBWriterWithOffset = new QueryDBWriterWithOffset(queryDB, queryDB.writer())

    val entityListener = new DravivoEntityListener(caseSystem)
    // Gets the offset-aware writer, the entity listener, the support store and the last-modified
    // registration, and is started straight away.
    val entityCaseFileEventSink = new EntityCaseFileEventSink(caseSystem,context,queryDBWriterWithOffset,entityListener, dravivoSupportStore, lastModifiedRegistration)
    entityCaseFileEventSink.start()

    new DravivoUserChangeListener(caseSystem).start(context)

  }

  /**
   * Sets the flag, then blocks the calling thread for 20 seconds before asking the actor system to
   * terminate. The termination is not awaited.
   */
  def initiateShutdown() : Unit = {
    shutdown = true
    Thread.sleep(20000)
    actorSystem.terminate()
  }

  //via userAction one can add a button/action in a microflow
  Core.addUserAction(classOf[WarnLicenseExpiry])
  // These registrations run as part of the constructor, after every field is initialized, so each
  // new instance registers the actions again.
  Core.addUserAction(classOf[DisableDCM])
  Core.addUserAction(classOf[SendCommandQueueTask])
  Core.addUserAction(classOf[DeleteCaseInstanceQueueTask])
}

object CaseManagement {
  /**
   * Used as both the id and the name of the single tenant created at startup.
   */
  val DRAVIVO_TENANT_ID = "dravivo"

  def getConfigMigrator(dbConfigWrapper: DbConfigWrapper): ConfigMigrator = {
    new DBConfigAdaption(dbConfigWrapper)
  }

  // Helper class to set the jdbc url, driver, profile and credentials from the Dravivo database configuration
  private class DBConfigAdaption(dbConfigWrapper: DbConfigWrapper) extends ConfigMigrator {
    private val queryPath = "melletec.persistence.query-db"
    private val persistencePath = "pekko-persistence-jdbc.shared-databases.slick"

    /**
     * The same database settings are written under the query DB path and the Pekko JDBC shared
     * Slick database path, so both use one database. Typesafe Config is immutable, so each step
     * returns a new Config.
     */
    override def run(config: Config): Config = {
      var newConfig = config
      newConfig = updateDbConfig(newConfig, queryPath, dbConfigWrapper)
      newConfig = updateDbConfig(newConfig, persistencePath, dbConfigWrapper)
      newConfig
    }

    /**
     * Overwrites url, driver and Slick profile under the given path, whatever the base config held
     * there.
     */
    private def updateDbConfig(config: Config, path: String, dbConfigWrapper: DbConfigWrapper) : Config = {
      var newConfig = config.withValue(path + ".db.url", ConfigValueFactory.fromAnyRef(dbConfigWrapper.jdbcUrl))
        .withValue(path + ".db.driver", ConfigValueFactory.fromAnyRef(dbConfigWrapper.databaseDriver))
        .withValue(path + ".profile", ConfigValueFactory.fromAnyRef(dbConfigWrapper.slickProfile))

      // For HSQLDB, fixed credentials are written and the wrapper's user name and password are
      // ignored. Every other database type takes the credentials from the wrapper.
      dbConfigWrapper.databaseType match {
        case "HSQLDB" =>
          newConfig = newConfig.withValue(path + ".db.user", ConfigValueFactory.fromAnyRef("SA"))
            .withValue(path + ".db.password", ConfigValueFactory.fromAnyRef(""))
        case  _ =>
          newConfig = newConfig.withValue(path + ".db.user", ConfigValueFactory.fromAnyRef(dbConfigWrapper.userName))
            .withValue(path + ".db.password", ConfigValueFactory.fromAnyRef(dbConfigWrapper.password))
      }
      newConfig
    }

  }

  private class DefinitionProviderAdaption extends ConfigMigrator {
    /**
     * Computed once, when the migrator is built: the absolute path of
     * model/resources/casemanagement under the platform's base path.
     */
    private val getDeployDirectory = Paths.get(Core.getConfiguration.getBasePath.toString, "model", "resources", "casemanagement").toFile.getAbsolutePath

    /**
     * Replaces the definitions location setting with the deploy directory and leaves every other
     * key unchanged.
     */
    override def run(config: Config): Config = {
      config
        .withValue("melletec.definitions.location", ConfigValueFactory.fromAnyRef(getDeployDirectory))
    }
  }

}
