/*
 * Detects, prepares and writes to the built-in printer through its device nodes. It counts as
 * available when at least one probe port node and one printer port node exist. Preparation also
 * opens and closes the printer port at 115200 baud and selects the built-in printer, and it
 * returns false instead of throwing. write checks availability, builds a deadline sized from the
 * payload, sends the bytes through a PrinterManager wrapping BoundedBuiltInPrinter, and always
 * disconnects at the end.
 */
package com.selvero.xyxpos.core.print.builtin

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.execute.PrinterWriteDeadline
import com.selvero.xyxpos.core.print.execute.printerWriteBudgetMillis
import com.fenravel.smartpos.sdk.printer.PrinterManager
import com.fenravel.smartpos.sdk.printer.SerialPortPrinter
import com.fenravel.smartpos.sdk.serialport.SerialPort
import java.io.File

internal object BuiltInPrinterSupport {
    private const val TAG = "BuiltInPrinterSupport"
    private const val BUILT_IN_BAUD_RATE = 115200

    /**
     * Each node is listed with and without the leading slash, and any one that exists is enough.
     */
    private val probePortCandidates = listOf(
        "/dev/ttyS3",
        "/dev/ttyS9",
        "dev/ttyS3",
        "dev/ttyS9"
    )

    private val printerPortCandidates = listOf(
        "/dev/printer",
        "dev/printer"
    )

    fun isAvailable(): Boolean {
        return probePortCandidates.any { path ->
            File(path).exists()
        } && printerPortFileOrNull() != null
    }

    /**
     * Unlike write, this reports failure as false and logs the reason rather than throwing.
     */
    fun prepareBuiltInPrinter(): Boolean {
        val printerPort = printerPortFileOrNull() ?: return false
        val probePortExists = probePortCandidates.any { path ->
            File(path).exists()
        }
        if (!probePortExists) {
            return false
        }
        return runCatching {
            SerialPort(
                printerPort,
                BUILT_IN_BAUD_RATE,
                8,
                1,
                'N',
                'S'
            ).close()
            SerialPortPrinter().selectBuiltInPrinter()
            true
        }.onFailure { error ->
            CoreLogger.w(
                TAG,
                "内置打印机初始化失败: ${error.message.orEmpty()}"
            )
        }.getOrDefault(false)
    }

    fun write(bytes: ByteArray) {
        check(isAvailable()) { "内置打印机节点不存在" }
        // The budget comes from bytes.size, and this single deadline bounds both open and every
        // write inside BoundedBuiltInPrinter.
        val deadline = PrinterWriteDeadline(printerWriteBudgetMillis(bytes.size))
        val printerManager = PrinterManager(BoundedBuiltInPrinter(deadline), 0)
        try {
            printerManager.connect()
            CoreLogger.i(TAG, "内置打印机 SDK 连接成功")
            printerManager.sendCmd(bytes)
            CoreLogger.i(TAG, "内置打印机 SDK 数据发送完成: bytes=${bytes.size}")
        } catch (error: Throwable) {
            // Any connect or send failure is rethrown as IllegalStateException, with the original
            // error as its cause.
            throw IllegalStateException("内置打印机 SDK 连接或发送失败", error)
        } finally {
            // Disconnect errors are swallowed, so they neither replace the original exception nor
            // turn a successful send into a failure.
            runCatching { printerManager.disconnect() }
        }
    }

    /**
     * Returns the first candidate that exists, so the absolute path wins when both resolve.
     */
    private fun printerPortFileOrNull(): File? {
        return printerPortCandidates.firstOrNull { path ->
            File(path).exists()
        }?.let(::File)
    }
}
