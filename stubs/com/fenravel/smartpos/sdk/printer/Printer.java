// Stand-in for the FenraVel SmartPOS vendor SDK (com.fenravel.smartpos.sdk.printer), which no
// registry here serves: the printer connection the app implements and hands to PrinterManager.
package com.fenravel.smartpos.sdk.printer;

public interface Printer {
    int getType();

    void open();

    void write(byte[] bytes, int length);

    int read(byte[] bytes, int length);

    void selectBuiltInPrinter();

    void close();
}
