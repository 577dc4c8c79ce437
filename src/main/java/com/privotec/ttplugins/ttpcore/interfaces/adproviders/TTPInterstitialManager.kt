/*
 * The game's interface to interstitials: choose a key or a waterfall of keys, start caching, then
 * check and show.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

interface TTPInterstitialManager {
    fun setKey(key: String)
    fun getKey(): String
    fun setWaterfall(waterfall: List<String>)
    fun startCaching()
    fun isLoaded(): Boolean
    fun getShownInterstitial(): TTPAd?
    fun show()
}
