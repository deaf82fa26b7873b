// Stand-in for the platform runtime: the members (attributes and references) of an object, one class per type
package com.dravivo.core.objectmanagement.member

import com.dravivo.core.Core
import com.dravivo.core.objectmanagement.MemberDefinition
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier}

// A member holds its value and, once set after the last commit, the value it had before.
abstract class DravivoMember(name: String) {
  @volatile private var value: AnyRef = empty
  private var original: AnyRef = _
  @volatile private var changed = false

  def getName: String = name

  def getValue(context: IContext): AnyRef = value

  // the value at the last commit while the member has changes, else the current value
  def getOriginalValue(context: IContext): AnyRef = synchronized { if (changed) original else value }

  // the value when null is set
  protected def empty: AnyRef = null

  // the non-null value in this member's type, or unfit(v)
  protected def convert(v: Any): AnyRef

  protected def unfit(v: Any): Nothing =
    throw new IllegalArgumentException(s"Member $name (${getClass.getSimpleName}) cannot take ${v.getClass.getName} value $v")

  private def converted(v: Any): AnyRef = if (v == null) empty else convert(v)

  private[core] def set(v: Any): Unit = synchronized {
    val newValue = converted(v)
    if (!changed) original = value
    changed = true
    value = newValue
  }

  // sets the value without tracking a change
  private[core] def init(v: Any): Unit = synchronized { value = converted(v) }

  private[core] def isChanged: Boolean = changed

  private[core] def clearChanges(): Unit = synchronized {
    changed = false
    original = null
  }

  override def toString: String = s"$name=$value"
}

object DravivoMember {
  private[core] def create(definition: MemberDefinition): DravivoMember = {
    val name = definition.name
    definition.memberType match {
      case "String" => new DravivoString(name)
      case "HashString" => new DravivoHashString(name)
      case "Enum" => new DravivoEnum(name)
      case "Boolean" => new DravivoBoolean(name)
      case "Integer" => new DravivoInteger(name)
      case "Long" => new DravivoLong(name)
      case "AutoNumber" => new DravivoAutoNumber(name)
      case "Decimal" => new DravivoDecimal(name)
      case "DateTime" => new DravivoDateTime(name)
      case "Reference" => new DravivoObjectReference(name, definition.target)
      case "ReferenceSet" => new DravivoObjectReferenceSet(name, definition.target)
    }
  }

  private[member] def checkTarget(member: String, target: String, id: IDravivoIdentifier): IDravivoIdentifier = {
    if (id.getObjectType != null && !Core.isSubClassOf(target, id.getObjectType))
      throw new IllegalArgumentException(s"Member $member refers to $target, not to ${id.getObjectType} ($id)")
    id
  }
}

class DravivoString(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): String = super.getValue(context).asInstanceOf[String]
  override protected def convert(v: Any): AnyRef = v.toString
}

class DravivoHashString(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): String = super.getValue(context).asInstanceOf[String]
  override protected def convert(v: Any): AnyRef = v.toString
}

class DravivoEnum(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): String = super.getValue(context).asInstanceOf[String]
  override protected def convert(v: Any): AnyRef = v.toString
}

class DravivoBoolean(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): java.lang.Boolean = super.getValue(context).asInstanceOf[java.lang.Boolean]
  override protected def empty: AnyRef = java.lang.Boolean.FALSE
  override protected def convert(v: Any): AnyRef = v match {
    case b: java.lang.Boolean => b
    case other => unfit(other)
  }
}

class DravivoInteger(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): java.lang.Integer = super.getValue(context).asInstanceOf[java.lang.Integer]
  override protected def convert(v: Any): AnyRef = v match {
    case n: Number => Integer.valueOf(n.intValue)
    case other => unfit(other)
  }
}

class DravivoLong(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): java.lang.Long = super.getValue(context).asInstanceOf[java.lang.Long]
  override protected def convert(v: Any): AnyRef = v match {
    case n: Number => java.lang.Long.valueOf(n.longValue)
    case other => unfit(other)
  }
}

// Filled from a counter per declaring entity when an object is instantiated.
class DravivoAutoNumber(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): java.lang.Long = super.getValue(context).asInstanceOf[java.lang.Long]
  override protected def convert(v: Any): AnyRef = v match {
    case n: Number => java.lang.Long.valueOf(n.longValue)
    case other => unfit(other)
  }
}

class DravivoDecimal(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): java.math.BigDecimal = super.getValue(context).asInstanceOf[java.math.BigDecimal]
  override protected def convert(v: Any): AnyRef = v match {
    case d: java.math.BigDecimal => d
    case d: scala.math.BigDecimal => d.bigDecimal
    case n: Number => new java.math.BigDecimal(n.toString)
    case s: String => try new java.math.BigDecimal(s.trim) catch { case _: NumberFormatException => unfit(s) }
    case other => unfit(other)
  }
}

// Takes a java.util.Date or epoch milliseconds.
class DravivoDateTime(name: String) extends DravivoMember(name) {
  override def getValue(context: IContext): java.util.Date = super.getValue(context).asInstanceOf[java.util.Date]
  override protected def convert(v: Any): AnyRef = v match {
    case d: java.util.Date => new java.util.Date(d.getTime)
    case n: Number => new java.util.Date(n.longValue)
    case other => unfit(other)
  }
}

// The identifier of an object of the target entity (or a subclass), or null.
class DravivoObjectReference(name: String, target: String) extends DravivoMember(name) {
  override def getValue(context: IContext): IDravivoIdentifier = super.getValue(context).asInstanceOf[IDravivoIdentifier]
  override protected def convert(v: Any): AnyRef = v match {
    case id: IDravivoIdentifier => DravivoMember.checkTarget(name, target, id)
    case other => unfit(other)
  }
}

// Setting an identifier adds it, a list of identifiers replaces the set, null empties it.
class DravivoObjectReferenceSet(name: String, target: String) extends DravivoMember(name) {
  override def getValue(context: IContext): java.util.List[IDravivoIdentifier] =
    super.getValue(context).asInstanceOf[java.util.List[IDravivoIdentifier]]
  override protected def empty: AnyRef = java.util.Collections.emptyList[IDravivoIdentifier]()
  override protected def convert(v: Any): AnyRef = {
    val ids = new java.util.ArrayList[IDravivoIdentifier]()
    def add(item: Any): Unit = item match {
      case id: IDravivoIdentifier => if (!ids.contains(id)) ids.add(DravivoMember.checkTarget(name, target, id))
      case other => unfit(other)
    }
    v match {
      case id: IDravivoIdentifier =>
        ids.addAll(getValue(null))
        add(id)
      case list: java.util.List[_] => list.forEach(item => add(item))
      case other => unfit(other)
    }
    java.util.Collections.unmodifiableList(ids)
  }
}
