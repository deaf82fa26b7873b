// Stand-in for the platform runtime: the domain model (entities and their members) read from .domain files
package com.dravivo.core.objectmanagement

import scala.collection.mutable

// A member as the entity `entity` declares it; target is the referenced entity of a (set) reference.
class MemberDefinition(val entity: String, val name: String, val memberType: String, val target: String)

class MetaObject(name: String, persistable: Boolean, val superName: String) {
  private[core] val ownMembers = mutable.ArrayBuffer[MemberDefinition]()
  private[core] var parent: MetaObject = _
  private[core] var members: Seq[MemberDefinition] = Seq.empty

  def getName: String = name

  def isPersistable: Boolean = persistable

  // true for the entity itself and every entity that extends it
  def isSubClassOf(entity: String): Boolean = name == entity || (parent != null && parent.isSubClassOf(entity))

  override def toString: String = name
}

/**
 * Entities read from text in this format ('#' starts a comment, blank lines are skipped):
 * {{{
 * entity <Module.Name> [persistable] [extends <Module.Super>]
 *   <memberName> <Type> [<target entity>]
 * }}}
 * Call load for every text, then link once.
 */
class DomainModel {
  private val entities = mutable.LinkedHashMap[String, MetaObject]()

  def load(source: String, text: String): Unit = {
    var current: MetaObject = null
    text.linesIterator.zipWithIndex.foreach { case (rawLine, index) =>
      def fail(msg: String) = throw new IllegalArgumentException(s"$source:${index + 1}: $msg")
      val line = rawLine.takeWhile(_ != '#').trim
      val words = line.split("\\s+").toList
      if (line.isEmpty) {
        // blank or comment line
      } else if (words.head == "entity") {
        current = words.tail match {
          case name :: rest =>
            val persistable = rest.headOption.contains("persistable")
            val superName = (if (persistable) rest.tail else rest) match {
              case Nil => null
              case "extends" :: superEntity :: Nil => superEntity
              case _ => fail(s"cannot read '$line'")
            }
            if (entities.contains(name)) fail(s"entity $name is defined twice")
            new MetaObject(name, persistable, superName)
          case Nil => fail("entity without a name")
        }
        entities.put(current.getName, current)
      } else {
        if (current == null) fail(s"member outside an entity: '$line'")
        words match {
          case name :: memberType :: rest if DomainModel.MemberTypes.contains(memberType) =>
            val isReference = memberType == "Reference" || memberType == "ReferenceSet"
            val target = rest match {
              case Nil if !isReference => null
              case entity :: Nil if isReference => entity
              case _ => fail(s"cannot read '$line'")
            }
            current.ownMembers += new MemberDefinition(current.getName, name, memberType, target)
          case _ => fail(s"cannot read '$line'")
        }
      }
    }
  }

  // Resolves generalisations (members are inherited) and checks that every entity named exists.
  def link(): Unit = {
    entities.values.foreach { meta =>
      if (meta.superName != null) meta.parent = get(meta.superName)
      meta.ownMembers.filter(_.target != null).foreach(member => get(member.target))
    }
    entities.values.foreach { meta =>
      val chain = Iterator.iterate(meta)(_.parent).takeWhile(_ != null).take(entities.size + 1).toList
      if (chain.size > entities.size) throw new IllegalArgumentException(s"entity ${meta.getName} extends itself")
      meta.members = chain.reverse.flatMap(_.ownMembers)
      val names = meta.members.map(_.name)
      if (names.distinct.size != names.size)
        throw new IllegalArgumentException(s"entity ${meta.getName} declares a member twice: ${names.diff(names.distinct).mkString(", ")}")
    }
  }

  def find(name: String): Option[MetaObject] = entities.get(name)

  def get(name: String): MetaObject = entities.getOrElse(name, throw new IllegalArgumentException(s"Unknown entity $name"))

  def declaresMember(name: String): Boolean = entities.values.exists(_.ownMembers.exists(_.name == name))
}

object DomainModel {
  val MemberTypes: Set[String] = Set("String", "HashString", "Enum", "Boolean", "Integer", "Long", "AutoNumber",
    "Decimal", "DateTime", "Reference", "ReferenceSet")

  // the platform's own entities
  val SystemDomain: String =
    """entity System.UserRole persistable
      |  Name String
      |
      |entity System.User persistable
      |  Name String
      |  Blocked Boolean
      |  Active Boolean
      |  System.UserRoles ReferenceSet System.UserRole
      |  System.changedBy Reference System.User
      |  System.owner Reference System.User
      |
      |entity Administration.Account persistable extends System.User
      |  FullName String
      |  Email String
      |""".stripMargin
}
