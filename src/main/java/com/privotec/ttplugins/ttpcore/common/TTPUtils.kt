/*
 * Small helpers: wall-clock time, a debug-build check through the context that TTPServiceManager
 * sets, and flattening a JSON object's top level into a map.
 */
package com.privotec.ttplugins.ttpcore.common

import android.content.Context
import android.content.pm.ApplicationInfo
import org.json.JSONArray
import org.json.JSONObject

object TTPUtils {

    /**
     * Set by TTPServiceManager; until then isDebugMode is false.
     */
    internal var appContext: Context? = null

    fun nowInMillis(): Long = System.currentTimeMillis()

    /**
     * A debuggable build has FLAG_DEBUGGABLE set, so the mask is non-zero and the result is true.
     */
    fun isDebugMode(): Boolean = ((appContext?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Top-level keys to a map; nested JSON objects and arrays become their text.
     */
    fun jsonKeyValueToMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) {
            val value = json.get(key)
            // For example, {"a":{"b":1}} maps a to the text {"b":1}, while numbers, strings and
            // booleans are kept as they are.
            map[key] = if (value is JSONObject || value is JSONArray) value.toString() else value
        }
        return map
    }
}
