/*
 * Loads Firebase Remote Config and hands it to a listener as a plain JSONObject. startLoad applies
 * fetch settings first and only then runs loadConfig, while forceReload runs loadConfig directly
 * and reuses whatever settings are already in place. loadConfig requests bundled defaults, reports
 * a snapshot taken before the fetch, then fetches and activates. Every path ends in
 * onConfigUpdate, and a fetch attempt also ends in onConfigFetchFinished. Values are converted to
 * JSON objects, booleans, numbers or strings before they are delivered.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.privotec.ttplugins.ttpcore.TTPServiceManager.ServiceMap
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import org.json.JSONException
import org.json.JSONObject

class FirebaseRemoteConfigFetcher(private val serviceMap: ServiceMap, private val appInfo: TTPAppInfo, private val listener: FirebaseRemoteConfigFetcherListener) {

    companion object {
        private const val TAG = "FirebaseRemoteConfigFetcher"

        /**
         * 600 seconds, so outside debug mode a fetch within ten minutes of the last one is
         * answered from cached values.
         */
        private const val MINIMUM_FETCH_INTERVAL_IN_SECONDS: Long = 60 * 10
        private const val FETCH_TIMEOUT_IN_SECONDS: Long = 10

        /**
         * Uses the map's own TTPAppInfo, not the instance field, so it can be called without a
         * fetcher.
         */
        fun getDefaultConfig(serviceMap: ServiceMap): JSONObject {
            val utils = serviceMap.getService(TTPFileUtils::class.java)
            val appInfo = serviceMap.getService(TTPAppInfo::class.java)
            return utils.getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo)
        }
    }
    private val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    fun startLoad() {
        Log.d(TAG, "startLoad::")

        // If the settings fail, no fetch runs, and the listener still gets the current config
        // flagged with an activation error.
        setConfigSettings { isSuccessful ->
            if (isSuccessful) {
                loadConfig()
            } else {
                sendConfigToListener(Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
            }
        }
    }
         
    fun forceReload() {
        Log.d(TAG, "forceReload::")
        loadConfig()
    }

    private fun sendConfigToListener(error: Analytics.RemoteConfigError?) {
        val newConfig = getFirebaseConfigAsJson()
        listener.onConfigUpdate(newConfig, error)
    }

    private fun getFirebaseConfigAsJson(): JSONObject {
        val newConfig = JSONObject()
        // Walks every key from defaults or activated values; static keys map to null, and
        // JSONObject.put with null drops the key, so they are left out.
        for ((key, _) in firebaseRemoteConfig.all) {
            val value: FirebaseRemoteConfigValue? = getValueNotStatic(key)
            val obj = if (value != null) {
                asCorrectObject(value)
            } else {
                null
            }
            newConfig.put(key, obj)
        }
        return newConfig
    }

    private fun getValueNotStatic(key: String): FirebaseRemoteConfigValue? {
        val remoteValue = firebaseRemoteConfig[key]
        return if (remoteValue.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            null
        } else {
            remoteValue
        }
    }

    private fun loadConfig() {
        Log.d(TAG, "loadConfig::")

        // Defaults are requested before the snapshot that configPreFetch receives.
        setDefaultConfig()
        listener.configPreFetch(getFirebaseConfigAsJson())

        val startDownloadingTime = TTPUtils.nowInMillis()
        TTPBreadCrumbs.writeBreadCrumb("remoteConfigStartDownload:")

        Stopwatch.stopwatchInstance.start("RCFetch")
        Stopwatch.stopwatchInstance.start("RCTotal")

        firebaseRemoteConfig.fetch()
            .addOnCompleteListener {
                synchronized(this) {
                    if (it.isSuccessful) {
                        // Fetched values only show up in firebaseRemoteConfig.all after
                        // activation, so the config is sent from this listener.
                        firebaseRemoteConfig.activate()
                            .addOnCompleteListener { activateTask ->
                                Stopwatch.stopwatchInstance.stop("RCFetch")
                                Log.d(TAG, "loadConfig:: remote config activated.")
                                TTPBreadCrumbs.writeBreadCrumb(if (activateTask.isSuccessful) "remoteConfigDownloaded" else "remoteConfigActivationFailed")
                                val error = if (activateTask.isSuccessful)
                                    null
                                else
                                    Analytics.RemoteConfigError.RC_FETCH_ACTIVATION
                                sendConfigToListener(error)

                                // Milliseconds to seconds, e.g. 2500 ms gives 2.5, counted from
                                // before the fetch, so activation time is included.
                                val timeToFetch = (TTPUtils.nowInMillis() - startDownloadingTime).toDouble() / 1000
                                listener.onConfigFetchFinished(timeToFetch, activateTask.isSuccessful, null)
                            }
                    } else {
                        TTPBreadCrumbs.writeBreadCrumb("remoteConfigFetchFailed")
                        // The listener still receives whatever config is active, along with the
                        // error, and the task's exception is passed on.
                        sendConfigToListener(Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
                        val timeToFetch = (TTPUtils.nowInMillis() - startDownloadingTime).toDouble() / 1000
                        listener.onConfigFetchFinished(timeToFetch, false, it.exception)
                    }
                }
            }
    }

    private fun setDefaultConfig() {
        val defaultConfig: JSONObject = getDefaultConfig(serviceMap)
        // If conversion throws, the map stays empty and Firebase gets no defaults, but the load
        // goes on.
        var map: Map<String, Any?> = LinkedHashMap()
        try {
            map = TTPUtils.jsonKeyValueToMap(defaultConfig)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        firebaseRemoteConfig.setDefaultsAsync(map)
    }

    private fun setConfigSettings(callback: (isSuccessful: Boolean) -> Unit) {
        val isDebugMode = TTPUtils.isDebugMode()
        // In debug mode the interval is zero, so every fetch goes to the server.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(if (isDebugMode) 0L else MINIMUM_FETCH_INTERVAL_IN_SECONDS)
            .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener {
            callback(it.isSuccessful)
        }
    }

    /**
     * Returns the first type that fits, in this order: JSON object, then boolean for literal true
     * or false in any case, then Long, then Double, then the raw string. For example, "1" becomes
     * Long 1, "3.5" becomes 3.5, and "[1,2]" stays a string.
     */
    private fun asCorrectObject(value: FirebaseRemoteConfigValue): Any {
        val valueString = value.asString()
        try {
            return JSONObject(valueString)
        } catch (ignored: Throwable) {
        }
        if (valueString.equals("true", ignoreCase = true) || valueString.equals("false", ignoreCase = true)) {
            try {
                return value.asBoolean()
            } catch (ignored: Throwable) {
            }
        }
        try {
            return value.asLong()
        } catch (ignored: Throwable) {
        }
        try {
            return value.asDouble()
        } catch (ignored: Throwable) {
        }
        return value.asString()
    }
}
