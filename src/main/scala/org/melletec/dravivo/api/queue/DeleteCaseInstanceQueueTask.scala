/*
 * A Dravivo user action that, when executed, deletes the given case instance from the queue
 * through the shared engine's caseAPI, using the task's own context.
 */
package org.melletec.dravivo.api.queue

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}
import org.melletec.dravivo.CaseManagementInstance

class DeleteCaseInstanceQueueTask(context: IContext, val caseInstanceId: String) extends UserAction[Unit](context) {
  val logger = Core.getLogger("DynamicCaseManagement")
  val caseEngine = CaseManagementInstance.getInstance
  @throws[Exception]
  override def executeAction: Unit = {
    caseEngine.caseAPI.deleteCaseInstanceFromQueue(context, caseInstanceId);
  }

  override def toString: String = "DeleteCaseInstanceQueueTask"
}
