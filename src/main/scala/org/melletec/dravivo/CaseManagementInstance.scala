package org.melletec.dravivo

/**
 * Holds the single CaseManagement of this module, which the platform initializes after start-up
 * and the queue tasks and license actions reach.
 */
object CaseManagementInstance {
  private lazy val instance: CaseManagement = new CaseManagement

  def getInstance(): CaseManagement = instance
}
