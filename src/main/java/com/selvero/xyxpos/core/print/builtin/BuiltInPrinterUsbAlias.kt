/*
 * Returns true only when the device name, vendor id and product id all equal these fixed values.
 */
package com.selvero.xyxpos.core.print.builtin

internal object BuiltInPrinterUsbAlias {
    fun matches(deviceName: String, vendorId: Int, productId: Int): Boolean {
        return deviceName == "virtual_printer" &&
            vendorId == 0x4648 &&
            productId == 0x0000
    }
}
