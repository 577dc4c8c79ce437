/*
 * Runs one interstitial cycle, one remote config fetch with parsing, and one video view click
 * under Robolectric, and prints each callback. The interstitial manager and the remote config path
 * share the service map built from the activity. The fetcher's onConfigUpdate hands each config to
 * RemoteConfigDataManager, and that manager's completion sets ready. The main looper is idled
 * until then, so that work posted to it can run.
 */
import android.app.Activity
import android.os.Looper
import com.mbridge.msdk.video.module.MBridgeVideoView
import com.privotec.adsmanager.adtypeimpls.interstitial.TTPInterstitialManagerImpl
import com.privotec.ttplugins.analyticsagents.firebase.FirebaseRemoteConfigFetcher
import com.privotec.ttplugins.analyticsagents.firebase.FirebaseRemoteConfigFetcherListener
import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example host: a game's activity, under Robolectric, that uses each job once and prints what
 * comes back. Not a test; run it with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Robolectric's setup takes the activity through create, start and resume, so it can act
        // as the app's activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every service below comes from this one map, including TTPAppInfo, which wraps this same
        // activity.
        val serviceMap = TTPServiceManager(activity).serviceMap
        val appInfo = serviceMap.getService(TTPAppInfo::class.java)

        val interstitials = TTPInterstitialManagerImpl(serviceMap, object : TTPInterstitialAdListener {
            override fun onInterstitialLoaded(key: String) = println("interstitial loaded: $key")
            override fun onInterstitialFailedToLoad(key: String, error: String) = println("interstitial failed: $key, $error")
            override fun onInterstitialShown(key: String) = println("interstitial shown: $key")
            override fun onInterstitialClosed(key: String) = println("interstitial closed: $key")
        })
        // A key must be set before caching; with no key, startCaching caches nothing and asks for
        // no bid.
        interstitials.setKey("ca-app-pub-1234567890/1111111111")
        interstitials.startCaching()
        println("interstitial isLoaded: ${interstitials.isLoaded()}")
        // Shows only if the load started above has already completed; otherwise it does nothing.
        interstitials.show()

        val dataManager = RemoteConfigDataManager(appInfo, TTPLocalStorage(activity), TTPHttpConnectorFactory())
        var ready = false
        FirebaseRemoteConfigFetcher(serviceMap, appInfo, object : FirebaseRemoteConfigFetcherListener {
            override fun configPreFetch(preConfig: JSONObject) = println("remote config before the fetch: $preConfig")

            override fun onConfigFetchFinished(timeToFetch: Double, success: Boolean, exception: Exception?) =
                println("remote config fetch finished in $timeToFetch s, success: $success")

            override fun onConfigUpdate(newConfig: JSONObject, error: Analytics.RemoteConfigError?) {
                println("remote config: $newConfig, error: $error")
                // The completion gets null or the parse error, and ready is set only there, so the
                // loop below waits on this callback.
                dataManager.manageNewConfig(serviceMap, newConfig) { parseError ->
                    println("config data: ${dataManager.getAll()}, error: $parseError")
                    println("metadata params: ${dataManager.getMetadataParamsForEvent()}, sticky: ${dataManager.getStickyInfo()}")
                    ready = true
                }
            }
        }).startLoad()
        // There is no time limit: if the completion never runs, this loop spins forever.
        while (!ready) shadowOf(Looper.getMainLooper()).idle()

        val videoView = MBridgeVideoView(activity)
        // A click on the label sets the trigger view's click source to 1.
        videoView.label.performClick()
        println("video view label clicked: trigger click source ${videoView.triggerView.triggerClickSource}")
    }
}
