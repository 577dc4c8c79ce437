/*
 * Wraps one feature's remote config JSON. The "metadata" object is kept separately, and everything
 * else is merged into one parameter object that the accessors read. setConfig runs only from init,
 * so the data stays fixed after construction.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.util.Log
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import org.json.JSONObject

open class FeatureConfig (newConfig: JSONObject, val featureName: String) {
    private var data: JSONObject? = null
    var metadata: JSONObject? = null
        private set

    init {
        setConfig(newConfig)
    }

    companion object {
        val TAG: String = "FeatureConfig"
        const val PARAMETERS_KEY: String = "parameters"
        val CONFIG_KEY_META_DATA: String = "metadata"

    }

    private fun setConfig(newConfig: JSONObject) {
        Log.d(TAG, "setConfig: featureName: " + this.featureName)
        this.metadata = newConfig.optJSONObject(CONFIG_KEY_META_DATA)
        this.data = newConfig.optJSONObject(PARAMETERS_KEY) ?: JSONObject()
        // Top-level keys are put after the contents of "parameters", so they win on a clash:
        // {"parameters":{"a":1},"a":2} gives a = 2.
        for (key in newConfig.keys()) {
            if ((key != CONFIG_KEY_META_DATA) && (key != PARAMETERS_KEY)) {
                try {
                    this.data?.put(key, newConfig.opt(key))
                } catch (ignored: Throwable) {
                }
            }
        }
    }


    fun getJSON(): JSONObject? {
        return this.data
    }

    val keys: List<String> get() {
        val json = this.data ?: return ArrayList()
        return json.keys().asSequence().toList()
    }

    operator fun get(key: String): Any? {
        return this.data?.opt(key)
    }

    fun contains(key: String?): Boolean {
        return this.data?.has(key) == true
    }

    /**
     * False when there is no metadata object or it lacks the sticky key; true only when that key's
     * value reads as true.
     */
    val isSticky: Boolean get() {
        return if(metadata?.has(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true){
            metadata?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true
        } else {
            false
        }
    }

    fun getMD5Metadata(): String? {
        return metadata?.optString("md5checksum")
    }
}
