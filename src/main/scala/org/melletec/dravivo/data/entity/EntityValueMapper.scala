package org.melletec.dravivo.data.entity

import com.dravivo.core.objectmanagement.member._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}
import org.melletec.cmmn.definition.casefile.CaseFileItemDefinitionDefinition
import org.melletec.json.{StringValue, Value, ValueMap}

/**
 * Maps a Dravivo object onto a case file value: its id and its attributes. References are left
 * out; dates become ISO-8601 text and decimals numbers, as EntityCaseFileEventBatch reads them.
 */
object EntityValueMapper {

  def toValue(mxObject: IDravivoObject, definition: CaseFileItemDefinitionDefinition, context: IContext): ValueMap = {
    val valueMap = new ValueMap()
    valueMap.put("id", Value.convert(mxObject.getId.toLong))
    mxObject.getMembers(context).forEach((name, member) => member match {
      case date: DravivoDateTime => Option(date.getValue(context)).foreach(d => valueMap.put(name, new StringValue(d.toInstant.toString)))
      case decimal: DravivoDecimal => Option(decimal.getValue(context)).foreach(d => valueMap.put(name, Value.convert(d.doubleValue())))
      case _: DravivoAutoNumber | _: DravivoBoolean | _: DravivoEnum | _: DravivoHashString | _: DravivoInteger | _: DravivoLong | _: DravivoString =>
        Option(member.getValue(context)).foreach(v => valueMap.put(name, Value.convert(v)))
      case _ =>
    })
    valueMap
  }
}
