/*
 * Exposes two user-event operations of the case engine to Dravivo callers: firing one user event
 * and listing the user events of a case instance. Both methods re-evaluate the by-name shutdown
 * flag on every call and throw dcmNotAvailable while it is true. They then map the Dravivo user to
 * an engine identity with DravivoToMelletecAuthMapper. Firing sends a command through the
 * inherited sendCommand; listing blocks on a plan item query and builds new Dravivo objects from
 * the results.
 */
package org.melletec.dravivo.api

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core._
import org.melletec.cmmn.actorapi.command.plan.MakePlanItemTransition
import org.melletec.cmmn.instance.Transition
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper
import org.melletec.persistence.querydb.query.cmmn.CaseInstanceQueries
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.persistence.querydb.record.PlanItemRecord
import org.melletec.system.CaseSystem

import java.util
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters.SeqHasAsJava
import scala.util.{Failure, Success}

class UserEventAPI(shutdown: => Boolean, caseSystem: CaseSystem, authorizationQueries: AuthorizationQueries, caseInstanceQueries: CaseInstanceQueries) extends APIBase(caseSystem, authorizationQueries) {
  @throws[Exception]
  def triggerUserEvent(context: IContext, caseInstanceId: String, planItemId: String): IDravivoObject = {
    // Check if DCM is running
    if (shutdown) {
      throw dcmNotAvailable
    }
    // Get the current user, create a command and forward it to the case system.
    val user: IUser = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // An Occur transition on a UserEvent plan item is what fires it; the result is whatever
    // sendCommand returns.
    val triggerUserEvent = new MakePlanItemTransition(dravivoUser.asCaseUserIdentity, caseInstanceId, planItemId, Transition.Occur)
    sendCommand(context, triggerUserEvent)
  }

  @throws[Exception]
  def getAvailableUserEvents(context: IContext, user: IUser, caseInstanceId: String, active:  Boolean = true): java.util.List[IDravivoObject] = {
    // Check if DCM is running
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // Await.ready blocks for up to 20 seconds and throws a TimeoutException to the caller if the
    // query has not finished. After ready returns, value is always defined, so value.get cannot
    // fail.
    Await.ready(caseInstanceQueries.getPlanItems(caseInstanceId, dravivoUser), Duration.create("20s")).value.get match {
      // A failed query is logged and gives the same empty list as a case with no user events.
      case Failure(t) => {
        logger.warn(s"Cannot retrieve user events due to ${t.getMessage}")
        new util.ArrayList[IDravivoObject]()
      }
      case Success(planItemList: Seq[PlanItemRecord]) =>
          // For example, with active true, a UserEvent in state Completed is dropped; with active
          // false, every UserEvent is kept whatever its state.
          planItemList.filter(planItem => planItem.planItemType.equals("UserEvent")
            && (if(active){ planItem.currentState.equals("Available")} else { true }))
            .map{
              pI =>
                val mxObject = Core.instantiate(context, "DynamicCaseManagement.AvailableUserEvent");
                mxObject.setValue(context, "CaseInstanceId", pI.caseInstanceId)
                mxObject.setValue(context, "PlanItemId", pI.id)
                mxObject.setValue(context, "Name", pI.name)
                mxObject.setValue(context, "State", pI.currentState)
                mxObject.setValue(context, "StageId", pI.stageId)
                mxObject
            }.asJava
    }
  }
}
