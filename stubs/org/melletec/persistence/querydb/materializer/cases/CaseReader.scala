// Stand-in for the case engine: the shared registration of committed case changes
package org.melletec.persistence.querydb.materializer.cases

import org.melletec.persistence.infrastructure.lastmodified.LastModifiedRegistration

object CaseReader {
  val lastModifiedRegistration: LastModifiedRegistration = new LastModifiedRegistration
}
