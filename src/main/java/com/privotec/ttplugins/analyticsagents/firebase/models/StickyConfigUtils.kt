/*
 * Returns a copy of the config in which every sticky feature is replaced by the version stored in
 * local storage under stickyFeature_<key>. When nothing is stored yet, it stores the current
 * version and keeps it.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import org.json.JSONObject

/**
 * A feature whose metadata has Sticky: true keeps the first version the player got.
 */
object StickyConfigUtils {
    private const val STORAGE_KEY_PREFIX = "stickyFeature_"

    fun getAndHandleStickyData(config: JSONObject, localStorage: TTPLocalStorage): JSONObject {
        // A deep copy made through text, so replacing features never changes the caller's config.
        val extracted = JSONObject(config.toString())
        for (key in config.keys()) {
            val feature = config.optJSONObject(key) ?: continue
            val metadata = feature.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)
            if (metadata?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY) != true) continue
            val stored = localStorage.getString(STORAGE_KEY_PREFIX + key)
            // On first sight the feature is stored and kept as it is. For example, if difficulty
            // easy is stored, a later config with hard still yields easy.
            if (stored == null) {
                localStorage.setString(STORAGE_KEY_PREFIX + key, feature.toString())
            } else {
                extracted.put(key, JSONObject(stored))
            }
        }
        return extracted
    }
}
