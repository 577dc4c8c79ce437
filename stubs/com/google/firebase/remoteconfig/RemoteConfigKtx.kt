// Stand-in for Firebase Remote Config's Kotlin extension (see FirebaseRemoteConfig.java).
package com.google.firebase.remoteconfig

operator fun FirebaseRemoteConfig.get(key: String): FirebaseRemoteConfigValue = getValue(key)
