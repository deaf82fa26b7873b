// Stand-in for the case engine: the marker of the event that closes a command's events
package org.melletec.actormodel.message.event

/**
 * The last event a command appends to the journal; sinks commit their batch when they see it.
 */
trait CommitEvent {
  def getActorId: String
}
