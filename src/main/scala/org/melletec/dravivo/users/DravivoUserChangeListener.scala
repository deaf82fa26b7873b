package org.melletec.dravivo.users

import com.dravivo.core.Core
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.melletec.actormodel.identity.TenantUser
import org.melletec.actormodel.message.response.CommandFailure
import org.melletec.system.CaseSystem
import org.melletec.tenant.actorapi.command.{RemoveTenantUser, SetTenantUser, TenantCommand}

import java.util
import scala.collection.mutable
import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
  * Listens to user changes in Dravivo and
  * sends commands to the case system
  */
class DravivoUserChangeListener(val caseSystem: CaseSystem) {
  private val logger: ILogNode = Core.getLogger("User Change Listener")

  /**
   * Every command targets this single tenant.
   */
  val DRAVIVO_TENANT_ID: String = "dravivo"

  private val userEntityTypes = new util.ArrayList[String]()
  userEntityTypes.add("System.User")
  userEntityTypes.add("Administration.Account")

  def start(context: IContext): Unit = {
    listenToDeletions(context)
    listenToUserChanges(context)
  }

  private def listenToUserChanges(context: IContext): Unit = {
    Core.getListenersRegistry.registerBeforeCommitListener((objects: java.util.List[IDravivoObject]) =>
      objects.forEach(obj => {
        // Commits of any other entity type are ignored.
        if (userEntityTypes.contains(obj.getType)) {
          // 1. Check who changed the object, so we know who to link the change to
          val changedBy = obj.getMember("System.changedBy")
          // Without a changedBy member or value there is no tenant owner to issue the command, so
          // nothing is sent.
          if (changedBy != null) {
            // There is someone who has changed the object, so we can start sending commands to Melletec
            val changedById = changedBy.getValue(context).asInstanceOf[IDravivoIdentifier]
            if (changedById != null) {
              val tenantOwner = getTenantUserFor(context, changedById)
              val changedUser = getTenantUserFor(context, obj)
              val changedMembers = obj.getChangedMembers(context)
              // Check which attributes have changed
              changedMembers.forEach(member => {
                // Name has changed - remove the old name, if there was one
                if (member.getName.equals("Name") && member.getOriginalValue(context) != null) {
                  // The old name is removed before SetTenantUser is sent with the new details, so
                  // the tenant does not keep a user under the previous name.
                  val originalUserName = member.getOriginalValue(context).toString
                  val command = new RemoveTenantUser(tenantOwner, DRAVIVO_TENANT_ID, originalUserName);
                  sendAndWait(command)
                }
                // Send new user details to the Tenant domain
                val command = new SetTenantUser(tenantOwner, DRAVIVO_TENANT_ID, changedUser);
                sendAndWait(command)
              })
            } // end if(changedById)
          } // end if(changedBy)
        }
      }))

  }

  private def listenToDeletions(context: IContext): Unit = {
    Core.getListenersRegistry.registerAfterDeleteListener((objects: java.util.List[IDravivoObject]) =>
      objects.forEach {
        obj => {
          if (userEntityTypes.contains(obj.getType)) {
            // The name is read from the deleted object itself, because it is the key
            // RemoveTenantUser needs.
            val user = obj.getValue(context, "Name").asInstanceOf[String]
            logger.info("User to delete: " + user)

            val changedBy = obj.getMember("System.changedBy")
            if (changedBy != null) {
              // There is someone who has changed the object, so we can start sending commands to Melletec
              val changedById = changedBy.getValue(context).asInstanceOf[IDravivoIdentifier]
              if (changedById != null) {
                val tenantOwner = getTenantUserFor(context, changedById)
                val command = new RemoveTenantUser(tenantOwner, DRAVIVO_TENANT_ID, user)
                sendAndWait(command)
              } // end if(changedById)
            } // end if(changedBy)
          }
        }
      })
  }

  private def getTenantUserFor(context: IContext, userId: IDravivoIdentifier): TenantUser = {
    val user: IDravivoObject = Core.retrieveId(context, userId)
    getTenantUserFor(context, user)
  }

  private def getTenantUserFor(context: IContext, user: IDravivoObject): TenantUser = {
    val userName: String = user.getValue(context, "Name")
    // A missing FullName member gives an empty full name.
    val userFullName: String = if (user.hasMember("FullName")) user.getValue(context, "FullName") else ""
    val roles: util.List[IDravivoObject] = Core.retrieveByPath(context, user, "System.UserRoles")
    val tenantRoles: mutable.HashSet[String] = new mutable.HashSet[String]()
    roles.forEach(role => {
      val roleName: String = role.getValue(context, "Name")
      tenantRoles.add(roleName)
    })
    // Active attribute is not available in every Dravivo version
    val isEnabled = if (user.hasMember("Active")) user.getValue(context, "Active").asInstanceOf[Boolean] else true

    // The user is an owner only if one of its roles matches the configured admin role name.
    def isOwner: Boolean = if (tenantRoles.contains(Core.getConfiguration.getAdminUserRoleName)) true else false

    new TenantUser(userName, DRAVIVO_TENANT_ID, tenantRoles.toSet, isOwner, userFullName, "", isEnabled)
  }

  private def sendAndWait(command: TenantCommand): Unit = {
    // Blocks the listener thread for up to 60 seconds. A timeout throws from Await.result, and a
    // CommandFailure is rethrown as its internal exception, so either one leaves the listener as
    // an exception.
    Await.result(caseSystem.engine.request(command), Duration.create("60s")) match {
      case failure: CommandFailure => throw failure.internalException()
      case _ =>
    }
  }
}
