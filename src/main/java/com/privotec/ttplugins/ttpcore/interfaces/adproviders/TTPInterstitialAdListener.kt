/*
 * Each callback names the ad unit key it concerns, so the attempts in a waterfall can be told
 * apart.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

/**
 * What the game is told about its interstitials.
 */
interface TTPInterstitialAdListener {
    fun onInterstitialLoaded(key: String)
    fun onInterstitialFailedToLoad(key: String, error: String)
    fun onInterstitialShown(key: String)
    fun onInterstitialClosed(key: String)
}
