/*
 * Provides printer device options as composable state: empty at first, then the list read on the
 * IO dispatcher after a frame; a failed read is logged and leaves it empty.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.setting.PrinterConfigDialogStateFactory
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在下一帧之后于 IO 线程异步读取打印机硬件设备。 */
@Composable
internal fun rememberPrinterDeviceOptions(
    outputType: PrinterOutputType,
    connectionMethod: PrinterConnectionMethodOption
): List<PrinterDeviceOption> {
    val context = LocalContext.current
    // Any key change cancels the running read and starts a new one.
    return produceState(
        initialValue = emptyList<PrinterDeviceOption>(),
        context,
        outputType,
        connectionMethod
    ) {
        // The state outlives key changes, so old devices are cleared while the new read runs.
        value = emptyList()
        // Waits a frame so the empty list shows first.
        withFrameNanos { }
        try {
            value = withContext(Dispatchers.IO) {
                PrinterConfigDialogStateFactory.deviceOptions(context, outputType, connectionMethod)
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is not logged as a failure.
            throw error
        } catch (error: Exception) {
            CoreLogger.e(
                "PrinterDeviceOptions",
                "打印机硬件设备读取失败：type=$outputType connection=$connectionMethod",
                error
            )
        }
    }.value
}
