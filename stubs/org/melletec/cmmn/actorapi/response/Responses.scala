// Stand-in for the case engine: the answers to handled commands
package org.melletec.cmmn.actorapi.response

import java.time.Instant

import org.melletec.json.ValueMap

/**
 * The plain answer to a handled case or tenant command.
 */
case class ModelResponse(actorId: String, lastModified: Instant)

/**
 * Each item has name, definitionId, parentId, parentName and type.
 */
class GetDiscretionaryItemsResponse(val caseInstanceId: String, val items: Seq[ValueMap]) {
  def toJson: ValueMap = {
    val json = new ValueMap().plainPut("caseInstanceId", caseInstanceId)
    val list = json.withArray("discretionaryItems")
    items.foreach(item => list.add(item.cloneValue()))
    json
  }

  override def toString: String = toJson.toString
}
