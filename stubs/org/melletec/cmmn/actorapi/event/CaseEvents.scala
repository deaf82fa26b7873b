// Stand-in for the case engine: the events a case appends to the journal
package org.melletec.cmmn.actorapi.event

import java.time.Instant

import org.melletec.actormodel.message.event.CommitEvent
import org.melletec.cmmn.actorapi.command.team.CaseTeam
import org.melletec.cmmn.definition.CaseDefinition
import org.melletec.cmmn.instance.State
import org.melletec.json.{Value, ValueMap}

abstract class CaseEvent(val caseInstanceId: String) {
  def getActorId: String = caseInstanceId

  def eventType: String = getClass.getSimpleName

  /**
   * The event's own fields, besides the case id.
   */
  protected def fields: Seq[(String, Any)]

  /**
   * The event's fields as JSON; values other than JSON values, text, numbers, booleans and instants
   * are written as text.
   */
  def toValue: ValueMap = {
    val json = new ValueMap().plainPut("caseInstanceId", caseInstanceId)
    fields.foreach {
      case (name, value@(null | _: Value[_] | _: String | _: Instant | _: java.lang.Boolean | _: java.lang.Number)) => json.plainPut(name, value)
      case (name, other) => json.plainPut(name, other.toString)
    }
    json
  }

  override def toString: String = s"$eventType ${toValue}"
}

class CaseDefinitionApplied(caseInstanceId: String, caseName: String, definition: CaseDefinition) extends CaseEvent(caseInstanceId) {
  def getCaseName: String = caseName

  def getDefinition: CaseDefinition = definition

  override protected def fields: Seq[(String, Any)] = Seq("caseName" -> caseName, "definition" -> definition.getId)
}

/**
 * Closes the events of one command; it carries the command's correlation id.
 */
class CaseModified(caseInstanceId: String, val correlationId: String, val state: State, val lastModified: Instant, val user: String)
  extends CaseEvent(caseInstanceId) with CommitEvent {
  override protected def fields: Seq[(String, Any)] =
    Seq("correlationId" -> correlationId, "state" -> state, "lastModified" -> lastModified, "user" -> user)
}

class DebugEnabled(caseInstanceId: String) extends CaseEvent(caseInstanceId) {
  override protected def fields: Seq[(String, Any)] = Seq.empty
}

class DebugDisabled(caseInstanceId: String) extends CaseEvent(caseInstanceId) {
  override protected def fields: Seq[(String, Any)] = Seq.empty
}

class TeamSet(caseInstanceId: String, val team: CaseTeam) extends CaseEvent(caseInstanceId) {
  override protected def fields: Seq[(String, Any)] = {
    val users = new org.melletec.json.ValueList
    team.users.foreach(u => users.add(new ValueMap().plainPut("userId", u.userId).plainPut("origin", u.origin.toString)
      .plainPut("caseRoles", u.caseRoles).plainPut("isOwner", u.isOwner)))
    val roles = new org.melletec.json.ValueList
    team.roles.foreach(r => roles.add(new ValueMap().plainPut("tenantRole", r.tenantRoleName())
      .plainPut("caseRoles", r.caseRoles()).plainPut("isOwner", r.isOwner)))
    Seq("users" -> users, "tenantRoles" -> roles)
  }
}
