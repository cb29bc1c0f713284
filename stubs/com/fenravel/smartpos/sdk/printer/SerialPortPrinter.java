// Stand-in for the FenraVel SmartPOS vendor SDK (com.fenravel.smartpos.sdk.printer), which no
// registry here serves: selects the built-in printer as the receiver of the printer serial port.
// There is no switch to set here, so selecting only checks that the device has a built-in printer.
package com.fenravel.smartpos.sdk.printer;

import com.fenravel.smartpos.sdk.DeviceNative;

import java.io.IOException;

public class SerialPortPrinter {

    /** Throws when this device has no built-in printer (/dev/printer absent). */
    public void selectBuiltInPrinter() throws IOException {
        if (DeviceNative.nativePrinterProbe() < 0) {
            throw new IOException("no built-in printer: /dev/printer is absent");
        }
    }
}
