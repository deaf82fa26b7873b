// Stand-in for the case engine: the request to remove all stored data of one actor
package org.melletec.storage.deletion.command

import org.melletec.storage.actormodel.ActorMetadata

class RemoveActorData(val metadata: ActorMetadata) {
  override def toString: String = s"RemoveActorData($metadata)"
}
