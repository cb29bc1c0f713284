/*
 * Loads business preferences on the IO dispatcher, suspending the caller until the store read
 * finishes.
 */
package com.selvero.xyxpos.setting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingActivity.readBusinessPreferences(): SettingBusinessPreferences {
    return withContext(Dispatchers.IO) {
        SettingBusinessPreferenceStore.read(this@readBusinessPreferences)
    }
}
