/*
 * Decides whether the device's current purpose allows screen locking, and opens
 * AppScreenLockActivity. lockNow records the locked state in AppScreenLockStore and then launches
 * the activity. showIfLocked relaunches it only while the store reports locked, and skips when the
 * caller is already the lock screen. Each entry point re-checks the purpose before acting.
 */
package com.selvero.xyxpos.ordersystem.lock

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore

object AppScreenLockLauncher {

    /**
     * Uses the purpose snapshot's type, or else the local runtime device's type code. Only
     * cashier, server and KDS devices qualify, so a type that can't be found returns false.
     */
    fun allowsCurrentPurpose(): Boolean {
        val currentSnapshot = CoreDevicePurposeLifecycle.current()
        val currentType = currentSnapshot?.type
            ?: BackendDeviceType.fromValue(CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()?.deviceTypeCode)
        return currentType in setOf(
            BackendDeviceType.CASHIER,
            BackendDeviceType.SERVER,
            BackendDeviceType.KDS
        )
    }

    fun lockNow(context: Context): Boolean {
        if (!allowsCurrentPurpose()) return false
        // The flag is stored before launching, so a failed launch still leaves it set for a later
        // showIfLocked call to retry.
        AppScreenLockStore.markLocked(context)
        return showLockScreen(context)
    }

    fun showIfLocked(activity: Activity) {
        if (!allowsCurrentPurpose() || !AppScreenLockStore.isLocked()) return
        // Keeps the lock activity from launching another copy of itself.
        if (activity is AppScreenLockActivity) return
        showLockScreen(activity)
    }

    private fun showLockScreen(context: Context): Boolean {
        if (!allowsCurrentPurpose()) return false
        // Already being on the lock screen counts as shown.
        if (context is AppScreenLockActivity) return true
        return try {
            val intent = Intent(context, AppScreenLockActivity::class.java).apply {
                // NEW_TASK permits launching from a non-Activity context. CLEAR_TOP with
                // SINGLE_TOP reuses an existing lock instance instead of stacking another one.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
            }
            context.startActivity(intent)
            true
        } catch (e: Throwable) {
            CoreLogger.w("AppScreenLock", "show lock screen deferred: ${e.message.orEmpty()}")
            false
        }
    }
}
