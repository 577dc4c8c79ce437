/*
 * Splits a remote config JSON into FeatureConfig objects. clikConfig and gameConfig are taken only
 * when they are JSON objects. createMiscConfig gathers the remaining top-level keys except the
 * file config ones. createFileConfigs downloads each file config's zip concurrently in the given
 * scope.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.app.Activity
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager.Companion.CONFIG_KEY_CLIK
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager.Companion.CONFIG_KEY_FILES
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager.Companion.CONFIG_KEY_GAME
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

/**
 * Turns a remote config into feature configs: clikConfig, gameConfig, one per fileConfig_<name>
 * key and misc for every other top-level key.
 */
object RemoteConfigFactory {
    private const val MISC_FEATURE_NAME = "miscConfig"
    private const val FILE_URL_KEY = "url"

    /**
     * Null when the key is absent or its value is not a JSON object.
     */
    fun createClikConfig(config: JSONObject): FeatureConfig? =
        config.optJSONObject(CONFIG_KEY_CLIK)?.let { FeatureConfig(it, CONFIG_KEY_CLIK) }

    fun createGameConfig(config: JSONObject): FeatureConfig? =
        config.optJSONObject(CONFIG_KEY_GAME)?.let { FeatureConfig(it, CONFIG_KEY_GAME) }

    fun createMiscConfig(config: JSONObject, clikConfig: FeatureConfig?, gameConfig: FeatureConfig?): FeatureConfig {
        val misc = JSONObject()
        for (key in config.keys()) {
            // A clik or game key that did not parse as an object stays in misc. For example,
            // "gameConfig": "x" gives a null gameConfig, so the string "x" lands in misc.
            val parsed = (key == CONFIG_KEY_CLIK && clikConfig != null) || (key == CONFIG_KEY_GAME && gameConfig != null)
            if (!parsed && !key.startsWith(CONFIG_KEY_FILES)) {
                misc.put(key, config.get(key))
            }
        }
        return FeatureConfig(misc, MISC_FEATURE_NAME)
    }

    /**
     * Each fileConfig_<name> entry's metadata names the zip's url; the file's JSON becomes the
     * parameters of a feature config named <name>. Any failure fails the whole result.
     */
    suspend fun createFileConfigs(
        config: JSONObject,
        activity: Activity,
        localStorage: TTPLocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory,
        scope: CoroutineScope
    ): Result<List<FeatureConfig>> {
        // Every async is started here, before any is awaited, so the downloads run side by side as
        // far as the scope allows.
        val downloads = config.keys().asSequence().filter { it.startsWith(CONFIG_KEY_FILES) }.toList().map { key ->
            // Failures are kept in the Result so that they don't cancel the scope's other work.
            scope.async {
                runCatching {
                    val metadata = config.getJSONObject(key).getJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)
                    // For example, fileConfig_levels gives the feature name levels.
                    val name = key.removePrefix(CONFIG_KEY_FILES)
                    val json = FilesConfigDownloader.download(activity, name, metadata.getString(FILE_URL_KEY), httpConnectorFactory)
                    // The downloaded JSON becomes the parameters, set beside the original
                    // metadata.
                    FeatureConfig(JSONObject().put(FeatureConfig.CONFIG_KEY_META_DATA, metadata).put(FeatureConfig.PARAMETERS_KEY, json), name)
                }
            }
        }
        // awaitAll waits for every download. getOrThrow then rethrows the first failure in key
        // order, and runCatching turns it into a failed Result.
        return runCatching { downloads.awaitAll().map { it.getOrThrow() } }
    }
}
