/*
 * Watches the default network and passes each change to the registered listeners. The callback is
 * registered once, in the constructor, with a main-looper handler, so listeners run on the main
 * thread. isConnectedToTheInternet is a separate point-in-time check that does not use the
 * listeners.
 */
package com.privotec.ttplugins.ttpcore.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners, on the main thread, true when the device gets a network and false when it
 * loses it.
 */
class TTPConnectivityManager(context: Context) {

    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Copy-on-write, so a listener added while others are being notified does not break the
     * iteration.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    init {
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = notifyListeners(true)
            override fun onLost(network: Network) = notifyListeners(false)
        }, Handler(Looper.getMainLooper()))
    }

    /**
     * A null active network counts as not connected.
     */
    @Suppress("DEPRECATION")
    fun isConnectedToTheInternet(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    fun addListener(listener: (Boolean) -> Unit) {
        listeners.add(listener)
    }

    private fun notifyListeners(connected: Boolean) {
        listeners.forEach { it(connected) }
    }
}
