/*
 * Keeps one interstitial ad cached and replaces it after it is shown. startCaching may first run
 * an Amazon bid request when the additional config has a slot id; either outcome stores the result
 * as extras and opens the readyToCache gate, then cacheNextAd builds a waterfall or single-key ad
 * and loads it. A failed load clears the ad slot and retries with exponential backoff through a
 * Timer that posts back to the main looper, and regaining connectivity cancels that timer and
 * retries at once. Dismissing a shown ad empties the slot and starts the next load.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import org.json.JSONObject

class TTPInterstitialManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap, private val interstitialListener: TTPInterstitialAdListener): TTPInterstitialManager {

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
        private const val AMAZON_INTERSTITIAL_SLOT_ID_KEY: String = "amazonInterstitialSlotId"
    }

    /**
     * Last known connectivity state, kept so the listener can tell an offline-to-online change
     * from repeated online reports.
     */
    private var connected: Boolean
    private var key: String = ""
    private var waterfall: List<String> = emptyList()
    /**
     * Gate for cacheNextAd: it stays false until startCaching has finished its Amazon step, so
     * connectivity or dismiss callbacks before then load nothing.
     */
    private var readyToCache = false
    /**
     * Non-null while an ad is loading or loaded, which stops cacheNextAd from starting a second
     * load.
     */
    private var interstitialAd: TTPBaseInterstitialAd? = null
    private val globalConfig: JSONObject?
    private val additionalConfig: JSONObject
    private val privacySettings: PrivacySettings?
    private val appInfo: TTPAppInfo

    private var cachingTimer: Timer? = null
    /**
     * Consecutive failed loads, reset to 0 on a successful load; it sets the backoff exponent.
     */
    private var cachingRetryAttempt = 0

    /**
     * Set when the Amazon request returns, success or failure, and handed to every ad created
     * afterwards; it stays null when no slot id is configured.
     */
    private var amazonExtras: Pair<String, Any?>? = null

    init{

        this.globalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("global")
        this.additionalConfig = serviceMap.getService(TTPConfiguration::class.java).getConfiguration("additionalConfig")
        this.privacySettings = serviceMap.getService(PrivacySettings::class.java)
        this.appInfo = serviceMap.getService(TTPAppInfo::class.java)

        val connectivityMgr = serviceMap.getService(TTPConnectivityManager::class.java)
        this.connected = connectivityMgr.isConnectedToTheInternet()
        // Only a change from disconnected to connected forces a reload; the state is updated after
        // the check so the comparison uses the previous value.
        connectivityMgr.addListener {
            // restart caching right away when the connection comes back
            if (it && !this.connected) {
                Log.d(TAG, "reachabilityChangedRV connectedStatus=$it connected=${this.connected}")
                cancelCachingTimer()
                cacheNextAd()
            }
            this.connected = it
        }
    }

    override fun setKey(key: String) {
        Log.d(TAG, "setKey: key=$key")
        this.key = key
    }

    override fun getKey(): String{
        return key
    }

    override fun setWaterfall(waterfall: List<String>) {
        this.waterfall = waterfall
    }

    override fun startCaching(){
        Log.d(TAG, "startCaching: ")

        // A missing config entry yields the empty default, which selects the path without Amazon.
        val amazonSlotId: String = additionalConfig.optString(AMAZON_INTERSTITIAL_SLOT_ID_KEY, "")
        // Returning here leaves readyToCache false, so no later trigger can load an ad until a key
        // is set and startCaching runs again.
        if(key.isEmpty()){
            Log.d(TAG, "interstitial will not start caching,the key is empty")
            return
        }

        when {
            amazonSlotId.isNotEmpty() -> {
                loadAmazonAd(amazonSlotId)
            }
            else -> {
                Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
                readyToCache = true
                cacheNextAd()
            }
        }
    }

    private fun loadAmazonAd(amazonKey: String){
        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")
        val context: Context = appInfo.activity.applicationContext
        val consentData = getConsentData()
        val loader = TTPAmazonFullScreenAdLoader(context, amazonKey, globalConfig, consentData)
        loader.loadAd(object : DTBAdCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                // The response is passed to the ad under the same extras key as a failure, so the
                // ad receives whichever outcome occurred.
                amazonExtras = Pair("amazon_ad_response", dtbAdResponse)
                readyToCache = true
                cacheNextAd()
            }

            override fun onFailure(adError: AdError) {
                // A failed bid does not block caching; the error still becomes the extras and
                // loading continues.
                Log.d(TAG, "loadAmazonAd::onFailure:error=$adError")
                amazonExtras = Pair("amazon_ad_response", adError)
                readyToCache = true
                cacheNextAd()
            }
        })
    }

    /**
     * A non-empty waterfall takes precedence over the single key, and the waterfall ad gets its
     * own copy of the list.
     */
    private fun createInterstitialAd(): TTPBaseInterstitialAd? {
        return when {
            waterfall.isNotEmpty() -> {
                Log.d(TAG, "createInterstitialAd::interstitialWaterfall count=${waterfall.count()}")
                TTPWaterfallInterstitialAdImpl(serviceMap, ArrayList(waterfall), interstitialListener, amazonExtras)
            }
            else -> {
                Log.d(TAG, "createInterstitialAd::key=$key")
                TTPInterstitialAdImpl(serviceMap, key, interstitialListener, amazonExtras)
            }
        }
    }

    private fun cacheNextAd(){
        Log.d(TAG, "cacheNextAd: ")

        if(!readyToCache){
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }

        if(interstitialAd != null){
            Log.d(TAG, "cacheNextAd: interstitialAd already cached or caching")
            return
        }

        // The slot is filled before loading starts, so calls made during the load see it as busy.
        interstitialAd = createInterstitialAd()
        interstitialAd?.loadAd { loaded ->
            if(loaded){
                cachingRetryAttempt = 0
                cancelCachingTimer()
            } else {
                interstitialAd = null
                cacheNextAdWithDelay()
            }
        }
    }

    private fun cacheNextAdWithDelay() {
        // exponential backoff, capped at 2^6 seconds
        val exponent = Math.min(6, ++cachingRetryAttempt)
        val delaySec: Long = 2.toDouble().pow(exponent).toLong()
        cancelCachingTimer()
        // A cancelled Timer cannot schedule again, so each retry gets a new Timer. Its task posts
        // cacheNextAd to the main thread, where the ad and the retry count are used.
        cachingTimer = Timer()
        cachingTimer?.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post { cacheNextAd() }
            }
        }, delaySec * 1000)
    }

    /**
     * Does nothing when no timer exists; purge drops the cancelled task and nulling the field
     * marks that no retry is pending.
     */
    private fun cancelCachingTimer(){
        cachingTimer?.let {
            it.cancel()
            it.purge()
            cachingTimer = null
        }
    }

    override fun isLoaded(): Boolean{
        // False when the slot is empty or the ad there has not finished loading.
        return interstitialAd?.isLoaded() == true
    }

    /**
     * Returns whatever occupies the slot, which may still be loading.
     */
    override fun getShownInterstitial(): TTPAd? {
        return interstitialAd
    }

    override fun show(){
        // Does nothing when no ad exists; the completion callback runs on dismissal.
        interstitialAd?.show{
            handleDismissAd()
        }
    }

    private fun handleDismissAd(){
        interstitialAd = null
        cacheNextAd()
    }

    private fun getConsentData(): TTPConsentData {
        // Falls back to an empty map when privacy settings are absent or return no map.
        var privacyMap = hashMapOf<String, Any>()
        privacySettings?.let {
            privacyMap = it.getPrivacyMap() ?: privacyMap
        }

        return TTPConsentData(privacyMap)
    }
}
