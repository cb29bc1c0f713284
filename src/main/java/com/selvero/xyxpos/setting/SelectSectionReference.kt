/*
 * Function object forwarding each selected SettingSection to the held activity's selectSection.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingSection

private class SelectSectionReference(
    private val receiver: SettingActivity
) : (SettingSection) -> Unit {
    override fun invoke(p1: SettingSection) {
        receiver.selectSection(p1)
    }
}
