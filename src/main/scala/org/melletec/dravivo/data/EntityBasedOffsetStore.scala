/*
 * Stores stream offsets by name as rows of the DynamicCaseManagement.mx_offset entity. Both public
 * methods look up a single row by Name through an XPath query. getOffset turns the stored value
 * into a Sequence offset, while getOffsetDravivoObject returns an object holding a new value
 * without committing it here.
 */
package org.melletec.dravivo.data

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.apache.pekko.persistence.query.{Offset, Sequence}

import java.util

object EntityBasedOffsetStore {

  private val OFFSET_ENTITY = "DynamicCaseManagement.mx_offset"
  /**
   * The $value placeholder is filled by setVariable with the offset name.
   */
  private val OFFSET_ENTITY_QUERY = "//" + OFFSET_ENTITY + "[Name=$value]"

  private def getOffsetByName(context: IContext, name: String): util.List[IDravivoObject] = {
    Core.createXPathQuery(OFFSET_ENTITY_QUERY).setVariable("value", name)
      // Set amount to 1 and offset to 0
      .setAmount(1).setOffset(0)
      // Set depth to 1
      .setDepth(1)
      .execute(context)
  }

  def getOffset(context: IContext, name: String): Offset = {
    val results = getOffsetByName(context, name)
    if (results == null || results.isEmpty) {
      // A name with no stored row starts from Sequence(0).
      Sequence(0)
    } else {
      // Assumes the OffsetValue attribute holds a Long; any other type fails the cast.
      Sequence(results.get(0).getValue(context, "OffsetValue").asInstanceOf[Long])
    }
  }

  def getOffsetDravivoObject(context: IContext, name: String, offsetValue: Long): IDravivoObject = {
    val results = getOffsetByName(context, name)

    if (results == null || results.isEmpty) {
      // A new object is created only when no row exists yet.
      val mxObj = Core.instantiate(context, OFFSET_ENTITY)
      mxObj.setValue(context, "Name", name)
      mxObj.setValue(context, "OffsetValue", offsetValue)
      mxObj
    } else {
      // Just pick the first one if there are multiple results for some reason
      val mxObject = results.get(0)
      mxObject.setValue(context, "OffsetValue", offsetValue)
      mxObject
    }
  }
}
