/*
 * Drives FirebaseRemoteConfigFetcher twice on one activity and captures each listener callback in
 * fields. The FirebaseRemoteConfig.TEMPLATE_PROPERTY system property points the fetch at a
 * template file. The first file is missing, so the fetch fails; the second holds only string
 * values, which the fetcher must turn into typed JSON.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseRemoteConfigFetcherTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each field holds the latest value given to the matching callback, and the second fetch
     * overwrites the first's values.
     */
    private var preConfig: JSONObject? = null
    private var newConfig: JSONObject? = null
    private var error: Analytics.RemoteConfigError? = null
    private var success: Boolean? = null
    private var exception: Exception? = null

    private val listener = object : FirebaseRemoteConfigFetcherListener {
        override fun configPreFetch(preConfig: JSONObject) {
            this@FirebaseRemoteConfigFetcherTest.preConfig = preConfig
        }

        override fun onConfigFetchFinished(timeToFetch: Double, success: Boolean, exception: Exception?) {
            this@FirebaseRemoteConfigFetcherTest.success = success
            this@FirebaseRemoteConfigFetcherTest.exception = exception
        }

        override fun onConfigUpdate(newConfig: JSONObject, error: Analytics.RemoteConfigError?) {
            this@FirebaseRemoteConfigFetcherTest.newConfig = newConfig
            this@FirebaseRemoteConfigFetcherTest.error = error
        }
    }

    // One test: the Remote Config instance is shared, and a successful fetch is kept for ten minutes.
    @Test
    fun failedFetchHandsOnTheDefaultsThenTheTemplateComesTyped() {
        val serviceMap = TTPServiceManager(Robolectric.buildActivity(Activity::class.java).setup().get()).serviceMap
        val fetcher = FirebaseRemoteConfigFetcher(serviceMap, serviceMap.getService(TTPAppInfo::class.java), listener)

        // No such file exists, so this fetch fails.
        System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, File(folder.root, "missing.json").path)
        fetcher.startLoad()
        // configPreFetch gives the defaults before the fetch; in them, greeting is hello.
        assertEquals("hello", preConfig!!.get("greeting"))
        assertEquals(Analytics.RemoteConfigError.RC_FETCH_ACTIVATION, error)
        // Despite the failure, onConfigUpdate still delivers the defaults, flagged
        // RC_FETCH_ACTIVATION.
        assertEquals(10L, newConfig!!.get("maxLevel"))
        assertFalse(success!!)
        assertNotNull(exception)

        val template = folder.newFile("template.json")
        // Every template value is a string; the assertions below show how each one is typed.
        template.writeText(JSONObject(mapOf("greeting" to "remote", "feature" to "{\"a\":1}", "flag" to "TRUE",
            "count" to "42", "ratio" to "4.2", "list" to "[1]")).toString())
        System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, template.path)
        fetcher.startLoad()
        val config = newConfig!!
        // JSON object text becomes a JSONObject, TRUE becomes a Boolean, 42 a Long and 4.2 a
        // Double.
        assertEquals(1, config.getJSONObject("feature").get("a"))
        assertEquals(true, config.get("flag"))
        assertEquals(42L, config.get("count"))
        assertEquals(4.2, config.get("ratio"))
        // Array text stays a string.
        assertEquals("[1]", config.get("list"))
        assertEquals("remote", config.get("greeting"))
        // maxLevel is not in the template, so the default 10 remains.
        assertEquals(10L, config.get("maxLevel"))
        assertNull(error)
        assertTrue(success!!)
        assertNull(exception)
    }
}
