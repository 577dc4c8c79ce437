/*
 * Reads an asset file as text and parses it. Only a read failure gives an empty object; malformed
 * JSON still throws from the JSONObject constructor.
 */
package com.privotec.ttplugins.ttpcore.common

import java.io.IOException
import org.json.JSONObject

class TTPFileUtils {

    /**
     * The JSON file at path in the app's assets; an empty object when the file is missing.
     */
    fun getConfiguration(path: String, appInfo: TTPAppInfo): JSONObject {
        val text = try {
            appInfo.activity.assets.open(path).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            return JSONObject()
        }
        return JSONObject(text)
    }
}
