/*
 * Walks every field name of a ValueMap and, for each one the Dravivo object also has as a member
 * and whose map entry is non-null, picks a branch by the member's runtime type. Each scalar branch
 * casts the map value to the member's type and calls setValue only when the member's current value
 * is null or differs, so equal values cause no write. Date-time members accept an InstantValue or
 * a string and are stored as epoch milliseconds. Identifier members are never written, and
 * unmatched member types are only logged.
 */
package org.melletec.dravivo.data.entity

import com.dravivo.core.Core
import com.dravivo.core.objectmanagement.member._
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.melletec.json.{InstantValue, StringValue, ValueMap}

import java.time.Instant
import scala.jdk.CollectionConverters.IteratorHasAsScala

/**
 * Copies values from a ValueMap onto same-named members of a Dravivo object, member type by member
 * type.
 */
object ValueEntityMapper {
  /**
   * Receives the error and warning messages for value kinds or member types that have no branch.
   */
  private val logger = Core.getLogger("DynamicCaseManagement")
  /**
   * Member names whose identifier mismatch is not logged at debug level by updateMembers.
   */
  final val ignoreFields: Set[String] = Set("System.owner", "System.changedBy")

  /**
   * Writes go through mxObject.setValue with the given context; a failing cast or parse throws out
   * of the loop, leaving the fields handled earlier already set.
   */
  def updateMembers(context: IContext, mxObject: IDravivoObject, valueObject: ValueMap): Unit = {
    valueObject.fieldNames().asScala.foreach { field =>
      // Fields missing on the object, or holding null in the map, are skipped silently.
      if (mxObject.hasMember(field) && valueObject.has(field) && valueObject.get(field) != null) {
        val mxMember = mxObject.getMember(field)
        mxMember match {
          case number: DravivoAutoNumber =>
            // asInstanceOf[Long] throws ClassCastException when the map holds another boxed type,
            // such as an Integer.
            val fieldValue = valueObject.get(field).getValue.asInstanceOf[Long]
            if(number.getValue(context) == null || number.getValue(context) != fieldValue) {
              mxObject.setValue(context, field, fieldValue)
            }
          case boolean: DravivoBoolean =>
            val fieldValue = valueObject.get(field).getValue.asInstanceOf[Boolean]
            if(boolean.getValue(context) == null || boolean.getValue(context) != fieldValue) {
              mxObject.setValue(context, field, fieldValue)
            }
          case time: DravivoDateTime =>
            valueObject.get(field) match {
              case value: InstantValue =>
                val castedValue = value.getValue.asInstanceOf[Instant]
                if(time.getValue(context) == null || time.getValue(context).toInstant != castedValue) {
                  // The instant is stored as epoch milliseconds, so an instant 1.5 seconds after
                  // the epoch is written as 1500 and sub-millisecond precision is dropped.
                  mxObject.setValue(context, field, castedValue.toEpochMilli)
                }
              case value: StringValue =>
                // Text that Instant.parse cannot read throws DateTimeParseException, which is not
                // caught here.
                val castedValue = Instant.parse(value.getValue)
                if(time.getValue(context) == null || time.getValue(context).toInstant != castedValue) {
                  mxObject.setValue(context, field, castedValue.toEpochMilli)
                }
              // Any other value kind, such as a number, is logged as an error and the member is
              // left unchanged.
              case default =>
                logger.error(s"Member $field update of DravivoObject ${mxObject.getId} with $default is not handled for datetime field type")
            }
          case decimal: DravivoDecimal =>
            // Any Number is accepted and widened to double, so an Integer 2 becomes 2.0 before the
            // comparison and the write.
            val fieldValue = valueObject.get(field).getValue.asInstanceOf[Number].doubleValue
            if(decimal.getValue(context) == null || decimal.getValue(context) != BigDecimal.valueOf(fieldValue)) {
              mxObject.setValue(context, field, fieldValue)
            }
          case enumeration: DravivoEnum =>
            val fieldValue = valueObject.get(field).getValue.asInstanceOf[String]
            if(enumeration.getValue(context) == null || enumeration.getValue(context) != fieldValue) {
              mxObject.setValue(context, field, fieldValue)
            }
          case string: DravivoHashString =>
            val fieldValue = valueObject.get(field).getValue.asInstanceOf[String]
            if(string.getValue(context) == null || string.getValue(context) != fieldValue) {
              mxObject.setValue(context, field, fieldValue)
            }
          case integer: DravivoInteger =>
            // intValue truncates toward zero, so a map value of 3.9 is written as 3; boxing gives
            // an Integer to compare with the member's current value.
            val fieldValue = Integer.valueOf(valueObject.get(field).getValue.asInstanceOf[Number].intValue)
            if(integer.getValue(context) == null || integer.getValue(context) != fieldValue) {
              mxObject.setValue(context, field, fieldValue)
            }
          case long: DravivoLong =>
            val fieldValue = valueObject.get(field).getValue.asInstanceOf[Long]
            if(long.getValue(context) == null || long.getValue(context) != fieldValue) {
              mxObject.setValue(context, field, fieldValue)
            }
          case string: DravivoString =>
            val fieldValue = valueObject.get(field).getValue.asInstanceOf[String]
            if(string.getValue(context) == null || string.getValue(context) != fieldValue) {
              mxObject.setValue(context, field, fieldValue)
            }
          // No setValue happens here; the map string is only turned into an identifier for the
          // comparison that decides whether to log.
          case identifier: IDravivoIdentifier =>
            val fieldValue = valueObject.get(field).getValue.asInstanceOf[String]
            val givenMxIdentifier = Core.createDravivoIdentifier(fieldValue)
            if(identifier != givenMxIdentifier && !ignoreFields.contains(mxMember.getName))
              logger.debug(s"Not Updated Dravivo Object ${mxObject.getId} field: ${mxMember.getName} with ${identifier.getValue(context)}")
          // Member types with no branch are reported at warn level and not written.
          case default =>
            logger.warn(s"Update Dravivo Object ${mxObject.getId} field: ${mxMember.getName} with ${default.getValue(context)} is not possible")
        }
      }
    }
  }
}
