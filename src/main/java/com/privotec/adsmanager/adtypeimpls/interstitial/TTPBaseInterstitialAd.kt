/*
 * Contract for an interstitial that reports its load through a Boolean callback and shows with a
 * dismissal callback, on top of TTPAd's isLoaded.
 */
package com.privotec.adsmanager.adtypeimpls.interstitial

import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd

interface TTPBaseInterstitialAd : TTPAd {
    /**
     * onLoaded is told true once the ad is ready to show, false when it can't be loaded.
     */
    fun loadAd(onLoaded: (Boolean) -> Unit)

    fun show(onDismissed: () -> Unit)
}
