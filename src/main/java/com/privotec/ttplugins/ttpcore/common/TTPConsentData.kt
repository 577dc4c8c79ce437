package com.privotec.ttplugins.ttpcore.common

/**
 * The player's privacy choices, as the game's PrivacySettings gives them, handed to ad networks.
 */
class TTPConsentData(val privacyMap: Map<String, Any>)
