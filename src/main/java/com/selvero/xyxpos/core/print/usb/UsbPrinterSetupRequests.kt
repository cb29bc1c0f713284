/*
 * Holds a single process-wide UsbPrinterSetupQueue shared by all users of this object.
 */
package com.selvero.xyxpos.core.print.usb

object UsbPrinterSetupRequests {
    val queue = UsbPrinterSetupQueue()
}
