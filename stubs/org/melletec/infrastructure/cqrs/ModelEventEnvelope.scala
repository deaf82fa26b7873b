// Stand-in for the case engine: one journal event as the sinks receive it
package org.melletec.infrastructure.cqrs

import java.time.Instant

import org.apache.pekko.persistence.query.Offset

class ModelEventEnvelope(val offset: Offset, val persistenceId: String, val sequenceNr: Long, val event: AnyRef, val timestamp: Instant) {
  override def toString: String = s"ModelEventEnvelope($offset, $persistenceId, $sequenceNr, ${event.getClass.getSimpleName})"
}
