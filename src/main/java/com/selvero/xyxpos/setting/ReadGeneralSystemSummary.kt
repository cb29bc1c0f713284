/*
 * Reads the general system summary on the IO dispatcher, passing the activity itself to the
 * provider, and returns the resulting UI state.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingActivity.readGeneralSystemSummary(): SettingGeneralSystemSummaryUiState {
    return withContext(Dispatchers.IO) {
        SettingGeneralSystemInfoProvider.read(this@readGeneralSystemSummary)
    }
}
