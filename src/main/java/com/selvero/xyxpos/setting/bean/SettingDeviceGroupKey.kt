/*
 * Enumerates the four keys that identify device groups in SettingDeviceGroupUiState.
 */
package com.selvero.xyxpos.setting.bean

enum class SettingDeviceGroupKey {
    PRINTER_RECEIPT,
    PRINTER_LABEL,
    PAYMENT_EDC,
    PAYMENT_SMART_SCAN
}
