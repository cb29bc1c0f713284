// Stand-in for the FenraVel SmartPOS vendor SDK (com.fenravel.smartpos.sdk.printer), which no
// registry here serves: drives a Printer — connect opens it, sendCmd writes the whole command,
// disconnect closes it. Failures of the Printer pass through unchanged.
package com.fenravel.smartpos.sdk.printer;

public class PrinterManager {
    private final Printer printer;

    /** mode is accepted for the SDK's signature; the stand-in has one way of driving a printer. */
    public PrinterManager(Printer printer, int mode) {
        this.printer = printer;
    }

    public void connect() {
        printer.open();
    }

    public void sendCmd(byte[] command) {
        printer.write(command, command.length);
    }

    public void disconnect() {
        printer.close();
    }
}
