// Stand-in for the platform runtime: the id of an object, which knows the object's entity
package com.dravivo.systemwideinterfaces.core

// Equal when the ids are; toString gives the id.
trait IDravivoIdentifier {
  def toLong: Long

  // null when no object has this id
  def getObjectType: String
}
