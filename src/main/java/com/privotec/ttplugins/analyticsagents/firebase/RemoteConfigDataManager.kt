/*
 * Holds a remote config parsed into clik, game and misc feature configs plus a list of file-backed
 * feature configs, and serves merged or per-key views of them. manageNewConfig runs sticky
 * handling and then loadAndParseConfig, which parses clik, game and misc at once and builds the
 * file configs in a coroutine on an IO scope. If those files fail for a fresh config,
 * cancelAndReset clears the state, replaces the job and scope, and reloads the last good dump or
 * the default config. That reload is flagged as a fallback, so a second failure clears everything
 * and reports the error. The fields are volatile because the IO coroutine writes them and the
 * getters read them.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.Log

import com.privotec.ttplugins.analyticsagents.firebase.models.FeatureConfig
import com.privotec.ttplugins.analyticsagents.firebase.models.FilesConfigDownloader
import com.privotec.ttplugins.analyticsagents.firebase.models.RemoteConfigFactory
import com.privotec.ttplugins.analyticsagents.firebase.models.StickyConfigUtils
import com.privotec.ttplugins.ttpcore.TTPServiceManager.ServiceMap
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RemoteConfigDataManager(
    internal val appInfo: TTPAppInfo,
    internal val localStorage: TTPLocalStorage,
    val httpConnectorFactory: TTPHttpConnectorFactory
) {

    /**
     * Each feature config is null until a parse sets it, and cancelAndClean sets it back to null.
     */
    @Volatile private var clikConfig: FeatureConfig? = null
    @Volatile internal var filesConfigList: List<FeatureConfig>? = null
    @Volatile private var gameConfig: FeatureConfig? = null
    @Volatile private var miscConfig: FeatureConfig? = null

    /**
     * This is the parent job of every download coroutine, so cancelling it stops all pending file
     * work at once.
     */
    @Volatile private var fileDownloaderJob: CompletableJob = Job()
    @Volatile internal var downloadsCoroutineScope: CoroutineScope = CoroutineScope(fileDownloaderJob + Dispatchers.IO)

    fun manageNewConfig(serviceMap: ServiceMap, newConfig: JSONObject, newConfigReady: (Analytics.RemoteConfigError?) -> Unit) {
        Log.d(TAG, "manageNewConfig:: newConfig: $newConfig")
        // The coroutine in loadAndParseConfig stops this timer after the file result, so the
        // measured time covers sticky handling, parsing and downloading.
        Stopwatch.stopwatchInstance.start("RCParseDownload")
        // Sticky handling runs before parsing, and this extracted config, not the raw one, is what
        // gets parsed and, once it loads without error, stored as the last good dump.
        val extractedNewConfig = StickyConfigUtils.getAndHandleStickyData(newConfig, localStorage)
        // Passing false marks this as a fresh config, so a file failure leads to one fallback
        // reload rather than a bare error.
        loadAndParseConfig(serviceMap, extractedNewConfig, false) { error ->
            if (error == null) dumpLoadedFromConfig(extractedNewConfig)
            newConfigReady(error)
        }
    }

    private fun loadAndParseConfig(serviceMap: ServiceMap, config: JSONObject, isLoadDefaultOrDumped: Boolean, newConfigReady: (Analytics.RemoteConfigError?) -> Unit) {
        Log.d(TAG, "loadAndParseConfig::")
        clikConfig = RemoteConfigFactory.createClikConfig(config)
        gameConfig = RemoteConfigFactory.createGameConfig(config)
        // Misc is built from the clik and game configs just assigned, so it must be created after
        // them.
        miscConfig = RemoteConfigFactory.createMiscConfig(config, clikConfig, gameConfig)
        Log.d(TAG, "loadAndParseConfig:: clik, game and misc config parsed.")

        // The download coroutine captures this flag and sets it in onFailure, which decides which
        // of the three endings below runs.
        var errorDownloadParseFiles = false
        downloadsCoroutineScope.launch {
            val result = RemoteConfigFactory.createFileConfigs(config, appInfo.activity, localStorage, httpConnectorFactory, downloadsCoroutineScope)
            // On failure filesConfigList keeps its earlier value; only the cancelAndClean call in
            // either failure branch nulls it.
            result.onSuccess { configs ->
                filesConfigList = configs
                Log.d(TAG, "loadAndParseConfig:: files downloaded successfully")
            }.onFailure { error ->
                errorDownloadParseFiles = true
                Log.e(TAG, "loadAndParseConfig:: files failed to download because of $error")
            }
            Stopwatch.stopwatchInstance.stop("RCParseDownload")
            Log.d(TAG, "loadAndParseConfig:: files downloaded.")
            // If cancelAndClean has cancelled this scope's job in the meantime, this throws
            // CancellationException, so an outdated download never reaches the callbacks below.
            ensureActive()
            if (!errorDownloadParseFiles) {
                // Only the success path switches to Main; both failure paths call newConfigReady
                // on the IO dispatcher thread.
                withContext(Dispatchers.Main) {
                    Log.d(TAG, "loadAndParseConfig:: final config ready: ${getAll()}")
                    logFeatures()
                    newConfigReady(null)
                }
            } else if (isLoadDefaultOrDumped) {
                // A fallback config failed too: clear everything and report the error.
                cancelAndClean()
                Log.d(TAG, "loadAndParseConfig:: final config ready: ${getAll()}")
                logFeatures()
                newConfigReady(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP)
            } else {
                // The wrapper reports RC_PARSE_DOWNLOAD_UNZIP to the caller whether or not the
                // fallback then loads, because the fallback's callback carries no error.
                cancelAndReset(serviceMap) {
                    newConfigReady(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP)
                }
            }
        }
    }

    /**
     * Besides nulling every config, this deletes the downloaded file cache through
     * FilesConfigDownloader.
     */
    internal fun cancelAndClean() {
        Log.e(TAG, "cancelAndClean::")
        fileDownloaderJob.cancel()
        // A cancelled Job also cancels any child launched on it, so a new job and scope are needed
        // before the next load can run.
        fileDownloaderJob = Job()
        downloadsCoroutineScope = CoroutineScope(fileDownloaderJob + Dispatchers.IO)
        FilesConfigDownloader.cleanCache(appInfo.activity)
        clikConfig = null
        gameConfig = null
        filesConfigList = null
        miscConfig = null
    }

    fun cancelAndReset(serviceMap: ServiceMap, newConfigReady: () -> Unit) {
        Log.e(TAG, "cancelAndReset::")
        cancelAndClean()
        loadDefaultOrDumped(serviceMap, newConfigReady)
    }

    /**
     * Called only after manageNewConfig gets an error-free load, so the stored string is always
     * sticky-extracted JSON that parsed and downloaded.
     */
    private fun dumpLoadedFromConfig(config: JSONObject) {
        Log.d(TAG, "dumpLoadedFromConfig:: saving config as last good config.")
        localStorage.setString(CONFIG_KEY_LAST_GOOD_LOADED_DUMP, config.toString())
    }

    private fun loadDefaultOrDumped(serviceMap: ServiceMap, newConfigReady: () -> Unit) {
        Log.d(TAG, "loadDefaultOrDumped::")
        // A null result means no config has loaded successfully yet, so the default config is used
        // instead.
        val lastGoodLoadedFromConfig = localStorage.getString(CONFIG_KEY_LAST_GOOD_LOADED_DUMP)
        // runCatching catches a dump that is not valid JSON and any exception from
        // getDefaultConfig, and in those cases no load is started.
        runCatching {
            if (lastGoodLoadedFromConfig != null) {
                Log.d(TAG, "loadDefaultOrDumped:: will try to load last good config: $lastGoodLoadedFromConfig")
                // Passing true means a failure here ends in cancelAndClean and an error, not
                // another reset.
                loadAndParseConfig(serviceMap, JSONObject(lastGoodLoadedFromConfig), true) { newConfigReady.invoke() }
            } else {
                Log.d(TAG, "loadDefaultOrDumped:: will try to load default config.")
                loadAndParseConfig(serviceMap, FirebaseRemoteConfigFetcher.getDefaultConfig(serviceMap), true) { newConfigReady.invoke() }
            }
        }
    }

    /**
     * Later puts overwrite earlier ones, so if clik and misc both hold key "x", misc's value is
     * kept. Each file config is nested as an object under its featureName.
     */
    fun getAll(): JSONObject {
        return JSONObject().apply {
            clikConfig?.getJSON()?.let { clik ->
                clik.keys().forEach { put(it, clik[it]) }
            }
            gameConfig?.getJSON()?.let { game ->
                game.keys().forEach { put(it, game[it]) }
            }
            filesConfigList?.let { files ->
                files.forEach { file ->
                    put(file.featureName, JSONObject().apply {
                        file.getJSON()?.let { json ->
                            json.keys().forEach { put(it, json[it]) }
                        }
                    })
                }
            }
            miscConfig?.getJSON()?.let { misc ->
                misc.keys().forEach { put(it, misc[it]) }
            }
        }
    }

    fun getClikConfig(): JSONObject? = clikConfig?.getJSON()

    fun getMetadataParamsForEvent(): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // The value has the form "setting;setting_id". "NA" appears only when metadata is null,
        // since optString returns an empty string for a missing key, so metadata {"setting":"A"}
        // gives "A;".
        clikConfig?.let { clik -> out[clik.featureName] = "${clik.metadata?.optString("setting") ?: "NA"};${clik.metadata?.optString("setting_id") ?: "NA"}" }
        gameConfig?.let { game -> out[game.featureName] = "${game.metadata?.optString("setting") ?: "NA"};${game.metadata?.optString("setting_id") ?: "NA"}" }
        filesConfigList?.let { files -> files.forEach { file -> out[file.featureName] = "${file.metadata?.optString("setting") ?: "NA"};${file.metadata?.optString("setting_id") ?: "NA" }" } }
        return out
    }

    /**
     * Lookup order is clik, game, misc, then files, and the first non-null result wins. For a file
     * config the key is its featureName and the result is its whole JSON.
     */
    fun getValue(key: String): Any? = clikConfig?.get(key) ?: gameConfig?.get(key) ?: miscConfig?.get(key) ?: filesConfigList?.find { it.featureName == key }?.getJSON()

    /**
     * The lists are concatenated, so a key present in more than one config appears more than once.
     */
    fun getKeys(): List<String> = (clikConfig?.keys?: mutableListOf()) + (gameConfig?.keys?: mutableListOf()) + (miscConfig?.keys?: mutableListOf()) + (filesConfigList?.map { it.featureName }?: mutableListOf())

    fun getValueAsString(key: String?): String? = key?.let { getValue(it)?.toString() }

    fun getJsonForKeys(keys: Set<String>) = JSONObject().apply {
        // JSONObject.put with a null value removes the key, so keys with no value are left out.
        // runCatching skips any key whose put throws.
        keys.forEach { key -> runCatching { put(key, getValue(key)) } }
    }

    /**
     * Misc is not included here, only clik, game and the file configs.
     */
    fun getStickyInfo(): Map<String, String> {
        val out = mutableMapOf<String, String>()
        clikConfig?.let { out[it.featureName] = it.isSticky.toString() }
        gameConfig?.let { out[it.featureName] = it.isSticky.toString() }
        filesConfigList?.let { files -> files.forEach { out[it.featureName] = it.isSticky.toString() } }
        return out
    }

    fun getFileConfigsMD5Map(): Map<String, String> {
        val out = mutableMapOf<String, String>()
        // File configs without MD5 metadata are skipped, so the map can have fewer entries than
        // filesConfigList.
        filesConfigList?.let { files -> files.forEach { file -> file.getMD5Metadata()?.let { out[file.featureName] = it } } }
        return out
    }

    /**
     * Merges the same way as getAll, with misc winning on shared keys, but leaves out the file
     * configs.
     */
    fun getAllNoFiles(): JSONObject {
        return JSONObject().apply {
            clikConfig?.getJSON()?.let { clik ->
                clik.keys().forEach { put(it, clik[it]) }
            }
            gameConfig?.getJSON()?.let { game ->
                game.keys().forEach { put(it, game[it]) }
            }
            miscConfig?.getJSON()?.let { misc ->
                misc.keys().forEach { put(it, misc[it]) }
            }
        }
    }

    fun getMiscConfig(): JSONObject? = miscConfig?.getJSON()

    /**
     * Called on success and on the fallback-failure path, so it may log nulls after
     * cancelAndClean.
     */
    internal fun logFeatures() {
        Log.d(TAG, "**********CONFIG_FEATURES**********")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final CLIK params: ${clikConfig?.getJSON()}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final CLIK meta: ${clikConfig?.metadata}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final GAME params: ${gameConfig?.getJSON()}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final GAME meta: ${gameConfig?.metadata}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final MISC params: ${miscConfig?.getJSON()}")
        Log.d(TAG, "firebaseRemoteConfigUpdated: final MISC meta: ${miscConfig?.metadata}")
        filesConfigList?.let { files ->
            files.forEach { file ->
                Log.d(TAG, "firebaseRemoteConfigUpdated: final ${file.featureName} params: ${file.getJSON()}")
                Log.d(TAG, "firebaseRemoteConfigUpdated: final ${file.featureName} meta: ${file.metadata}")
            }
        }
        Log.d(TAG, "**********CONFIG_FEATURES**********")
    }

    companion object {
        val TAG = "RemoteConfigDataManager"
        val CONFIG_KEY_CLIK = "clikConfig"
        val CONFIG_KEY_GAME = "gameConfig"
        val CONFIG_KEY_FILES = "fileConfig_"
        val CONFIG_KEY_STICKY = "Sticky"
        /**
         * localStorage key holding the last config that loaded without error, used by
         * loadDefaultOrDumped before the default config.
         */
        val CONFIG_KEY_LAST_GOOD_LOADED_DUMP = "lastGoodConfigWasLoadedFromThisFirebaseConfig"
    }
}
