// Stand-in for the case engine: the query database writer that sinks are given
package org.melletec.persistence.querydb.materializer.slick

import org.melletec.persistence.querydb.materializer.QueryDBStorage
import org.melletec.persistence.querydb.schema.QueryDB

class QueryDBWriter(val queryDB: QueryDB) extends QueryDBStorage

/**
 * A storage that writes through another writer.
 */
trait SlickQueryDBTransaction extends QueryDBStorage {
  def writer: QueryDBWriter
}
