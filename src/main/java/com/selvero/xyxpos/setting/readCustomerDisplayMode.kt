/*
 * Reads the customer display content mode from its settings store on the IO dispatcher, suspending
 * the caller until the mode returns.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplaySettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingActivity.readCustomerDisplayMode(): CustomerDisplayContentMode {
    return withContext(Dispatchers.IO) {
        CustomerDisplaySettingsStore.readMode(this@readCustomerDisplayMode)
    }
}
