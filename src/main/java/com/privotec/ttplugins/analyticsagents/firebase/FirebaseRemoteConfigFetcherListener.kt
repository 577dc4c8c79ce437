/*
 * Callbacks for a remote config load: a snapshot before the fetch, the fetch timing and outcome,
 * and each delivered config with an optional error.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import org.json.JSONObject

interface FirebaseRemoteConfigFetcherListener {
    fun configPreFetch(preConfig: JSONObject)
    fun onConfigFetchFinished(timeToFetch: Double, success: Boolean, exception: Exception?)
    fun onConfigUpdate(newConfig: JSONObject, error: Analytics.RemoteConfigError?)
}
