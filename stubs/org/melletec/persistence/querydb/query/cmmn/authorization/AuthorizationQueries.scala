// Stand-in for the case engine: case membership and ownership, read from the case team
package org.melletec.persistence.querydb.query.cmmn.authorization

import org.melletec.actormodel.identity.UserIdentity
import org.melletec.cmmn.actorapi.command.team.CaseTeam
import org.melletec.persistence.querydb.query.exception.CaseSearchFailure
import org.melletec.persistence.querydb.record.CaseMembershipRecord
import org.melletec.persistence.querydb.schema.{CaseRecords, QueryDB}

import scala.concurrent.Future
import scala.util.Try

trait AuthorizationQueries {
  def getCaseMembership(caseInstanceId: String, user: UserIdentity): Future[CaseMembershipRecord]

  def getCaseOwnership(caseInstanceId: String, user: UserIdentity): Future[CaseMembershipRecord]
}

class AuthorizationQueriesImpl(queryDB: QueryDB) extends AuthorizationQueries {
  override def getCaseMembership(caseInstanceId: String, user: UserIdentity): Future[CaseMembershipRecord] =
    Future.fromTry(Try(CaseAccess.membership(queryDB, caseInstanceId, user.id, user.roles)._2))

  override def getCaseOwnership(caseInstanceId: String, user: UserIdentity): Future[CaseMembershipRecord] =
    getCaseMembership(caseInstanceId, user)
}

/**
 * A user is a member when the team holds the user's id or one of the user's roles as a tenant
 * role, and an owner when one of those team entries is owner.
 */
object CaseAccess {
  def member(team: CaseTeam, userId: String, roles: Set[String]): Option[Boolean] = if (team == null) None else {
    val owners = team.users.filter(_.userId == userId).map(_.isOwner) ++
      team.roles.filter(r => roles.contains(r.tenantRoleName())).map(_.isOwner)
    if (owners.isEmpty) None else Some(owners.contains(true))
  }

  /**
   * The case's records and the user's membership; throws CaseSearchFailure when there is none.
   */
  def membership(queryDB: QueryDB, caseInstanceId: String, userId: String, roles: Set[String]): (CaseRecords, CaseMembershipRecord) = {
    val records = queryDB.get(caseInstanceId).getOrElse(throw new CaseSearchFailure(s"Case $caseInstanceId cannot be found"))
    member(records.team.team, userId, roles) match {
      case Some(isOwner) => (records, CaseMembershipRecord(caseInstanceId, userId, isOwner))
      case None => throw new CaseSearchFailure(s"Case $caseInstanceId cannot be found")
    }
  }
}
