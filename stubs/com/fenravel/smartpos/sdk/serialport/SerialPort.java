// Stand-in for the FenraVel SmartPOS vendor SDK (com.fenravel.smartpos.sdk.serialport), which no
// registry here serves: a serial port is the device file, opened for reading and writing when
// constructed (throws when it is absent or cannot be opened). Line settings need the vendor's native
// code and are not applied.
package com.fenravel.smartpos.sdk.serialport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SerialPort {
    private final RandomAccessFile port;

    public SerialPort(File device, int baudRate, int dataBits, int stopBits, char parity, char flowControl)
            throws IOException {
        port = new RandomAccessFile(device, "rw");
    }

    public void close() throws IOException {
        port.close();
    }
}
