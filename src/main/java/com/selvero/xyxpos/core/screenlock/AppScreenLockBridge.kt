/*
 * Forwards screen lock requests to the handler registered last; with no handler registered,
 * requestLock returns false.
 */
package com.selvero.xyxpos.core.screenlock

import android.content.Context

object AppScreenLockBridge {

    @Volatile
    private var lockHandler: ((Context) -> Boolean)? = null

    fun registerLockHandler(handler: (Context) -> Boolean) {
        lockHandler = handler
    }

    fun requestLock(context: Context): Boolean = lockHandler?.invoke(context) == true
}
