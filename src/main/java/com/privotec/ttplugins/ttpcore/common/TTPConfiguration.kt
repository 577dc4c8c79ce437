/*
 * Reads a named JSON configuration from the app's assets under ttpGameConfig through the shared
 * TTPFileUtils, so a missing file comes back as an empty object.
 */
package com.privotec.ttplugins.ttpcore.common

import org.json.JSONObject

class TTPConfiguration(private val fileUtils: TTPFileUtils, private val appInfo: TTPAppInfo) {

    /**
     * The game's ttpGameConfig/<name>.json, such as "global" or "additionalConfig".
     */
    fun getConfiguration(name: String): JSONObject = fileUtils.getConfiguration("ttpGameConfig/$name.json", appInfo)
}
