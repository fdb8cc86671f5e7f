/*
 * Reads the JSON object string that MapSerializer writes back into a map, with nested objects as
 * maps, arrays as lists and JSON null as null. A null string gives a null map.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONObject

object MapParser {
    fun parse(json: String?): Map<String, Any?>? = json?.let { fromObject(JSONObject(it)) }

    private fun fromObject(obj: JSONObject): Map<String, Any?> =
        obj.keys().asSequence().associateWith { fromJson(obj.get(it)) }

    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> fromObject(value)
        is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
        else -> value
    }
}
