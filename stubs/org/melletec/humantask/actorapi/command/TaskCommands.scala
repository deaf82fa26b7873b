// Stand-in for the case engine: commands on human tasks
package org.melletec.humantask.actorapi.command

import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.cmmn.actorapi.command.CaseCommand
import org.melletec.infrastructure.serialization.JsonFields
import org.melletec.json.ValueMap

abstract class HumanTaskCommand(user: CaseUserIdentity, caseInstanceId: String, val taskId: String) extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = json.plainPut("taskId", taskId)
}

class CompleteHumanTask(user: CaseUserIdentity, caseInstanceId: String, taskId: String, val output: ValueMap)
  extends HumanTaskCommand(user, caseInstanceId, taskId) {
  override protected def writeFields(json: ValueMap): Unit = {
    super.writeFields(json)
    json.put("output", output)
  }
}

class ClaimTask(user: CaseUserIdentity, caseInstanceId: String, taskId: String) extends HumanTaskCommand(user, caseInstanceId, taskId)

class RevokeTask(user: CaseUserIdentity, caseInstanceId: String, taskId: String) extends HumanTaskCommand(user, caseInstanceId, taskId)

class AssignTask(user: CaseUserIdentity, caseInstanceId: String, taskId: String, val assignee: CaseUserIdentity)
  extends HumanTaskCommand(user, caseInstanceId, taskId) {
  override protected def writeFields(json: ValueMap): Unit = {
    super.writeFields(json)
    json.put("assignee", JsonFields.user(assignee))
  }
}

class DelegateTask(user: CaseUserIdentity, caseInstanceId: String, taskId: String, val delegate: CaseUserIdentity)
  extends HumanTaskCommand(user, caseInstanceId, taskId) {
  override protected def writeFields(json: ValueMap): Unit = {
    super.writeFields(json)
    json.put("delegate", JsonFields.user(delegate))
  }
}
