/*
 * Persists the chosen customer display mode via CustomerDisplaySettingsStore, with no shop-scope
 * check.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplaySettingsStore

internal suspend fun SettingActivity.saveCustomerDisplayMode(mode: CustomerDisplayContentMode) {
    CustomerDisplaySettingsStore.saveMode(this, mode)
}
