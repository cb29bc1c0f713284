/*
 * Suspending pass-through that saves table display area settings through
 * TableDisplayAreaSettingsStore with the activity, returning nothing.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore

internal suspend fun saveTableDisplayAreaSettings(
    activity: SettingActivity,
    settings: TableDisplayAreaSettings,
) {
    TableDisplayAreaSettingsStore.save(activity, settings)
}
