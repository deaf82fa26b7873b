// Stand-in for the case engine: the database of the engine's Slick queries, with paging and sorting
package org.melletec.persistence.infrastructure.jdbc.query

import slick.basic.DatabaseConfig
import slick.jdbc.{JdbcBackend, JdbcProfile}

trait SlickQueryExtensions {
  val dbConfig: DatabaseConfig[JdbcProfile]

  lazy val db: JdbcBackend#Database = dbConfig.db
}

/**
 * A page of results: skip `offset`, then at most `limit`.
 */
case class Area(offset: Int, limit: Int) {
  def slice[R](records: Seq[R]): Seq[R] = records.slice(offset, offset + limit)
}

/**
 * Orders records by the field with this name (any case); "desc" reverses the order. Without a
 * field the records keep their own order.
 */
case class Sort(field: Option[String], direction: Option[String]) {
  def sort[R <: Product](records: Seq[R]): Seq[R] = {
    val index = field.flatMap(name => records.headOption.map(_.productElementNames.indexWhere(_.equalsIgnoreCase(name)))).getOrElse(-1)
    val sorted = if (index < 0) records else records.sortWith((a, b) => compare(a.productElement(index), b.productElement(index)) < 0)
    if (direction.exists(_.equalsIgnoreCase("desc"))) sorted.reverse else sorted
  }

  private def compare(a: Any, b: Any): Int = (a, b) match {
    case (x: Comparable[_], y) if y != null && x.getClass == y.getClass => x.asInstanceOf[Comparable[Any]].compareTo(y)
    case _ => String.valueOf(a).compareTo(String.valueOf(b))
  }
}
