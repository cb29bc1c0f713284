/*
 * Function object that forwards a chosen SettingScreenConfig to the activity's
 * saveCustomerDisplayMode, doing no work of its own.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingScreenConfig

private class SaveCustomerDisplayModeReference(
    private val receiver: SettingActivity
) : (SettingScreenConfig) -> Unit {
    override fun invoke(p1: SettingScreenConfig) {
        receiver.saveCustomerDisplayMode(p1)
    }
}
