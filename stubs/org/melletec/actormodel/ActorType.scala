// Stand-in for the case engine: the kinds of actors whose data is stored
package org.melletec.actormodel

sealed abstract class ActorType(val name: String) {
  override def toString: String = name
}

object ActorType {
  object Case extends ActorType("Case")
}
