/*
 * Loads one Google Mobile Ads interstitial for its key and shows it on the app's activity. loadAd
 * keeps the loaded ad and reports to both the game's listener and the caller's callback. show
 * works only while that ad is held, and dismissal clears it, so isLoaded turns false until the
 * next load.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

/**
 * One interstitial for one ad unit key, loaded with the Amazon bid's extras when there are any.
 */
class TTPInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    private val listener: TTPInterstitialAdListener,
    private val amazonExtras: Pair<String, Any?>?
) : TTPBaseInterstitialAd {

    private val appInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * Held from a successful load until its show is dismissed; null otherwise.
     */
    private var ad: InterstitialAd? = null

    override fun loadAd(onLoaded: (Boolean) -> Unit) {
        val request = AdRequest.Builder()
        // At most one targeting pair is added, and its value is sent as its string form.
        amazonExtras?.let { (name, value) -> request.addCustomTargeting(name, value.toString()) }
        InterstitialAd.load(appInfo.activity, key, request.build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                ad = interstitialAd
                listener.onInterstitialLoaded(key)
                onLoaded(true)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // A failure reaches the listener with the SDK's message before the caller is told
                // false.
                listener.onInterstitialFailedToLoad(key, error.message)
                onLoaded(false)
            }
        })
    }

    override fun isLoaded(): Boolean = ad != null

    override fun show(onDismissed: () -> Unit) {
        // Does nothing, and never calls onDismissed, when no ad is held.
        val loadedAd = ad ?: return
        loadedAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                listener.onInterstitialShown(key)
            }

            override fun onAdDismissedFullScreenContent() {
                // Cleared before onDismissed runs, so that if the callback reloads this same
                // instance, the new ad is not wiped out afterwards.
                ad = null
                listener.onInterstitialClosed(key)
                onDismissed()
            }
        })
        loadedAd.show(appInfo.activity)
    }
}
