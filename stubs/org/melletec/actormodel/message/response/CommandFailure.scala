// Stand-in for the case engine: the answer to a command that the engine refused
package org.melletec.actormodel.message.response

class CommandFailure(val command: Any, exception: Throwable) {
  def internalException(): Throwable = exception

  def getMessage: String = exception.getMessage

  override def toString: String = s"CommandFailure on $command: ${exception.getMessage}"
}
