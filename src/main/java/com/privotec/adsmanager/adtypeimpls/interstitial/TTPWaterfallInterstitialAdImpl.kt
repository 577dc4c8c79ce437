/*
 * Walks a list of ad unit keys and loads a fresh TTPInterstitialAdImpl for each until one
 * succeeds. It then hands isLoaded and show to that winner.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Tries its keys in order; the first that loads is the ad. Loading fails when none does.
 */
class TTPWaterfallInterstitialAdImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val keys: List<String>,
    private val listener: TTPInterstitialAdListener,
    private val amazonExtras: Pair<String, Any?>?
) : TTPBaseInterstitialAd {

    private var ad: TTPInterstitialAdImpl? = null

    override fun loadAd(onLoaded: (Boolean) -> Unit) = loadFrom(0, onLoaded)

    private fun loadFrom(index: Int, onLoaded: (Boolean) -> Unit) {
        // Past the last key, or at once for an empty list, the load fails. For example, with keys
        // [BAD, OK], index 0 fails, index 1 loads, and onLoaded(true) is called.
        if (index == keys.size) return onLoaded(false)
        val candidate = TTPInterstitialAdImpl(serviceMap, keys[index], listener, amazonExtras)
        candidate.loadAd { loaded ->
            if (loaded) {
                ad = candidate
                onLoaded(true)
            } else {
                // The next key is tried only from the failure callback, so loads run one after
                // another, never in parallel.
                loadFrom(index + 1, onLoaded)
            }
        }
    }

    override fun isLoaded(): Boolean = ad?.isLoaded() == true

    override fun show(onDismissed: () -> Unit) {
        // A no-op, with onDismissed never called, until some key has loaded.
        ad?.show(onDismissed)
    }
}
