/*
 * A Dravivo user action that runs a JSON command string through the shared engine's systemAPI. It
 * runs as the session user of the task's context, and checkMembership is passed on unchanged.
 */
package org.melletec.dravivo.api.queue

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}
import org.melletec.dravivo.CaseManagementInstance

class SendCommandQueueTask(context: IContext, val jsonString: String, checkMembership: Boolean) extends UserAction[Unit](context) {
  val logger = Core.getLogger("DynamicCaseManagement")
  val caseEngine = CaseManagementInstance.getInstance

  @throws[Exception]
  override def executeAction: Unit = {
    val user = context.getSession.getUser(context)
    caseEngine.systemAPI.runCommand(user, jsonString, checkMembership);
  }

  /**
   * Uses the runtime class name, so a subclass reports its own name.
   */
  override def toString: String = this.getClass.getSimpleName
}
