// Stand-in for the case engine: the queries on cases and tasks
package org.melletec.persistence.querydb.query.cmmn

import org.melletec.actormodel.identity.{CaseUserIdentity, UserIdentity}
import org.melletec.persistence.infrastructure.jdbc.query.{Area, Sort}
import org.melletec.persistence.querydb.query.cmmn.filter.{CaseFilter, TaskFilter}
import org.melletec.persistence.querydb.record._

import scala.concurrent.Future

/**
 * A query on a case the user is no member of (or an unknown case) fails with CaseSearchFailure.
 */
trait CaseInstanceQueries {
  def getCaseInstance(caseInstanceId: String, user: CaseUserIdentity): Future[Option[CaseRecord]]

  def getCaseFile(caseInstanceId: String, user: CaseUserIdentity): Future[CaseFileRecord]

  def getCaseDefinition(caseInstanceId: String, user: CaseUserIdentity): Future[CaseDefinitionRecord]

  def getCaseTasks(caseInstanceId: String, user: CaseUserIdentity, includeSubCases: Boolean): Future[Seq[PerformableTaskRecord]]

  def getPlanItem(planItemId: String, user: CaseUserIdentity): Future[PlanItemRecord]

  def getPlanItems(caseInstanceId: String, user: UserIdentity): Future[Seq[PlanItemRecord]]

  def getCaseTeam(caseInstanceId: String, user: CaseUserIdentity): Future[CaseTeamRecord]
}

trait CaseListQueries {
  def getCases(user: CaseUserIdentity, filter: CaseFilter, area: Area, sort: Sort): Future[Seq[CaseRecord]]
}

trait TaskQueries {
  def getTask(taskId: String, user: CaseUserIdentity): Future[TaskRecord]

  def getAllTasks(user: CaseUserIdentity, filter: TaskFilter, area: Area, sort: Sort): Future[Seq[TaskRecord]]
}
