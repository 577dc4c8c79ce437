/*
 * The least that every ad type exposes: whether it is ready to show.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders

interface TTPAd {
    fun isLoaded(): Boolean
}
