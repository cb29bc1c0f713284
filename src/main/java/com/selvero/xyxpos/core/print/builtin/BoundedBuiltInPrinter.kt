/*
 * Adapts the vendor Printer interface to a serial device node, so that opening and every write run
 * under one shared PrinterWriteDeadline. open probes the built-in printer, opens the port and
 * stores its descriptor. write passes that descriptor and the deadline to SerialPrinterIo, and
 * close releases the descriptor. Calls must go open, then write, then close, because write fails
 * with an error while no descriptor is held.
 */
package com.selvero.xyxpos.core.print.builtin

import com.selvero.xyxpos.core.print.execute.PrinterWriteDeadline
import com.selvero.xyxpos.core.print.execute.SerialPrinterIo
import com.fenravel.smartpos.sdk.DeviceNative
import com.fenravel.smartpos.sdk.printer.Printer
import java.io.FileDescriptor

internal class BoundedBuiltInPrinter(
    private val deadline: PrinterWriteDeadline
) : Printer {
    private var descriptor: FileDescriptor? = null

    override fun getType(): Int = 2

    override fun open() {
        deadline.remainingMillis()
        check(DeviceNative.nativePrinterProbe() >= 0) { "built-in printer probe failed" }
        descriptor = DeviceNative.nativeSerialPortOpen(
            "/dev/printer",
            115200,
            8,
            1,
            'N',
            'S'
        ) ?: error("Required value was null.")
        deadline.remainingMillis()
    }

    override fun write(bytes: ByteArray, length: Int) {
        SerialPrinterIo.write(
            fd = descriptor ?: error("Required value was null."),
            bytes = bytes,
            offset = 0,
            count = length,
            deadline = deadline
        )
    }

    override fun read(bytes: ByteArray, length: Int): Int {
        throw UnsupportedOperationException("receipt writer does not read printer status")
    }

    override fun selectBuiltInPrinter() = Unit

    override fun close() {
        val openedDescriptor = descriptor
        // The field is cleared before the native close, so a second close does nothing even if the
        // first native close threw.
        descriptor = null
        if (openedDescriptor != null) {
            DeviceNative.nativeSerialPortClose(openedDescriptor)
        }
    }
}
