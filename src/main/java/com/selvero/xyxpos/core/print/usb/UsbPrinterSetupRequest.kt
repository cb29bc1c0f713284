/*
 * Bundles what one USB printer setup needs: a shop data scope token, path, connection id, device
 * info and local device type.
 */
package com.selvero.xyxpos.core.print.usb

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class UsbPrinterSetupRequest(
    val token: ShopDataScopeToken,
    val path: String,
    val connectionId: Int,
    val device: UsbPrinterDeviceInfo,
    val localDeviceType: BackendDeviceType,
)
