/*
 * Records a start time for each name, and on stop logs the elapsed milliseconds and forgets the
 * name. A stop with no start, or a second stop, logs nothing. One shared instance lives in the
 * companion.
 */
package com.privotec.ttplugins.ttpcore.stopwatch

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Times named steps; stop logs the milliseconds since the matching start.
 */
class Stopwatch {
    private val starts = ConcurrentHashMap<String, Long>()

    fun start(name: String) {
        starts[name] = System.currentTimeMillis()
    }

    fun stop(name: String) {
        val start = starts.remove(name) ?: return
        Log.d(TAG, "$name took ${System.currentTimeMillis() - start} ms")
    }

    companion object {
        private const val TAG = "Stopwatch"
        val stopwatchInstance = Stopwatch()
    }
}
