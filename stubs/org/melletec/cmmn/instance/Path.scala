// Stand-in for the case engine: a path into the case file, such as "root/items[1]"
package org.melletec.cmmn.instance

import org.melletec.json.{Value, ValueList}

/**
 * One part of a path: a name with an optional list index (-1 when none), below its parent.
 */
class Path private (parent: Path, name: String, index: Int) {

  def getName: String = name

  def getIndex: Int = index

  /**
   * Null at the top.
   */
  def getParent: Path = parent

  def isArrayElement: Boolean = index >= 0

  /**
   * Walks a case-file map from the top part down; null when a part is absent.
   */
  def resolve(caseFile: Value[_]): Value[_] = {
    val start = if (parent == null) caseFile else parent.resolve(caseFile)
    if (start == null || !start.isMap()) return null
    val found = start.asMap().get(name)
    if (index < 0 || found == null) found
    else found match {
      case list: ValueList if index < list.size => list.get(index)
      case _ => null
    }
  }

  override def toString: String = {
    val own = if (index >= 0) s"$name[$index]" else name
    if (parent == null) own else s"$parent/$own"
  }

  override def equals(obj: Any): Boolean = obj match {
    case other: Path => other.toString == toString
    case _ => false
  }

  override def hashCode(): Int = toString.hashCode
}

object Path {
  private val indexed = """(.*)\[(\d+)\]""".r

  /**
   * Parses "root", "root/items[1]" or "items[0]"; every part between slashes is one name, with an
   * index when it ends in [n]. The text is not trimmed.
   */
  def untrimmed(text: String): Path = {
    if (text == null) throw new IllegalArgumentException("A path cannot be null")
    val parts = text.split("/").filter(_.nonEmpty)
    if (parts.isEmpty) new Path(null, text, -1)
    else parts.foldLeft(null: Path)((parent, part) => part match {
      case indexed(name, index) => new Path(parent, name, index.toInt)
      case name => new Path(parent, name, -1)
    })
  }
}
