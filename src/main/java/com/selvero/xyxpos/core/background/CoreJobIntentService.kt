/*
 * Below Android O the service sees a checked application context, so a refused startService throws
 * instead of returning null; from O on the raw context passes through.
 */
package com.selvero.xyxpos.core.background

import android.content.Context
import android.os.Build

import androidx.core.app.JobIntentService

abstract class CoreJobIntentService : JobIntentService() {
    override fun getApplicationContext(): Context {
        val rawContext = super.getApplicationContext()
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CheckedServiceLaunchContext(rawContext)
        } else {
            rawContext
        }
    }
}
