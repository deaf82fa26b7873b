// Stand-in for the case engine: the command that sets (or appends to) a case file item
package org.melletec.cmmn.actorapi.command.casefile

import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.cmmn.actorapi.command.CaseCommand
import org.melletec.cmmn.instance.Path
import org.melletec.json.{Value, ValueMap}

class CreateCaseFileItem(user: CaseUserIdentity, caseInstanceId: String, val value: Value[_], val path: Path) extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = {
    json.put("value", value)
    json.plainPut("path", if (path == null) null else path.toString)
  }
}
