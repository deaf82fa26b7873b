// Stand-in for the case engine: the command that switches a case's debug mode
package org.melletec.cmmn.actorapi.command.debug

import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.cmmn.actorapi.command.CaseCommand
import org.melletec.json.ValueMap

class SwitchDebugMode(user: CaseUserIdentity, caseInstanceId: String, val debugMode: Boolean) extends CaseCommand(user, caseInstanceId) {
  override protected def writeFields(json: ValueMap): Unit = json.plainPut("debugMode", debugMode)
}
