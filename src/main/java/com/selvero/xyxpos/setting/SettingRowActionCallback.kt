/*
 * Binds one row action to a click handler, so the no-argument invoke forwards that same action to
 * it.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingRowAction

internal class SettingRowActionCallback(
    private val onRowActionClick: (SettingRowAction) -> Unit,
    private val action: SettingRowAction
) : () -> Unit {
    override fun invoke() {
        onRowActionClick(action)
    }
}
