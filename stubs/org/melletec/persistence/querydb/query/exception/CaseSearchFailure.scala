// Stand-in for the case engine: the failure of a query on a case the user may not see
package org.melletec.persistence.querydb.query.exception

class CaseSearchFailure(message: String) extends RuntimeException(message)
