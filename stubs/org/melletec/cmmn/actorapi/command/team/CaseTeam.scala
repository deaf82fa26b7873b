// Stand-in for the case engine: the case team (users and tenant roles) and the command that sets it
package org.melletec.cmmn.actorapi.command.team

import org.melletec.actormodel.identity.{CaseUserIdentity, Origin}
import org.melletec.cmmn.actorapi.command.CaseCommand
import org.melletec.infrastructure.serialization.JsonFields
import org.melletec.json.ValueMap

import scala.jdk.CollectionConverters._

/**
 * The groups are not used by the module; they are not written to JSON.
 */
case class CaseTeam(users: Seq[CaseTeamUser], groups: Seq[AnyRef], roles: Seq[CaseTeamTenantRole]) {
  def getUsers: java.util.List[CaseTeamUser] = users.asJava

  def getTenantRoles: java.util.List[CaseTeamTenantRole] = roles.asJava
}

object CaseTeam {
  /**
   * A team with only this user, as owner, without case roles.
   */
  def create(user: CaseUserIdentity): CaseTeam =
    CaseTeam(Seq(CaseTeamUser.from(user.id, user.origin, Set.empty, isOwner = true)), Seq.empty, Seq.empty)
}

case class CaseTeamUser(userId: String, origin: Origin, caseRoles: Set[String], isOwner: Boolean)

object CaseTeamUser {
  def from(userId: String, origin: Origin, caseRoles: Set[String], isOwner: Boolean): CaseTeamUser =
    CaseTeamUser(userId, origin, caseRoles, isOwner)
}

/**
 * Every user with the tenant role roleName is a member with these case roles.
 */
case class CaseTeamTenantRole(roleName: String, roles: Set[String], isOwner: Boolean) {
  def tenantRoleName(): String = roleName

  def caseRoles(): Set[String] = roles
}

class SetCaseTeam(user: CaseUserIdentity, caseInstanceId: String, val team: CaseTeam) extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = json.put("team", JsonFields.team(team))
}
