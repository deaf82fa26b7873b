// Stand-in for the case engine: names the stored data of one actor (e.g. a case)
package org.melletec.storage.actormodel

import org.melletec.actormodel.ActorType
import org.melletec.storage.StorageUser

class ActorMetadata(val user: StorageUser, val actorType: ActorType, val actorId: String) {
  override def toString: String = s"$actorType[$actorId]"
}
