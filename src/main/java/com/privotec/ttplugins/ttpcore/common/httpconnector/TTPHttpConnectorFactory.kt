/*
 * Opens an HttpURLConnection for a URL without connecting yet; the cast throws for schemes that
 * are not HTTP.
 */
package com.privotec.ttplugins.ttpcore.common.httpconnector

import java.net.HttpURLConnection
import java.net.URL

class TTPHttpConnectorFactory {

    fun createConnection(url: String): HttpURLConnection = URL(url).openConnection() as HttpURLConnection
}
