/*
 * Translates case teams and users between the Dravivo object store and Melletec identities.
 * Reading a team gathers its role and user mapping objects into per-name sets of (case role, owner
 * flag) pairs and folds each set into one CaseTeamTenantRole or CaseTeamUser. Writing a team goes
 * the other way: it creates one mapping object per case role and matched user role or user, then
 * commits them with the new team object in a single call. User ids travel as the decimal form of
 * Dravivo object ids, which the IUser and UserIdentity conversions produce and consume.
 */
package org.melletec.dravivo.users

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}
import org.melletec.actormodel.identity.{Origin, UserIdentity}
import org.melletec.cmmn.actorapi.command.team.{CaseTeam, CaseTeamTenantRole, CaseTeamUser}

import scala.collection.mutable
import scala.jdk.CollectionConverters.SetHasAsScala

object DravivoToMelletecAuthMapper {

  /**
   * Attribute name shared by both mapping entities for the case role; the other constants are
   * entity and association paths used to create, link and retrieve mapping objects.
   */
  final private val caseRole = "CaseRole"
  final private val userRoleToCaseRole = "DynamicCaseManagement.UserRoleToCaseRole"
  final private val userRoleToCaseRole_CaseTeam = "DynamicCaseManagement.UserRoleToCaseRole_CaseTeam"
  final private val userRoleToCaseRole_UserRole = "DynamicCaseManagement.UserRoleToCaseRole_UserRole"
  final private val userToCaseRole_CaseTeam = "DynamicCaseManagement.UserToCaseRole_CaseTeam"
  final private val userToCaseRole_User = "DynamicCaseManagement.UserToCaseRole_User"

  private def querySystemUserRole(context: IContext, roleName: String): Option[IDravivoObject] = {
    // Only one result is requested, so when several roles share a name, whichever the query
    // returns first is used.
    val results = Core.createXPathQuery("//System.UserRole[Name=$value]")
      .setVariable("value", roleName)
      .setAmount(1)
      .setOffset(0)
      .setDepth(1)
      .execute(context)

    results match {
      // A null or empty result becomes None, so callers skip roles that do not exist instead of
      // failing.
      case userRole if results == null || results.isEmpty => Option.empty[IDravivoObject]
      case userRole => Some(userRole.get(0))
    }
  }

  private def querySystemUser(context: IContext, userId: String): Option[IDravivoObject] = {
    val identifier = Core.createDravivoIdentifier(userId)
    // Option turns a null retrieve result into None, letting callers skip unknown users.
    Option(Core.retrieveId(context, identifier))
  }

  /**
   * Builds a case team from the Dravivo mapping objects linked to dravivoCaseTeam. A null team
   * yields a CaseTeam with no users and no roles.
   */
  def map(context: IContext, currentUser: IUser, dravivoCaseTeam: IDravivoObject): CaseTeam = {
    val melletecRoles = mutable.ArrayBuffer[CaseTeamTenantRole]()
    val melletecUserList = mutable.ArrayBuffer[CaseTeamUser]()
    if(dravivoCaseTeam != null) {
      val mappedRoles = Core.retrieveByPath(context, dravivoCaseTeam, userRoleToCaseRole_CaseTeam)
      // Keyed by tenant role name so a user role linked from several mapping objects collects all
      // its case roles in one set; the set drops exact duplicate pairs but keeps the same case
      // role with both owner flags.
      val tenantRoles = mutable.HashMap[String, mutable.HashSet[(String, Boolean)]]() // TenantRole[CaseRole, IsOwner...]
      mappedRoles.forEach(mappedRole => {
        val caseRoleName = mappedRole.getValue(context, caseRole).toString
        val isOwner = mappedRole.getValue(context, "IsOwner").asInstanceOf[Boolean]
        val dravivoRoles: java.util.List[IDravivoObject] = Core.retrieveByPath(context, mappedRole, userRoleToCaseRole_UserRole)
        dravivoRoles.forEach(dravivoRole => {
          val tenantRoleName = dravivoRole.getValue(context, "Name").toString
          tenantRoles.getOrElseUpdate(tenantRoleName, mutable.HashSet()).addOne((caseRoleName, isOwner))
        })
      })
      tenantRoles.foreach{case(tenantRole: String, set: mutable.HashSet[(String, Boolean)]) =>
        melletecRoles.addOne(
          CaseTeamTenantRole(tenantRole, set.map(_._1).toSet, set.find(currentTenantRole => {
            currentTenantRole._2
          }).fold(false)(_._2)))
      }

      val usersInGivenCaseTeam: java.util.List[IDravivoObject] = Core.retrieveByPath(context, dravivoCaseTeam, userToCaseRole_CaseTeam)
      // Same grouping as for tenant roles, keyed by user id, so a user reached through several
      // mappings ends up as one CaseTeamUser.
      val melletecUsers = mutable.HashMap[String, mutable.HashSet[(String, Boolean)]]() // UserId[CaseRole, IsOwner...]
      usersInGivenCaseTeam.forEach(givenUser => {
        val caseRoleName = givenUser.getValue(context, caseRole).toString
        val isOwner = givenUser.getValue(context, "IsOwner").asInstanceOf[Boolean]
        val referredMxUsers = Core.retrieveByPath(context, givenUser, userToCaseRole_User)
        referredMxUsers.forEach( mxUser => {
          // Uses the numeric Dravivo object id as a decimal string, the same form that map(IUser)
          // produces.
          val userId = mxUser.getId.toLong.toString
          melletecUsers.getOrElseUpdate(userId, mutable.HashSet()).addOne((caseRoleName, isOwner))
        })
      })
      melletecUsers.foreach{ case(userId: String, set: mutable.HashSet[(String, Boolean)]) =>
          // Users are created with Origin.Tenant, unlike the IDP origin of
          // DravivoCaseUserIdentity; ownership folds the same way as for roles.
          melletecUserList.addOne(CaseTeamUser.from(userId, Origin.Tenant, set.map(_._1).toSet, set.find(current => current._2).fold(false)(_._2)))
      }
    }

    // The second sequence is always empty here, and the iteration order of the hash maps decides
    // the order of the user and role lists.
    CaseTeam(melletecUserList.toSeq, Seq.empty, melletecRoles.toSeq)

  }
  /**
   * Creates a Dravivo CaseTeam object named "CaseTeam" from the Melletec team and commits it with
   * its mappings.
   */
  def map(context: IContext, caseTeam: CaseTeam): IDravivoObject = {
    val caseTeamObject = Core.instantiate(context, "DynamicCaseManagement.CaseTeam")
    // Seeded with the team object so the team and every mapping created below go to the one commit
    // at the end.
    val tbCommitted = new java.util.ArrayList[IDravivoObject](java.util.List.of(caseTeamObject))
    caseTeamObject.setValue(context, "Name", "CaseTeam")
    // go over the roles
    val caseRoleToUserRoleMap = mutable.HashMap[String, mutable.HashSet[String]]() //caseRole -> userRole
    // Inverts tenant roles into case role to tenant role names, giving one mapping object per
    // (case role, tenant role) pair; a tenant role without case roles creates none.
    caseTeam.getTenantRoles.forEach(tenantRole => {
      tenantRole.caseRoles().foreach(caseRole => {
        caseRoleToUserRoleMap.getOrElseUpdate(caseRole, mutable.HashSet()).addOne(tenantRole.tenantRoleName())
      })
    })
    caseRoleToUserRoleMap.foreach {
      case (key: String, values: mutable.HashSet[String]) =>
        values.foreach(userRole => {
          // Tenant roles with no matching system role produce no mapping.
          querySystemUserRole(context, userRole).foreach(userRoleObject => {
            val caseRoleToUserRoleObject = Core.instantiate(context, userRoleToCaseRole)
            caseRoleToUserRoleObject.setValue(context, caseRole, key)
            // The owner flag belongs to the tenant role, so every case role it maps to gets the
            // same value: an owning tenant role R with case roles A and B writes IsOwner true on
            // both.
            caseRoleToUserRoleObject.setValue(context, "IsOwner", caseTeam.getTenantRoles.stream.anyMatch(role => role.tenantRoleName() == userRole && role.isOwner))
            caseRoleToUserRoleObject.setValue(context, userRoleToCaseRole_UserRole, userRoleObject.getId)
            caseRoleToUserRoleObject.setValue(context, userRoleToCaseRole_CaseTeam, caseTeamObject.getId)
            tbCommitted.add(caseRoleToUserRoleObject)
          })
        })
    }
    // go over all the users, one mapping per case role of the user (an empty one when it has none)
    caseTeam.getUsers.forEach(caseUser => {
      querySystemUser(context, caseUser.userId).foreach(mxUser => {
        (if (caseUser.caseRoles.isEmpty) Set("") else caseUser.caseRoles).foreach(key => {
          val userToCaseRoleObject = Core.instantiate(context, "DynamicCaseManagement.UserToCaseRole")
          userToCaseRoleObject.setValue(context, caseRole, key)
          userToCaseRoleObject.setValue(context, "IsOwner", caseUser.isOwner)
          userToCaseRoleObject.setValue(context, userToCaseRole_User, mxUser.getId)
          userToCaseRoleObject.setValue(context, userToCaseRole_CaseTeam, caseTeamObject.getId)
          tbCommitted.add(userToCaseRoleObject)
        })
      })
    })
    Core.commit(context, tbCommitted)
    caseTeamObject
  }

  /**
   * user.id must be a Dravivo object id; the user is then fetched by the Name of that object.
   */
  def map(context: IContext, user: UserIdentity) : IUser = {
    val foundUser = Core.retrieveId(context, Core.createDravivoIdentifier(user.id))
    // The retrieved object's Name, cast to String, is what Core.getUser is given.
    Core.getUser(context, foundUser.getValue(context, "Name").asInstanceOf[String])
  }

  /**
   * The id is the numeric object id in decimal, the same form used for user ids when reading a
   * team and the one querySystemUser and map(context, user) parse back.
   */
  def map(user: IUser): DravivoAuthenticatedUser = new DravivoAuthenticatedUser(
    id = user.getDravivoObject.getId.toLong.toString,
    roles = user.getUserRoleNames.asScala.toSet
  )

  /**
   * Fixed identity with no roles; as a DravivoCaseUserIdentity its origin is IDP.
   */
  def systemUser: DravivoCaseUserIdentity = new DravivoCaseUserIdentity(userId = "MxSystem", Set.empty)

}
