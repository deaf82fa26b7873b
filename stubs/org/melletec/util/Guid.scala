// Stand-in for the case engine: a new random id
package org.melletec.util

import java.util.UUID

class Guid {
  private val id = UUID.randomUUID().toString

  override def toString: String = id
}
