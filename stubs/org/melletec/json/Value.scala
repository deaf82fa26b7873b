// Stand-in for the case engine: JSON values (maps, lists and primitives) printed with jackson-core
package org.melletec.json

import java.io.StringWriter
import java.time.Instant

import com.fasterxml.jackson.core.{JsonFactory, JsonGenerator}

import scala.jdk.CollectionConverters._

abstract class Value[T] {
  def getValue: T

  def isPrimitive: Boolean = false

  def isMap(): Boolean = false

  def isList: Boolean = false

  def asMap(): ValueMap = throw new IllegalStateException(s"Value is not a map: $this")

  def asList(): java.util.List[Value[_]] = throw new IllegalStateException(s"Value is not a list: $this")

  def print(g: JsonGenerator): Unit

  /**
   * Deep copy; primitives are immutable and give themselves.
   */
  def cloneValue(): Value[_] = this

  /**
   * Compact JSON text.
   */
  override def toString: String = {
    val writer = new StringWriter()
    val g = Value.factory.createGenerator(writer)
    print(g)
    g.close()
    writer.toString
  }

  override def equals(obj: Any): Boolean = obj match {
    case other: Value[_] => other.getClass == getClass && other.getValue == getValue
    case _ => false
  }

  override def hashCode(): Int = java.util.Objects.hashCode(getValue)
}

object Value {
  private[json] val factory = new JsonFactory()

  val NULL: Value[_] = new NullValue

  /**
   * Wraps a plain value: null, text, numbers, booleans, instants, and maps and collections of
   * these; a Value is given back as is.
   */
  def convert(any: Any): Value[_] = any match {
    case null => NULL
    case v: Value[_] => v
    case s: String => new StringValue(s)
    case i: Int => new IntegerValue(i)
    case l: Long => new LongValue(l)
    case s: Short => new LongValue(s.toLong)
    case b: Byte => new LongValue(b.toLong)
    case f: Float => new DoubleValue(f.toDouble)
    case d: Double => new DoubleValue(d)
    case d: java.math.BigDecimal => new DoubleValue(d.doubleValue())
    case b: Boolean => new BooleanValue(b)
    case i: Instant => new InstantValue(i)
    case m: java.util.Map[_, _] =>
      val map = new ValueMap()
      m.forEach((k, v) => map.put(String.valueOf(k), convert(v)))
      map
    case m: scala.collection.Map[_, _] => convert(m.asJava)
    case c: java.lang.Iterable[_] =>
      val list = new ValueList()
      c.forEach(v => list.add(convert(v)))
      list
    case c: Iterable[_] => convert(c.asJava)
    case other => throw new IllegalArgumentException(s"Cannot convert a ${other.getClass.getName} into a JSON value")
  }
}

class ValueMap extends Value[java.util.LinkedHashMap[String, Value[_]]] {
  private val map = new java.util.LinkedHashMap[String, Value[_]]()

  override def getValue: java.util.LinkedHashMap[String, Value[_]] = map

  override def isMap(): Boolean = true

  override def asMap(): ValueMap = this

  def put(key: String, value: Value[_]): ValueMap = {
    map.put(key, value)
    this
  }

  def plainPut(key: String, any: Any): ValueMap = put(key, Value.convert(any))

  /**
   * Null when the key is absent.
   */
  def get(key: String): Value[_] = map.get(key)

  def has(key: String): Boolean = map.containsKey(key)

  def read(key: String): Value[_] = get(key)

  /**
   * The map under key; a new empty map is put there when the key is absent.
   */
  def readMap(key: String): ValueMap = {
    if (!has(key)) put(key, new ValueMap())
    get(key).asMap()
  }

  /**
   * The list under key; a new empty list is put there when the key is absent.
   */
  def withArray(key: String): ValueList = {
    if (!has(key)) put(key, new ValueList())
    get(key) match {
      case list: ValueList => list
      case other => throw new IllegalStateException(s"Field $key is not a list: $other")
    }
  }

  def fieldNames(): java.util.Iterator[String] = map.keySet().iterator()

  def remove(key: String): Value[_] = map.remove(key)

  override def cloneValue(): Value[_] = {
    val copy = new ValueMap()
    map.forEach((k, v) => copy.put(k, if (v == null) null else v.cloneValue()))
    copy
  }

  override def print(g: JsonGenerator): Unit = {
    g.writeStartObject()
    map.forEach((k, v) => {
      g.writeFieldName(k)
      if (v == null) g.writeNull() else v.print(g)
    })
    g.writeEndObject()
  }
}

class ValueList extends Value[java.util.List[Value[_]]] with java.lang.Iterable[Value[_]] {
  private val list = new java.util.ArrayList[Value[_]]()

  override def iterator(): java.util.Iterator[Value[_]] = list.iterator()

  override def getValue: java.util.List[Value[_]] = list

  override def isList: Boolean = true

  override def asList(): java.util.List[Value[_]] = list

  def add(value: Value[_]): ValueList = {
    list.add(if (value == null) Value.NULL else value)
    this
  }

  def size: Int = list.size()

  def get(index: Int): Value[_] = list.get(index)

  override def cloneValue(): Value[_] = {
    val copy = new ValueList()
    list.forEach(v => copy.add(v.cloneValue()))
    copy
  }

  override def print(g: JsonGenerator): Unit = {
    g.writeStartArray()
    list.forEach(v => v.print(g))
    g.writeEndArray()
  }
}

abstract class PrimitiveValue[T] extends Value[T] {
  override def isPrimitive: Boolean = true
}

class StringValue(value: String) extends PrimitiveValue[String] {
  override def getValue: String = value

  /**
   * The text itself; maps and lists print as JSON.
   */
  override def toString: String = value

  override def print(g: JsonGenerator): Unit = g.writeString(value)
}

class LongValue(value: Long) extends PrimitiveValue[Long] {
  override def getValue: Long = value

  override def print(g: JsonGenerator): Unit = g.writeNumber(value)
}

/**
 * An integer taken from a platform value; JSON text reads integers back as LongValue.
 */
class IntegerValue(value: Int) extends PrimitiveValue[Integer] {
  override def getValue: Integer = value

  override def print(g: JsonGenerator): Unit = g.writeNumber(value)
}

class DoubleValue(value: Double) extends PrimitiveValue[Double] {
  override def getValue: Double = value

  override def print(g: JsonGenerator): Unit = g.writeNumber(value)
}

class BooleanValue(value: Boolean) extends PrimitiveValue[Boolean] {
  override def getValue: Boolean = value

  override def print(g: JsonGenerator): Unit = g.writeBoolean(value)
}

/**
 * Printed as ISO-8601 text, so it reads back as a StringValue.
 */
class InstantValue(value: Instant) extends PrimitiveValue[Instant] {
  override def getValue: Instant = value

  override def print(g: JsonGenerator): Unit = g.writeString(value.toString)
}

class NullValue extends PrimitiveValue[AnyRef] {
  override def getValue: AnyRef = null

  override def print(g: JsonGenerator): Unit = g.writeNull()
}
