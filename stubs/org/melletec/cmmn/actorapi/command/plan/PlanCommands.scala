// Stand-in for the case engine: commands on the case plan (transitions and discretionary items)
package org.melletec.cmmn.actorapi.command.plan

import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.cmmn.actorapi.command.CaseCommand
import org.melletec.cmmn.instance.Transition
import org.melletec.json.ValueMap

class MakeCaseTransition(user: CaseUserIdentity, caseInstanceId: String, val transition: Transition) extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = json.plainPut("transition", transition.name)
}

class MakePlanItemTransition(user: CaseUserIdentity, caseInstanceId: String, val planItemId: String, val transition: Transition)
  extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = {
    json.plainPut("planItemId", planItemId)
    json.plainPut("transition", transition.name)
  }
}

class AddDiscretionaryItem(user: CaseUserIdentity, caseInstanceId: String, val name: String, val definitionId: String,
                           val parentId: String, val planItemId: String) extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = {
    json.plainPut("name", name)
    json.plainPut("definitionId", definitionId)
    json.plainPut("parentId", parentId)
    json.plainPut("planItemId", planItemId)
  }
}

class GetDiscretionaryItems(user: CaseUserIdentity, caseInstanceId: String) extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = ()
}
