// Stand-in for the platform runtime: an object of a domain entity and its identifier
package com.dravivo.core.objectmanagement

import com.dravivo.core.objectmanagement.member.DravivoMember
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}

class DravivoIdentifier(id: Long, objectType: String) extends IDravivoIdentifier {
  override def toLong: Long = id
  override def getObjectType: String = objectType

  override def equals(other: Any): Boolean = other match {
    case identifier: IDravivoIdentifier => identifier.toLong == id
    case _ => false
  }
  override def hashCode: Int = java.lang.Long.hashCode(id)
  override def toString: String = id.toString
}

class DravivoObject(id: Long, meta: MetaObject) extends IDravivoObject {
  private val identifier = new DravivoIdentifier(id, meta.getName)
  private val members = new java.util.LinkedHashMap[String, DravivoMember]()
  // set once the object has been committed, as a database retrieve finds only such objects
  @volatile private[core] var committed = false
  meta.members.foreach(definition => members.put(definition.name, DravivoMember.create(definition)))

  override def getId: IDravivoIdentifier = identifier
  override def getType: String = meta.getName
  override def getMetaObject: MetaObject = meta

  override def hasMember(name: String): Boolean = members.containsKey(name)
  override def getMember(name: String): DravivoMember = members.get(name)
  override def getMembers(context: IContext): java.util.Map[String, DravivoMember] = java.util.Collections.unmodifiableMap(members)

  override def getValue[T](context: IContext, member: String): T = existing(member).getValue(context).asInstanceOf[T]

  override def setValue(context: IContext, member: String, value: Any): Unit = existing(member).set(value)

  override def getChangedMembers(context: IContext): java.util.List[DravivoMember] = {
    val changed = new java.util.ArrayList[DravivoMember]()
    members.values.forEach(member => if (member.isChanged) changed.add(member))
    changed
  }

  private[core] def clearChanges(): Unit = { committed = true; members.values.forEach(_.clearChanges()) }

  private def existing(name: String): DravivoMember = {
    val member = members.get(name)
    if (member == null) throw new IllegalArgumentException(s"Entity ${meta.getName} has no member $name")
    member
  }

  override def toString: String = s"${meta.getName}($id)"
}
