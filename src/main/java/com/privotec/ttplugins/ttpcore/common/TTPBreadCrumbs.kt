package com.privotec.ttplugins.ttpcore.common

import android.util.Log

/**
 * Keeps the last crumbs written, to tell what the SDK did before a failure.
 */
object TTPBreadCrumbs {
    private const val TAG = "TTPBreadCrumbs"
    private const val MAX_CRUMBS = 50
    private val crumbs = ArrayDeque<String>()

    @Synchronized
    fun writeBreadCrumb(crumb: String) {
        if (crumbs.size == MAX_CRUMBS) crumbs.removeFirst()
        crumbs.addLast(crumb)
        Log.d(TAG, crumb)
    }
}
