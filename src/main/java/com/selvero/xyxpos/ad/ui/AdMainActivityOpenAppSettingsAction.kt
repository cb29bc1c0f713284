/*
 * Adapts the held activity's openAppSettingsAfterHiddenClicks into a plain () -> Unit callback.
 */
package com.selvero.xyxpos.ad.ui

internal class AdMainActivityOpenAppSettingsAction(
    private val activity: AdMainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openAppSettingsAfterHiddenClicks()
    }
}
