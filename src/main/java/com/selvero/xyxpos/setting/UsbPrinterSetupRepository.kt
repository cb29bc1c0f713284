/*
 * Saves a USB printer chosen in the printer config dialog, working on the IO dispatcher. Before
 * saving, it checks that the shop binding, the local runtime device and the attached USB hardware
 * still match the request. The device is built from the dialog state and handed to the print
 * coordinator with a callback that reruns the same validation. Each failed condition throws
 * IllegalStateException through check. KDS auto-print and the optional test print run only after a
 * successful save.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import android.hardware.usb.UsbManager

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.kds.KdsPrinterSettingsStore
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.usb.UsbPrinterSetupRequest
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object UsbPrinterSetupRepository {
    suspend fun save(
        context: Context,
        request: UsbPrinterSetupRequest,
        state: PrinterConfigDialogUiState,
        test: Boolean,
        updateKdsAutoPrint: Boolean,
    ) = withContext(Dispatchers.IO) {
        // The context is captured so that validate, an extension on it, can also run inside the
        // coordinator's callback and still see cancellation.
        val execution = coroutineContext
        execution.validate(request, context)
        val device = PrinterConfigDialogStateFactory.toDevice(context, state)
        val connection = device.connection as? PrinterConnectionConfig.Usb
        // If the built device is not USB, connection is null and the comparison is false, so the
        // check fails with the unavailable message.
        check(
            connection?.vendorId == request.device.vendorId &&
                connection.productId == request.device.productId,
        ) {
            context.getString(R.string.setting_ui_selected_printer_is_unavailable)
        }
        val coordinator = CorePrintCoordinatorStore.get()
        check(
            coordinator.saveNewUsbDevice(device) {
                execution.validate(request, context)
            },
        ) { context.getString(R.string.setting_usb_printer_already_configured) }
        if (state.isKdsDevice && updateKdsAutoPrint) {
            KdsPrinterSettingsStore.saveAutoPrintOrder(
                context = context,
                enabled = state.kdsAutoPrintOrder,
                token = request.token,
            )
        }
        // This runs after the save, so a false result throws without anything here undoing the
        // stored printer.
        if (test) {
            check(coordinator.printTestPage(device.id)) {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_test_print_not_queued)
            }
        }
    }

    // Verifies the shop binding is unchanged and the requested USB printer is still the only matching attached device.
    private fun CoroutineContext.validate(
        request: UsbPrinterSetupRequest,
        context: Context,
    ) {
        // Throws CancellationException when the captured job is cancelled.
        ensureActive()
        ShopDataScope.requireUnchanged(request.token)
        val runtime = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()
        // This check has no message, so a mismatch throws with Kotlin's default "Check failed."
        // text.
        check(
            runtime != null &&
                runtime.shopId == request.token.shopId &&
                runtime.bindingGeneration == request.token.generation &&
                runtime.deviceTypeCode == request.localDeviceType.value,
        )
        val devices = context.getSystemService(Context.USB_SERVICE)
            ?.let { it as? UsbManager }
            ?.deviceList
            ?.values
            .orEmpty()
            .filter {
                it.vendorId == request.device.vendorId &&
                    it.productId == request.device.productId
            }
        // Exactly one attached device may match the vendor and product ids. Zero matches
        // (including a missing USB service) fail, as do two identical printers or one whose path
        // or id changed.
        check(
            devices.size == 1 &&
                devices.single().deviceName == request.path &&
                devices.single().deviceId == request.connectionId,
        ) { context.getString(R.string.setting_ui_selected_printer_is_unavailable) }
    }
}
