/*
 * Business settings held by the store; the defaults are ALL sources with voice prompts on.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingOptionKey

data class SettingBusinessPreferences(
    val orderSourceOptions: Set<SettingOptionKey> = setOf(SettingOptionKey.ORDER_SOURCE_ALL),
    val orderVoicePromptEnabled: Boolean = true
)
