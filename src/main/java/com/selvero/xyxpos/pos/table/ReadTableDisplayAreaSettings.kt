/*
 * Reads the table display area settings from their store, suspending until the store returns them.
 */
package com.selvero.xyxpos.pos.table

import android.content.Context
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore

internal suspend fun readTableDisplayAreaSettings(context: Context): TableDisplayAreaSettings {
    return TableDisplayAreaSettingsStore.read(context)
}
