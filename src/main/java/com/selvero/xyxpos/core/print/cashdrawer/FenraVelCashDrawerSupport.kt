/*
 * Detects a vendor cash drawer channel by checking for device files and fires the vendor SDK's
 * open commands. isAvailable is the shared probe, and open refuses to run unless it passes.
 */
package com.selvero.xyxpos.core.print.cashdrawer

import com.selvero.xyxpos.core.log.CoreLogger
import com.fenravel.smartpos.sdk.cashdrawer.CashDrawer
import java.io.File

object FenraVelCashDrawerSupport {

    private const val TAG = "FenraVelCashDrawer"

    private val builtInCashDrawerFile: File = File("/dev/cashbox_io")
    /**
     * Ten USB candidates, ttyCB0 through ttyCB9.
     */
    private val usbCashDrawerFiles: List<File> = (0..9).map { index ->
        File("/dev/ttyCB$index")
    }

    fun isAvailable(): Boolean {
        // True if the built-in node or any one USB node exists.
        return builtInCashDrawerFile.exists() || usbCashDrawerFiles.any(File::exists)
    }

    fun open() {
        // Throws IllegalStateException when no channel file is present, so no SDK command is sent.
        check(isAvailable()) { "当前设备未检测到内置钱箱通道" }
        // 依次发送厂商 SDK 提供的两种开钱箱命令。
        CashDrawer.open()
        CashDrawer.openEx()
        // The flags are re-probed here, so they reflect the files after the commands were sent.
        CoreLogger.i(
            tag = TAG,
            message = "vendor cash drawer command sent builtIn=${builtInCashDrawerFile.exists()} usb=${usbCashDrawerFiles.any(File::exists)}"
        )
    }
}
