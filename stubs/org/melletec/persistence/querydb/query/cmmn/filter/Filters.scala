// Stand-in for the case engine: the filters of the case list and task list queries
package org.melletec.persistence.querydb.query.cmmn.filter

import org.melletec.persistence.querydb.record.{CaseRecord, TaskRecord}

/**
 * Each given field must match (ignoring case).
 */
case class CaseFilter(tenant: Option[String], caseName: Option[String] = None, status: Option[String] = None,
                      parentCaseId: Option[String] = None, rootCaseId: Option[String] = None) {
  def matches(record: CaseRecord): Boolean =
    Filter.is(tenant, record.tenant) && Filter.is(caseName, record.caseName) && Filter.is(status, record.state) &&
      Filter.is(parentCaseId, record.parentCaseId) && Filter.is(rootCaseId, record.rootCaseId)
}

/**
 * activeStates is a list of task states separated by ";".
 */
case class TaskFilter(tenant: Option[String], assignee: Option[String] = None, activeStates: Option[String] = None) {
  def matches(record: TaskRecord): Boolean =
    Filter.is(tenant, record.tenant) && Filter.is(assignee, record.assignee) &&
      activeStates.forall(_.split(";").map(_.trim).exists(_.equalsIgnoreCase(record.taskState)))
}

private object Filter {
  def is(wanted: Option[String], actual: String): Boolean = wanted.forall(_.equalsIgnoreCase(actual))
}
