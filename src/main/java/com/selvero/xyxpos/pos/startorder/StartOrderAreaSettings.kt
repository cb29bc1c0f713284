/*
 * This extension reads the table display area settings, passing the activity itself as the context
 * for the store.
 */
package com.selvero.xyxpos.pos.startorder

import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore

private fun StartOrderActivity.loadAreaSettings(): TableDisplayAreaSettings {
    return TableDisplayAreaSettingsStore.read(this)
}
