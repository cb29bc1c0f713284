/*
 * Holds the USB printer setup requests that await the user and exposes them as a StateFlow list.
 * seen remembers what was already offered so it is not queued again, while pending is what gets
 * shown. Offering under a new token drops both for other tokens, and every mutation is
 * synchronized on the instance.
 */
package com.selvero.xyxpos.core.print.usb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UsbPrinterSetupQueue {
    private val seen = mutableSetOf<UsbPrinterSetupRequest>()
    private val pending = MutableStateFlow<List<UsbPrinterSetupRequest>>(emptyList())
    val state: StateFlow<List<UsbPrinterSetupRequest>> = pending.asStateFlow()

    @Synchronized
    fun offer(request: UsbPrinterSetupRequest) {
        seen.removeAll { seen -> seen.token != request.token }
        val pendingForToken = pending.value.filter { it.token == request.token }
        // Duplicates are judged by token, path, connectionId and localDeviceType only, so a
        // dismissed request is not offered again.
        if (
            seen.any {
                it.token == request.token &&
                    it.path == request.path &&
                    it.connectionId == request.connectionId &&
                    it.localDeviceType == request.localDeviceType
            }
        ) return
        seen += request
        // This replaces any pending request at the same path and appends the new one, so pending
        // [A at /dev/1] plus B at /dev/1 gives [B].
        pending.value = pendingForToken.filterNot { it.path == request.path } + request
    }

    @Synchronized
    fun dismiss(request: UsbPrinterSetupRequest) {
        // The request stays in seen, so the same offer is not shown again.
        pending.value -= request
    }

    @Synchronized
    fun forget(path: String) {
        // Clearing both sets lets the device be offered again once it reappears.
        seen.removeAll { it.path == path }
        pending.value = pending.value.filterNot { it.path == path }
    }

    @Synchronized
    fun configured(vendorId: Int, productId: Int) {
        // This removes every request for the vendor and product id pair regardless of path, and
        // leaves seen unchanged.
        pending.value = pending.value.filterNot {
            it.device.vendorId == vendorId && it.device.productId == productId
        }
    }
}
