/*
 * Runs RemoteConfigDataManager.manageNewConfig against a local HTTP server that serves one zip
 * with levels.json inside. Each config has a clik feature, a sticky game feature, a misc key and a
 * file config. The file config's url points at either the real zip or a missing one. That lets the
 * tests check parsing, sticky features, the metadata maps and the fallback when a file download
 * fails.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.app.Activity
import android.os.Looper
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteConfigDataManagerTest {
    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var serviceMap: TTPServiceManager.ServiceMap
    private lateinit var manager: RemoteConfigDataManager

    @Before
    fun setUp() {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("levels.json"))
            it.write("""{"levels": [1, 2]}""".toByteArray())
        }
        // Only /levels.zip is served; any other path, such as missing.zip, gets the server's 404.
        server.createContext("/levels.zip") { exchange ->
            exchange.sendResponseHeaders(200, zip.size().toLong())
            exchange.responseBody.use { it.write(zip.toByteArray()) }
        }
        server.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        serviceMap = TTPServiceManager(activity).serviceMap
        manager = RemoteConfigDataManager(serviceMap.getService(TTPAppInfo::class.java), TTPLocalStorage(activity), TTPHttpConnectorFactory())
    }

    @After
    fun tearDown() = server.stop(0)

    private fun config(difficulty: String, zipName: String) = JSONObject("""{
        "clikConfig": {"metadata": {"setting": "A", "setting_id": "7"}, "parameters": {"cap": 3}},
        "gameConfig": {"metadata": {"Sticky": true}, "parameters": {"difficulty": "$difficulty"}},
        "greeting": "hi",
        "fileConfig_levels": {"metadata": {"url": "http://127.0.0.1:${server.address.port}/$zipName", "md5checksum": "abc"}}
    }""")

    /**
     * Returns the error given to the completion, or null on success.
     */
    private fun manage(config: JSONObject): Any? {
        var error: Any? = null
        val done = CountDownLatch(1)
        manager.manageNewConfig(serviceMap, config) {
            error = it
            done.countDown()
        }
        val end = System.currentTimeMillis() + 10_000
        // Idles the main looper between waits so that work posted there can run; the test fails
        // after 10 s.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(System.currentTimeMillis() < end)
        }
        return error
    }

    @Test
    fun parsesEveryFeatureAndKeepsTheStickyOne() {
        assertNull(manage(config("easy", "levels.zip")))
        // The parameters of every feature share one key space; here cap comes from clikConfig.
        assertEquals(3, manager.getValue("cap"))
        assertEquals("hi", manager.getValueAsString("greeting"))
        assertEquals("[1,2]", manager.getAll().getJSONObject("levels").get("levels").toString())
        // getAllNoFiles leaves out the file config features.
        assertFalse(manager.getAllNoFiles().has("levels"))
        // The keys from the clik, game, misc and file features, all together.
        assertEquals(listOf("cap", "difficulty", "greeting", "levels"), manager.getKeys())
        // The metadata setting and setting_id are joined with a semicolon, so A and 7 give A;7.
        assertEquals("A;7", manager.getMetadataParamsForEvent()["clikConfig"])
        // A sticky feature is reported with its Sticky value as text.
        assertEquals("true", manager.getStickyInfo()["gameConfig"])
        // Each file feature maps to its md5checksum.
        assertEquals(mapOf("levels" to "abc"), manager.getFileConfigsMD5Map())

        assertNull(manage(config("hard", "levels.zip")))
        // gameConfig is sticky, so the stored easy wins over the new hard.
        assertEquals("easy", manager.getValue("difficulty"))
    }

    @Test
    fun failedDownloadFallsBackToTheDefaultsOrTheLastGoodDump() {
        // missing.zip gets a 404, so the file download fails, and the whole config fails with it.
        assertEquals(RC_PARSE_DOWNLOAD_UNZIP, manage(config("easy", "missing.zip")))
        // It falls back to the defaults: greeting is hello and there is no cap.
        assertEquals("hello", manager.getValue("greeting"))
        assertNull(manager.getValue("cap"))

        // A failed config is not stored as the last good dump, so the next failure falls back to
        // the defaults again.
        assertEquals(RC_PARSE_DOWNLOAD_UNZIP, manage(config("easy", "missing.zip")))
        assertEquals("hello", manager.getValue("greeting"))

        assertNull(manage(config("easy", "levels.zip")))
        // After one good config, a failure falls back to that last good dump instead, so cap and
        // levels survive.
        assertEquals(RC_PARSE_DOWNLOAD_UNZIP, manage(config("easy", "missing.zip")))
        assertEquals(3, manager.getValue("cap"))
        assertTrue(manager.getAll().has("levels"))
    }
}
