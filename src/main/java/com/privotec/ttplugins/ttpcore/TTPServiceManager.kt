/*
 * Creates the core services on construction and registers them in a map keyed by class, where each
 * one is found again by its class. TTPConfiguration is built from the same TTPFileUtils and
 * TTPAppInfo instances that are registered beside it.
 */
package com.privotec.ttplugins.ttpcore

import android.app.Activity
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPUtils

/**
 * Builds the map of core services for the game's activity. The game adds its own services, such
 * as PrivacySettings, with ServiceMap.addService.
 */
class TTPServiceManager(activity: Activity) {

    val serviceMap = ServiceMap()

    init {
        // Set first, so that TTPUtils.isDebugMode reads this app's flags from here on.
        TTPUtils.appContext = activity.applicationContext
        val appInfo = TTPAppInfo(activity)
        val fileUtils = TTPFileUtils()
        serviceMap.addService(TTPAppInfo::class.java, appInfo)
        serviceMap.addService(TTPFileUtils::class.java, fileUtils)
        serviceMap.addService(TTPConfiguration::class.java, TTPConfiguration(fileUtils, appInfo))
        // Built here, so one network callback is registered for each TTPServiceManager.
        serviceMap.addService(TTPConnectivityManager::class.java, TTPConnectivityManager(activity.applicationContext))
    }

    class ServiceMap {
        private val services = HashMap<Class<*>, Any>()

        fun <T : Any> addService(type: Class<T>, service: T) {
            // One service per class; adding the same class again replaces the earlier service.
            services[type] = service
        }

        /**
         * Null when no service of that type was added.
         */
        fun <T> getService(type: Class<T>): T = type.cast(services[type])
    }
}
