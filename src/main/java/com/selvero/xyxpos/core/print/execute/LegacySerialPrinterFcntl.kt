/*
 * Binds a native three-argument call and loads pos_serial_compat on the object's first use.
 */
package com.selvero.xyxpos.core.print.execute

internal object LegacySerialPrinterFcntl {
    external fun call(
        fd: Int,
        command: Int,
        flags: Int,
    ): Int

    init {
        System.loadLibrary("pos_serial_compat")
    }
}
