// Stand-in for the case engine: the engine's own projection of committed cases into query records
package org.melletec.persistence.querydb.materializer.cases

import org.melletec.persistence.eventdb.JournalEntry
import org.melletec.persistence.querydb.record._
import org.melletec.persistence.querydb.schema.{CaseRecords, QueryDB}
import org.melletec.system.{CaseInstance, CaseSystem}

/**
 * Runs inside the journal append (on the engine's thread, after the command changed the case), so
 * the records are written before any sink sees the new events.
 */
class CaseProjection(queryDB: QueryDB, caseSystem: CaseSystem) {
  /**
   * Also copies the cases that exist already; under the engine's lock, so no command runs meanwhile.
   */
  def start(): Unit = caseSystem.engine.synchronized {
    caseSystem.eventDB.addProjection(project)
    caseSystem.engine.cases.foreach(copy)
  }

  private def project(entries: Seq[JournalEntry]): Unit =
    entries.map(_.persistenceId).distinct.foreach(id => caseSystem.engine.caseInstance(id) match {
      case Some(instance) => copy(instance)
      case None => queryDB.remove(id)
    })

  private def copy(c: CaseInstance): Unit = {
    val items = c.planItems.values.toList
    val planItems = items.map(i => PlanItemRecord(i.id, c.id, i.name, i.itemType, i.state.toString,
      if (i.id == c.id) "" else c.id, i.definitionId, i.createdOn, i.lastModified))
    val tasks = items.filter(_.isTask).map(t => TaskRecord(t.id, c.id, c.tenant, c.name, t.name, t.taskState, t.assignee, t.owner,
      t.taskModel, t.input.toString, t.output.toString, t.createdOn, t.lastModified))
    queryDB.store(CaseRecords(
      CaseRecord(c.id, c.tenant, c.name, c.state.toString, c.id, "", c.createdOn, c.createdBy, c.lastModified, c.modifiedBy),
      CaseFileRecord(c.id, c.caseFile.cloneValue().asMap()),
      CaseDefinitionRecord(c.id, c.name, c.definition),
      CaseTeamRecord(c.id, c.team),
      planItems, tasks))
  }
}
