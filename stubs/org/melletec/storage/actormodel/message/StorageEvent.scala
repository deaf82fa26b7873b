// Stand-in for the case engine: the answers of the storage coordinator
package org.melletec.storage.actormodel.message

import org.melletec.storage.actormodel.ActorMetadata

trait StorageEvent {
  def metadata: ActorMetadata
}

class ActorDataRemoved(val metadata: ActorMetadata) extends StorageEvent {
  override def toString: String = s"ActorDataRemoved($metadata)"
}
