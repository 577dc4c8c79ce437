/*
 * Builds and sends one Amazon interstitial bid request for a slot. It first registers the app key
 * taken from the global config, then passes each of the player's privacy choices as a custom
 * target, and the callback gets the bid's result.
 */
package com.privotec.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.privotec.ttplugins.ttpcore.common.TTPConsentData
import org.json.JSONObject

/**
 * Asks Amazon for an interstitial bid on one slot, with the app key that the global config gives.
 */
class TTPAmazonFullScreenAdLoader(
    private val context: Context,
    private val slotId: String,
    private val globalConfig: JSONObject?,
    private val consentData: TTPConsentData
) {

    fun loadAd(callback: DTBAdCallback) {
        // Registration runs on every load, before the request is built.
        AdRegistration.getInstance(globalConfig?.optString(AMAZON_APP_KEY).orEmpty(), context)
        val request = DTBAdRequest()
        request.setSizes(DTBAdSize.DTBInterstitialAdSize(slotId))
        // Each privacy value is sent as its string form; for example, a Boolean true goes out as
        // "true".
        consentData.privacyMap.forEach { (name, value) -> request.putCustomTarget(name, value.toString()) }
        request.loadAd(callback)
    }

    companion object {
        private const val AMAZON_APP_KEY = "amazonAppKey"
    }
}
