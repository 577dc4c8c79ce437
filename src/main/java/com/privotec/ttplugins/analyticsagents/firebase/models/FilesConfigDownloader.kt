/*
 * Fetches a zip over HTTP into <cacheDir>/ttpFileConfigs/<name>.zip and parses the first entry
 * whose name ends in .json. cleanCache removes that whole folder.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.content.Context
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * Downloads file configs' zips into a folder of the app's cache and reads the JSON file inside.
 */
object FilesConfigDownloader {
    private const val CACHE_FOLDER = "ttpFileConfigs"

    fun download(context: Context, name: String, url: String, httpConnectorFactory: TTPHttpConnectorFactory): JSONObject {
        val folder = File(context.cacheDir, CACHE_FOLDER).apply { mkdirs() }
        // A later download under the same name overwrites the earlier zip.
        val zip = File(folder, "$name.zip")
        val connection = httpConnectorFactory.createConnection(url)
        try {
            connection.inputStream.use { input -> zip.outputStream().use { input.copyTo(it) } }
        } finally {
            // Disconnects even when the copy throws; the exception still reaches the caller.
            connection.disconnect()
        }
        ZipFile(zip).use { zipFile ->
            val entry = zipFile.entries().asSequence().first { it.name.endsWith(".json") }
            return JSONObject(zipFile.getInputStream(entry).bufferedReader().use { it.readText() })
        }
    }

    fun cleanCache(context: Context) {
        File(context.cacheDir, CACHE_FOLDER).deleteRecursively()
    }
}
