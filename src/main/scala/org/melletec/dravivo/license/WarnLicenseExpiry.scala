/*
 * A background action that logs its message as a warning. checkLicense queues it by class name,
 * with the context and the message as its parameters.
 */
package org.melletec.dravivo.license

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, UserAction}

class WarnLicenseExpiry(context: IContext, val expiryMessage: String) extends UserAction[Unit](context) {
  val logger = Core.getLogger("DynamicCaseManagement")

  @throws[Exception]
  override def executeAction(): Unit = {
    logger.warn(expiryMessage)
  }

  override def toString = "WarnLicenseExpiry"
}
