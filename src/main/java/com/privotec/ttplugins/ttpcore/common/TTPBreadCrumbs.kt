/*
 * Writes each crumb as one debug log line under the TTPBreadCrumbs tag, with no filtering and no
 * storage.
 */
package com.privotec.ttplugins.ttpcore.common

import android.util.Log

/**
 * Logs the steps that the SDK takes, to tell what it did before a failure.
 */
object TTPBreadCrumbs {
    private const val TAG = "TTPBreadCrumbs"

    fun writeBreadCrumb(crumb: String) {
        Log.d(TAG, crumb)
    }
}
