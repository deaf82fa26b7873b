// Stand-in for the case engine: the case, case list and task queries, read from the query records
package org.melletec.persistence.querydb.query.cmmn.implementations

import org.melletec.actormodel.identity.{CaseUserIdentity, UserIdentity}
import org.melletec.persistence.infrastructure.jdbc.query.{Area, Sort}
import org.melletec.persistence.querydb.query.cmmn.authorization.CaseAccess
import org.melletec.persistence.querydb.query.cmmn.filter.{CaseFilter, TaskFilter}
import org.melletec.persistence.querydb.query.cmmn.{CaseInstanceQueries, CaseListQueries, TaskQueries}
import org.melletec.persistence.querydb.query.exception.CaseSearchFailure
import org.melletec.persistence.querydb.record._
import org.melletec.persistence.querydb.schema.{CaseRecords, QueryDB}

import scala.concurrent.Future
import scala.util.Try

class CaseInstanceQueriesImpl(queryDB: QueryDB) extends CaseInstanceQueries {
  private def read[T](caseInstanceId: String, user: CaseUserIdentity)(f: CaseRecords => T): Future[T] =
    Future.fromTry(Try(f(CaseAccess.membership(queryDB, caseInstanceId, user.id, user.tenantRoles)._1)))

  override def getCaseInstance(caseInstanceId: String, user: CaseUserIdentity): Future[Option[CaseRecord]] =
    read(caseInstanceId, user)(records => Some(records.caseRecord))

  override def getCaseFile(caseInstanceId: String, user: CaseUserIdentity): Future[CaseFileRecord] =
    read(caseInstanceId, user)(_.caseFile)

  override def getCaseDefinition(caseInstanceId: String, user: CaseUserIdentity): Future[CaseDefinitionRecord] =
    read(caseInstanceId, user)(_.definition)

  /**
   * With includeSubCases, also the tasks of the cases with this case as root.
   */
  override def getCaseTasks(caseInstanceId: String, user: CaseUserIdentity, includeSubCases: Boolean): Future[Seq[PerformableTaskRecord]] =
    read(caseInstanceId, user)(records => {
      val subCases = if (!includeSubCases) Nil else queryDB.all.filter(c => c.caseRecord.rootCaseId == caseInstanceId && c.caseRecord.id != caseInstanceId
        && CaseAccess.member(c.team.team, user.id, user.tenantRoles).nonEmpty)
      (records +: subCases).flatMap(_.tasks).map(task => PerformableTaskRecord(task, task.assignee.isEmpty || task.assignee == user.id))
    })

  override def getPlanItem(planItemId: String, user: CaseUserIdentity): Future[PlanItemRecord] = {
    val found = queryDB.all.flatMap(_.planItems).find(_.id == planItemId)
    found.fold[Future[PlanItemRecord]](Future.failed(new CaseSearchFailure(s"Plan item $planItemId cannot be found")))(item =>
      read(item.caseInstanceId, user)(_ => item))
  }

  override def getPlanItems(caseInstanceId: String, user: UserIdentity): Future[Seq[PlanItemRecord]] =
    Future.fromTry(Try(CaseAccess.membership(queryDB, caseInstanceId, user.id, user.roles)._1.planItems))

  override def getCaseTeam(caseInstanceId: String, user: CaseUserIdentity): Future[CaseTeamRecord] =
    read(caseInstanceId, user)(_.team)
}

class CaseListQueriesImpl(queryDB: QueryDB) extends CaseListQueries {
  override def getCases(user: CaseUserIdentity, filter: CaseFilter, area: Area, sort: Sort): Future[Seq[CaseRecord]] = {
    val cases = queryDB.all.filter(c => CaseAccess.member(c.team.team, user.id, user.tenantRoles).nonEmpty)
      .map(_.caseRecord).filter(filter.matches)
    Future.successful(area.slice(sort.sort(cases)))
  }
}

class TaskQueriesImpl(queryDB: QueryDB) extends TaskQueries {
  override def getTask(taskId: String, user: CaseUserIdentity): Future[TaskRecord] = {
    val found = queryDB.all.flatMap(_.tasks).find(_.id == taskId)
    found.fold[Future[TaskRecord]](Future.failed(new CaseSearchFailure(s"Task $taskId cannot be found")))(task =>
      Future.fromTry(Try {
        CaseAccess.membership(queryDB, task.caseInstanceId, user.id, user.tenantRoles)
        task
      }))
  }

  /**
   * The tasks of the cases the user is a member of, in the order they were created unless sorted.
   */
  override def getAllTasks(user: CaseUserIdentity, filter: TaskFilter, area: Area, sort: Sort): Future[Seq[TaskRecord]] = {
    val tasks = queryDB.all.filter(c => CaseAccess.member(c.team.team, user.id, user.tenantRoles).nonEmpty)
      .flatMap(_.tasks).filter(filter.matches).sortBy(_.createdOn)
    Future.successful(area.slice(sort.sort(tasks)))
  }
}
