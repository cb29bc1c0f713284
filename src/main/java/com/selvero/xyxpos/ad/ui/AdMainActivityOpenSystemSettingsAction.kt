/*
 * Adapts the held activity's openSystemSettings into a plain () -> Unit callback.
 */
package com.selvero.xyxpos.ad.ui

internal class AdMainActivityOpenSystemSettingsAction(
    private val activity: AdMainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openSystemSettings()
    }
}
