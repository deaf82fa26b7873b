// Stand-in for the case engine: the event of a case file item that was set or appended to
package org.melletec.cmmn.actorapi.event.file

import org.melletec.cmmn.actorapi.event.CaseEvent
import org.melletec.cmmn.instance.Path
import org.melletec.json.Value

/**
 * For an element appended to a list the path names the element, e.g. "lines[1]".
 */
class CaseFileItemCreated(caseInstanceId: String, path: Path, value: Value[_]) extends CaseEvent(caseInstanceId) {
  def getPath: Path = path

  def getIndex: Int = path.getIndex

  def getValue: Value[_] = value

  override protected def fields: Seq[(String, Any)] = Seq("path" -> path.toString, "value" -> value)
}
