/*
 * Lets the game supply its privacy choices as a map, for ad loaders to pass on.
 */
package com.privotec.ttplugins.ttpcore.interfaces

/**
 * Given by the game through the service map; null when the game has no privacy choices yet.
 */
interface PrivacySettings {
    fun getPrivacyMap(): HashMap<String, Any>?
}
