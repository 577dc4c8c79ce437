/*
 * Exercises TTPInterstitialManagerImpl on a Robolectric activity and records every listener call
 * as a string in events. The tests cover the bid before each caching, recaching after a show, a
 * missing key, a waterfall, and retries after failure on a backoff and on reconnection. Bid
 * outcomes are read back from the manager's log lines.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork

// The test assets give an Amazon app key and an amazonInterstitialSlotId, so each caching starts with a bid.
@RunWith(RobolectricTestRunner::class)
class TTPInterstitialManagerImplTest {
    /**
     * Thread-safe, because the backoff test reads it while callbacks may arrive on another thread.
     */
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var connectivity: ConnectivityManager
    private lateinit var manager: TTPInterstitialManagerImpl

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        manager = TTPInterstitialManagerImpl(TTPServiceManager(activity).serviceMap, object : TTPInterstitialAdListener {
            override fun onInterstitialLoaded(key: String) { events += "loaded $key" }
            override fun onInterstitialFailedToLoad(key: String, error: String) {
                // Marks any failure reported off the main thread, so the retry test would see a
                // different string.
                events += "failed $key" + if (Looper.myLooper() == Looper.getMainLooper()) "" else " off the main thread"
            }
            override fun onInterstitialShown(key: String) { events += "shown $key" }
            override fun onInterstitialClosed(key: String) { events += "closed $key" }
        })
    }

    /**
     * Keeps only the bid outcome lines, such as loadAmazonAd::onSuccess.
     */
    private fun bidLogs() = ShadowLog.getLogsForTag("TTPInterstitialManagerImpl").map { it.msg }.filter { it.startsWith("loadAmazonAd::on") }

    @Test
    fun cachesAfterTheBidShowsAndCachesTheNextAd() {
        manager.setKey(GOOD)
        manager.startCaching()
        assertTrue(manager.isLoaded())
        assertEquals(listOf("loadAmazonAd::onSuccess"), bidLogs())
        manager.show()
        // Closing the ad starts caching again, which gives the second loaded.
        assertEquals(listOf("loaded $GOOD", "shown $GOOD", "closed $GOOD", "loaded $GOOD"), events)
        assertTrue(manager.isLoaded())
    }

    @Test
    fun cachingGoesOnAfterAFailedBid() {
        // With no active network, the bid fails with No network, yet caching still goes on.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        manager.setKey(GOOD)
        manager.startCaching()
        assertEquals(listOf("loadAmazonAd::onFailure:error=No network"), bidLogs())
        assertTrue(manager.isLoaded())
    }

    @Test
    fun emptyKeyCachesNothing() {
        // A waterfall with no key set is ignored: nothing loads and no bid is asked for.
        manager.setWaterfall(listOf(GOOD))
        manager.startCaching()
        assertFalse(manager.isLoaded())
        assertTrue(events.isEmpty() && bidLogs().isEmpty())
    }

    @Test
    fun waterfallLoadsTheFirstKeyThatLoads() {
        manager.setKey(GOOD)
        manager.setWaterfall(listOf(BAD, OTHER_GOOD, GOOD))
        manager.startCaching()
        // BAD fails and OTHER_GOOD loads, which ends the walk, so GOOD, the key that was set, is
        // never tried.
        assertEquals(listOf("failed $BAD", "loaded $OTHER_GOOD"), events)
        assertTrue(manager.isLoaded())
    }

    @Test
    fun failedLoadIsRetriedAfterTheBackoffAndAtOnceOnReconnect() {
        manager.setKey(BAD)
        manager.startCaching()
        assertFalse(manager.isLoaded())
        // At 1.5 s only the first failure is in.
        Thread.sleep(1500)
        assertEquals(listOf("failed $BAD"), events)
        val end = System.currentTimeMillis() + 3000
        // Idles the main looper until the second failure arrives or 3 s pass, since the retry is
        // posted there.
        while (events.size < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The retry runs on the main thread, not on the backoff timer's.
        assertEquals(listOf("failed $BAD", "failed $BAD"), events)

        // The next retry waits 4 s; a reconnect loads at once.
        val network = ShadowNetwork.newInstance(1)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        // Losing the network starts nothing.
        assertEquals(2, events.size)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        // Getting it back loads at once, long before the 4 s backoff would end.
        assertEquals(3, events.size)
    }

    companion object {
        const val GOOD = "ca-app-pub-1000/2000"
        const val OTHER_GOOD = "ca-app-pub-1000/3000"
        const val BAD = "not-an-ad-unit"
    }
}
