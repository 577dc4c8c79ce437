/*
 * Keeps strings in the app's private shared preferences. Writes use apply, so a read sees the new
 * value at once while the disk write is queued.
 */
package com.privotec.ttplugins.ttpcore.common

import android.content.Context

class TTPLocalStorage(context: Context) {

    private val preferences = context.getSharedPreferences("TTPLocalStorage", Context.MODE_PRIVATE)

    fun getString(key: String): String? = preferences.getString(key, null)

    fun setString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
