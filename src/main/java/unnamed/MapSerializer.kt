/*
 * Writes a map as a JSON object string. Nested maps and lists become JSON objects and arrays, and
 * null values are kept as JSON null, so MapParser.parse reads the same map back.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

object MapSerializer {
    fun serialize(map: Map<String, Any?>): String = toJson(map).toString()

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { value.forEach { (key, item) -> put(key.toString(), toJson(item)) } }
        is Iterable<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        else -> value
    }
}
