/*
 * Function object passing KdsTimeoutSettings unchanged to the held activity's
 * saveKdsTimeoutSettings.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.kds.KdsTimeoutSettings

private class SaveKdsTimeoutSettingsReference(
    private val receiver: SettingActivity
) : (KdsTimeoutSettings) -> Unit {
    override fun invoke(p1: KdsTimeoutSettings) {
        receiver.saveKdsTimeoutSettings(p1)
    }
}
