// Stand-in for the platform runtime: an object of a domain entity
package com.dravivo.systemwideinterfaces.core

import com.dravivo.core.objectmanagement.MetaObject
import com.dravivo.core.objectmanagement.member.DravivoMember

trait IDravivoObject {
  def getId: IDravivoIdentifier
  def getType: String
  def getMetaObject: MetaObject

  def hasMember(name: String): Boolean

  // null when the entity has no such member
  def getMember(name: String): DravivoMember

  // declaration order, inherited members first, references included
  def getMembers(context: IContext): java.util.Map[String, DravivoMember]

  // both throw when the entity has no such member; setValue converts to the member's type
  def getValue[T](context: IContext, member: String): T

  def setValue(context: IContext, member: String, value: Any): Unit

  // the members set since the last commit
  def getChangedMembers(context: IContext): java.util.List[DravivoMember]
}
