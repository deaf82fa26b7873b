/*
 * Lists a case's milestones as AvailableMilestone objects, reading plan items from the query
 * database rather than sending a command to the engine. The query is given at most 20 seconds. A
 * failed query yields an empty list rather than an error. When available is true, only milestones
 * whose state is "Available" are kept.
 */
package org.melletec.dravivo.api

import java.util

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper
import org.melletec.persistence.querydb.query.cmmn.CaseInstanceQueries
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.system.CaseSystem

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success}

class MilestoneAPI(shutdown: => Boolean, caseSystem: CaseSystem, authorizationQueries: AuthorizationQueries, caseInstanceQueries: CaseInstanceQueries) extends APIBase(caseSystem, authorizationQueries) {

  @throws[Exception]
  def getMilestones(context: IContext, user: IUser, caseInstanceId: String, available: Boolean = false): util.List[IDravivoObject] = {
    if (shutdown) {
      throw dcmNotAvailable
    }

    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    // Await.ready does not rethrow a failed future, so value.get is always set here and a query
    // failure arrives as the Failure case. A timeout, however, throws out of this method.
    Await.ready(caseInstanceQueries.getPlanItems(caseInstanceId, dravivoUser), Duration.create("20s")).value.get match {
      case Failure(result) =>
        new util.ArrayList[IDravivoObject]() // In case we do not retrieve a result here, it is likely that results will be found later. So we return an empty list.
      case Success(result) if result != null =>

        import scala.jdk.CollectionConverters._
        // Matching is by exact string. For example, with items Milestone/Available,
        // Milestone/Completed and Task/Available, false keeps the first two and true keeps only
        // the first.
        result
          .filter(planItem => planItem.planItemType == "Milestone" && (if (available) planItem.currentState == "Available" else true))
          .map(pI => {
            val mxObject = Core.instantiate(context, "DynamicCaseManagement.AvailableMilestone")
            mxObject.setValue(context, "CaseInstanceId", pI.caseInstanceId)
            mxObject.setValue(context, "PlanItemId", pI.id)
            mxObject.setValue(context, "State", pI.currentState)
            mxObject.setValue(context, "Name", pI.name)
            // lastModified is an Instant, converted to the Date type the Dravivo attribute takes.
            mxObject.setValue(context, "LastModified", java.util.Date.from(pI.lastModified))
            mxObject.setValue(context, "StageId", pI.stageId)
            mxObject
          }).toList.asJava

    }
  }
}
