/*
 * Builds the payment terminal settings page state from string resources alone: a page title and
 * two fixed groups, EDC first and smart scan second. Neither group is given any devices, so each
 * always shows its empty text. Both groups carry a setup-unavailable description alongside their
 * add action text.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState

object SettingPaymentTerminalUiStateFactory {

    fun build(context: Context): DeviceListSettingPageUiState {
        // The EDC group title is a literal rather than a resource, so it stays the same in every
        // locale while the other texts follow the context's resources.
        return DeviceListSettingPageUiState(
            title = context.getString(CoreR.string.core_common_payment_terminal),
            groups = listOf(
                SettingDeviceGroupUiState(
                    groupKey = SettingDeviceGroupKey.PAYMENT_EDC,
                    title = "EDC",
                    description = context.getString(R.string.setting_ui_terminal_setup_unavailable),
                    actionText = context.getString(R.string.setting_ui_add_edc),
                    devices = emptyList(),
                    emptyText = context.getString(R.string.setting_ui_no_edc_terminals)
                ),
                SettingDeviceGroupUiState(
                    groupKey = SettingDeviceGroupKey.PAYMENT_SMART_SCAN,
                    title = context.getString(R.string.setting_ui_smart_scan_terminal),
                    description = context.getString(R.string.setting_ui_scan_terminal_setup_unavailable),
                    actionText = context.getString(R.string.setting_ui_add_terminal),
                    devices = emptyList(),
                    emptyText = context.getString(R.string.setting_ui_no_scan_terminals)
                )
            )
        )
    }
}
