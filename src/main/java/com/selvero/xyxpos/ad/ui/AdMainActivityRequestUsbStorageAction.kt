/*
 * Adapts the held activity's requestUsbStoragePermission into a plain () -> Unit callback.
 */
package com.selvero.xyxpos.ad.ui

internal class AdMainActivityRequestUsbStorageAction(
    private val activity: AdMainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.requestUsbStoragePermission()
    }
}
