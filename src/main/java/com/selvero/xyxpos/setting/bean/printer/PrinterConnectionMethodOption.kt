/*
 * Enumerates the five connection kinds stored in the dialog's connectionMethod.
 */
package com.selvero.xyxpos.setting.bean.printer

enum class PrinterConnectionMethodOption {
    BUILT_IN,
    USB,
    ETHERNET,
    WIFI,
    BLUETOOTH,
}
