/*
 * Stores a composable lambda that draws an always-checked setting toggle switch.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.runtime.Composable

/**
 * The trailing lambda is empty, and checked is fixed at true.
 */
val settingToggleSwitchPreview: @Composable () -> Unit = {
  SettingToggleSwitch(checked = true) {}
}
