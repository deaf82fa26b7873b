// Stand-in for the case engine: the query records that the engine's projection writes
package org.melletec.persistence.querydb.record

import java.time.Instant

import org.melletec.cmmn.actorapi.command.team.CaseTeam
import org.melletec.cmmn.definition.CaseDefinition
import org.melletec.json.{JSONReader, ValueMap}

case class CaseRecord(id: String, tenant: String, caseName: String, state: String, rootCaseId: String, parentCaseId: String,
                      createdOn: Instant, createdBy: String, lastModified: Instant, modifiedBy: String)

/**
 * input and output are JSON text; assignee and owner are user ids, "" when none.
 */
case class TaskRecord(id: String, caseInstanceId: String, tenant: String, caseName: String, taskName: String, taskState: String,
                      assignee: String, owner: String, taskModel: String, input: String, output: String,
                      createdOn: Instant, lastModified: Instant) {
  def toValue: ValueMap = new ValueMap().plainPut("id", id).plainPut("caseInstanceId", caseInstanceId).plainPut("tenant", tenant)
    .plainPut("caseName", caseName).plainPut("taskName", taskName).plainPut("taskState", taskState)
    .plainPut("assignee", assignee).plainPut("owner", owner).plainPut("taskModel", taskModel)
    .put("input", parse(input)).put("output", parse(output))
    .plainPut("createdOn", createdOn).plainPut("lastModified", lastModified)

  private def parse(json: String): ValueMap = if (json == null || json.trim.isEmpty) new ValueMap else JSONReader.parse[ValueMap](json)
}

case class PerformableTaskRecord(task: TaskRecord, mayPerform: Boolean)

/**
 * planItemType is "CasePlan", "HumanTask", "Milestone" or "UserEvent"; definitionId is the id of the
 * plan item in the case definition.
 */
case class PlanItemRecord(id: String, caseInstanceId: String, name: String, planItemType: String, currentState: String,
                          stageId: String, definitionId: String, createdOn: Instant, lastModified: Instant)

case class CaseFileRecord(caseInstanceId: String, data: ValueMap) {
  def toValue: ValueMap = data.cloneValue().asMap()
}

case class CaseDefinitionRecord(caseInstanceId: String, name: String, caseDefinition: CaseDefinition)

case class CaseTeamRecord(caseInstanceId: String, team: CaseTeam)

case class CaseMembershipRecord(caseInstanceId: String, userId: String, isOwner: Boolean)
