/*
 * Auto table clearing settings, enabled by default with zero-minute delay.
 */
package com.selvero.xyxpos.setting.bean

data class AutoTableClearSettingUiState(
    val enabled: Boolean = true,
    val delayMinutes: Int = 0,
)
