// Stand-in for the case engine: the base of case commands, and StartCase
package org.melletec.cmmn.actorapi.command

import com.fasterxml.jackson.core.JsonGenerator
import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.cmmn.actorapi.command.team.CaseTeam
import org.melletec.cmmn.definition.CaseDefinition
import org.melletec.infrastructure.serialization.{JsonFields, MelletecSerializable}
import org.melletec.json.ValueMap
import org.melletec.util.Guid

abstract class CaseCommand(val user: CaseUserIdentity, val caseInstanceId: String) extends MelletecSerializable {
  private var id: String = new Guid().toString

  /**
   * A new id per command; kept when the command is written to JSON and read back.
   */
  def correlationId: String = id

  def getCorrelationId: String = id

  def getActorId(): String = caseInstanceId

  private[melletec] def withCorrelationId(correlationId: String): this.type = {
    id = correlationId
    this
  }

  /**
   * Puts the fields of the command itself, named as its constructor parameters.
   */
  protected def writeFields(json: ValueMap): Unit

  /**
   * Writes {"correlationId", "caseInstanceId", "user", ...the command's own fields}.
   */
  override def writeThisObject(g: JsonGenerator): Unit = {
    val json = new ValueMap()
    json.plainPut("correlationId", correlationId)
    json.plainPut("caseInstanceId", caseInstanceId)
    json.put("user", JsonFields.user(user))
    writeFields(json)
    json.print(g)
  }

  override def toString: String = s"${getClass.getSimpleName} on case $caseInstanceId ($correlationId)"
}

class StartCase(val tenant: String, user: CaseUserIdentity, caseInstanceId: String, val definition: CaseDefinition,
                val input: ValueMap, val team: CaseTeam, val debug: Boolean) extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = {
    json.plainPut("tenant", tenant)
    json.put("definition", JsonFields.definition(definition))
    json.put("input", input)
    json.put("team", JsonFields.team(team))
    json.plainPut("debug", debug)
  }
}
