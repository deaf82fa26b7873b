// Stand-in for the case engine: the case system, its engine (tenants and cases in memory) and its storage service
package org.melletec.system

import java.time.Instant

import org.apache.pekko.actor.ActorSystem
import org.melletec.actormodel.ActorType
import org.melletec.actormodel.identity.TenantUser
import org.melletec.actormodel.message.response.CommandFailure
import org.melletec.cmmn.actorapi.command.plan.GetDiscretionaryItems
import org.melletec.cmmn.actorapi.command.{CaseCommand, StartCase}
import org.melletec.cmmn.actorapi.event.{CaseEvent, CaseModified}
import org.melletec.cmmn.actorapi.response.{GetDiscretionaryItemsResponse, ModelResponse}
import org.melletec.infrastructure.config.util.SystemConfig
import org.melletec.persistence.eventdb.EventDB
import org.melletec.persistence.querydb.schema.QueryDB
import org.melletec.storage.actormodel.message.ActorDataRemoved
import org.melletec.storage.deletion.command.RemoveActorData
import org.melletec.tenant.actorapi.command.platform.CreateTenant
import org.melletec.tenant.actorapi.command.{RemoveTenantUser, SetTenantUser}

import scala.collection.mutable
import scala.concurrent.Future
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

class CaseSystem(val config: SystemConfig, val system: ActorSystem, val queryDB: QueryDB, val eventDB: EventDB) {
  val engine: CaseEngine = new CaseEngine(this)

  val service: CaseSystemService = new CaseSystemService(this)
}

/**
 * The tenant's users by user id (which is the platform user name).
 */
class Tenant(val id: String, val name: String) {
  @volatile var users: Map[String, TenantUser] = Map.empty
}

/**
 * Runs one command at a time (under this object's lock), in the caller's thread. A refused
 * command is answered with a CommandFailure and changes nothing.
 */
class CaseEngine(caseSystem: CaseSystem) {
  private val tenants = new mutable.HashMap[String, Tenant]
  private val instances = new mutable.LinkedHashMap[String, CaseInstance]

  def tenant(name: String): Option[Tenant] = synchronized(tenants.get(name))

  def caseInstance(caseInstanceId: String): Option[CaseInstance] = synchronized(instances.get(caseInstanceId))

  def cases: Seq[CaseInstance] = synchronized(instances.values.toList)

  def request(command: Any): Future[Any] = Future.successful(synchronized {
    try handle(command) catch {
      case NonFatal(e) => new CommandFailure(command, e)
    }
  })

  private def handle(command: Any): Any = command match {
    case c: CreateTenant =>
      if (tenants.contains(c.tenantId)) throw new IllegalStateException(s"Tenant ${c.tenantId} already exists")
      val tenant = new Tenant(c.tenantId, c.tenantName)
      tenant.users = c.users.asScala.map(u => u.id -> u).toMap
      tenants.put(c.tenantId, tenant)
      ModelResponse(c.tenantId, Instant.now)
    case c: SetTenantUser =>
      val tenant = existingTenant(c.tenant)
      tenant.users = tenant.users + (c.user.id -> c.user)
      ModelResponse(c.tenant, Instant.now)
    case c: RemoveTenantUser =>
      val tenant = existingTenant(c.tenant)
      tenant.users = tenant.users - c.userName
      ModelResponse(c.tenant, Instant.now)
    case c: StartCase =>
      if (instances.contains(c.caseInstanceId)) throw new IllegalStateException(s"Case ${c.caseInstanceId} already exists")
      val instance = new CaseInstance(c.caseInstanceId, c.tenant, c.definition, c.user.id)
      val events = instance.start(c)
      instances.put(instance.id, instance)
      commit(instance, c, events)
    case c: GetDiscretionaryItems =>
      new GetDiscretionaryItemsResponse(c.caseInstanceId, existingCase(c.caseInstanceId).discretionaryItems)
    case c: CaseCommand =>
      val instance = existingCase(c.caseInstanceId)
      commit(instance, c, instance.handle(c))
    case other => throw new IllegalArgumentException(s"The engine cannot handle a ${other.getClass.getName}")
  }

  private def existingTenant(id: String): Tenant = tenants.getOrElse(id, throw new IllegalArgumentException(s"Tenant $id does not exist"))

  private def existingCase(id: String): CaseInstance = instances.getOrElse(id, throw new IllegalArgumentException(s"Case $id does not exist"))

  /**
   * Appends the command's events and a closing CaseModified to the journal.
   */
  private def commit(instance: CaseInstance, command: CaseCommand, events: Seq[CaseEvent]): ModelResponse = {
    instance.lastModified = Instant.now
    instance.modifiedBy = command.user.id
    val modified = new CaseModified(instance.id, command.correlationId, instance.state, instance.lastModified, command.user.id)
    caseSystem.eventDB.append(instance.id, events :+ modified)
    ModelResponse(instance.id, instance.lastModified)
  }

  /**
   * Removes the case with its journal entries and query records; false when there is no such case.
   */
  def removeCase(caseInstanceId: String): Boolean = synchronized {
    val removed = instances.remove(caseInstanceId).isDefined
    if (removed) {
      caseSystem.eventDB.remove(caseInstanceId)
      caseSystem.queryDB.remove(caseInstanceId)
    }
    removed
  }
}

class CaseSystemService(caseSystem: CaseSystem) {
  def askStorageCoordinator(command: RemoveActorData): Future[Any] = {
    val metadata = command.metadata
    if (metadata.actorType != ActorType.Case) Future.failed(new IllegalArgumentException(s"Cannot remove data of $metadata"))
    else if (caseSystem.engine.removeCase(metadata.actorId)) Future.successful(new ActorDataRemoved(metadata))
    else Future.failed(new IllegalArgumentException(s"There is no case ${metadata.actorId}"))
  }
}
