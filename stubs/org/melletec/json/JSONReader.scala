// Stand-in for the case engine: reads JSON text into Values with the jackson-core streaming parser
package org.melletec.json

import com.fasterxml.jackson.core.{JsonParser, JsonToken}
import com.fasterxml.jackson.core.JsonParser.NumberType

object JSONReader {

  /**
   * Integral numbers become LongValue, fractional ones DoubleValue.
   */
  def parse[T <: Value[_]](json: String): T = {
    if (json == null) throw new IllegalArgumentException("Cannot parse null as JSON")
    val parser = Value.factory.createParser(json)
    try {
      if (parser.nextToken() == null) throw new IllegalArgumentException("Cannot parse empty text as JSON")
      val value = read(parser)
      if (parser.nextToken() != null) throw new IllegalArgumentException(s"Unexpected text after the JSON value: $json")
      value.asInstanceOf[T]
    } finally parser.close()
  }

  private def read(parser: JsonParser): Value[_] = parser.currentToken() match {
    case JsonToken.START_OBJECT =>
      val map = new ValueMap()
      while (parser.nextToken() == JsonToken.FIELD_NAME) {
        val name = parser.currentName()
        parser.nextToken()
        map.put(name, read(parser))
      }
      map
    case JsonToken.START_ARRAY =>
      val list = new ValueList()
      while (parser.nextToken() != JsonToken.END_ARRAY) list.add(read(parser))
      list
    case JsonToken.VALUE_STRING => new StringValue(parser.getText)
    case JsonToken.VALUE_NUMBER_INT if parser.getNumberType != NumberType.BIG_INTEGER => new LongValue(parser.getLongValue)
    case JsonToken.VALUE_NUMBER_INT | JsonToken.VALUE_NUMBER_FLOAT => new DoubleValue(parser.getDoubleValue)
    case JsonToken.VALUE_TRUE => new BooleanValue(true)
    case JsonToken.VALUE_FALSE => new BooleanValue(false)
    case JsonToken.VALUE_NULL => Value.NULL
    case other => throw new IllegalArgumentException(s"Unexpected JSON token $other")
  }
}
