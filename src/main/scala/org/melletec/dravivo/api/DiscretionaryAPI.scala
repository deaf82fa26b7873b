/*
 * Two case-engine operations on discretionary items, each refused with dcmNotAvailable while the
 * shutdown flag is set. Because shutdown is a by-name parameter, it is evaluated again on every
 * call. planDiscretionaryItem queues an AddDiscretionaryItem command through the background path
 * of APIBase and returns a token entity at once. getDiscretionaryItems waits for the engine's
 * answer and turns each JSON entry into an AvailableDiscretionaryItem object.
 */
package org.melletec.dravivo.api

import java.util

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}
import org.melletec.cmmn.actorapi.command.plan.{AddDiscretionaryItem, GetDiscretionaryItems}
import org.melletec.cmmn.actorapi.response.GetDiscretionaryItemsResponse
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.system.CaseSystem
import org.melletec.util.Guid

import scala.collection.mutable

class DiscretionaryAPI(shutdown: => Boolean, caseSystem: CaseSystem, authorizationQueries: AuthorizationQueries) extends APIBase(caseSystem, authorizationQueries) {
  @throws[Exception]
  def planDiscretionaryItem(context: IContext, caseInstanceId: String, name: String, definitionId: String, parentId: String): IDravivoObject = {
    if (shutdown) {
      throw dcmNotAvailable
    }

    // The id is generated here so that the same value travels in the command and in the returned
    // token's PlanItemId. This lets the caller match the later result to the item.
    val newPlanItemId = new Guid().toString
    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val planDiscretionaryItem = new AddDiscretionaryItem(dravivoUser.asCaseUserIdentity, caseInstanceId, name, definitionId, parentId, newPlanItemId)
    // This overload queues the command with the membership check turned off and returns a
    // WaitForTaskTokenDiscretionaryItem entity.
    sendCommand(context, planDiscretionaryItem, newPlanItemId)
  }

  @throws[Exception]
  def getDiscretionaryItems(context: IContext, user: IUser, caseInstanceId: String): util.List[IDravivoObject] = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // Issue the command on the engine and wait for the result
    val getDiscretionaryItems = new GetDiscretionaryItems(dravivoUser.asCaseUserIdentity, caseInstanceId)
    // Blocks for up to 120 seconds, with the default membership check. A CommandFailure answer is
    // rethrown as its internal exception.
    val answer = caseCommandBlocking[GetDiscretionaryItemsResponse](user, getDiscretionaryItems)
    val items = answer.toJson.withArray("discretionaryItems")
    // Collected in a LinkedHashSet, so the returned list keeps the engine's order.
    val tbReturned = mutable.LinkedHashSet.empty[IDravivoObject]
    // Each of the six keys is read with toString, so every entry is expected to carry all of them;
    // a missing key makes toString fail.
    items.forEach { item => {
      val asMap = item.asMap()
      val mxObject = Core.instantiate(context, "DynamicCaseManagement.AvailableDiscretionaryItem")
      mxObject.setValue(context, "CaseInstanceId", caseInstanceId)
      mxObject.setValue(context, "Name", asMap.get("name").toString)
      mxObject.setValue(context, "DefinitionId", asMap.get("definitionId").toString)
      mxObject.setValue(context, "ParentId", asMap.get("parentId").toString)
      mxObject.setValue(context, "ParentName", asMap.get("parentName").toString)
      mxObject.setValue(context, "PlanItemType", asMap.get("type").toString)
      tbReturned.add(mxObject)
    }}
    import scala.jdk.CollectionConverters._
    tbReturned.toList.asJava

  }

}
