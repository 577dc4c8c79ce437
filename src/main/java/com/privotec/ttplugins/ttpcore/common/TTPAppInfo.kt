/*
 * Holds the activity that ads are loaded and shown on and that assets are read through.
 */
package com.privotec.ttplugins.ttpcore.common

import android.app.Activity

class TTPAppInfo(val activity: Activity)
