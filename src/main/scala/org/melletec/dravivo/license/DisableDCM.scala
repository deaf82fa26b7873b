/*
 * A user action that logs an error and then asks the case management engine, obtained from its
 * singleton, to start shutting down.
 */
package org.melletec.dravivo.license

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}
import org.melletec.dravivo.CaseManagementInstance

class DisableDCM(context: IContext) extends UserAction[Unit](context) {
  val logger = Core.getLogger("DynamicCaseManagement")

  @throws[Exception]
  override def executeAction(): Unit = {
    logger.error(s"DCM license expired, shutting down case management")
    // The action returns Unit, so callers learn nothing about whether the shutdown finished.
    caseEngine.initiateShutdown()
  }

  /**
   * Looked up when the action is constructed, before executeAction runs the shutdown.
   */
  var caseEngine = CaseManagementInstance.getInstance()

  override def toString = "DisableDCM"
}
