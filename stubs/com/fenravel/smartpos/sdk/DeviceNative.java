// Stand-in for the FenraVel SmartPOS vendor SDK's native device calls (com.fenravel.smartpos.sdk),
// which no registry here serves. Plain Java over the device files: the built-in printer is there when
// /dev/printer exists, and a serial port is the file at its path, opened for reading and writing.
// Line settings (baud rate, data/stop bits, parity, flow control) need the vendor's native code and
// are not applied.
package com.fenravel.smartpos.sdk;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.IdentityHashMap;
import java.util.Map;

public final class DeviceNative {
    private static final File PRINTER_NODE = new File("/dev/printer");
    /** Open ports by descriptor, so the file stays open until nativeSerialPortClose. */
    private static final Map<FileDescriptor, RandomAccessFile> OPEN_PORTS = new IdentityHashMap<>();

    private DeviceNative() {
    }

    /** 0 when the built-in printer node exists, -1 when this device has none. */
    public static int nativePrinterProbe() {
        return PRINTER_NODE.exists() ? 0 : -1;
    }

    /** Opens the port at path; null when it does not exist or cannot be opened. */
    public static FileDescriptor nativeSerialPortOpen(String path, int baudRate, int dataBits, int stopBits,
            char parity, char flowControl) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            RandomAccessFile port = new RandomAccessFile(file, "rw");
            FileDescriptor descriptor = port.getFD();
            synchronized (OPEN_PORTS) {
                OPEN_PORTS.put(descriptor, port);
            }
            return descriptor;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** Closes a port from nativeSerialPortOpen; an unknown descriptor is ignored. */
    public static void nativeSerialPortClose(FileDescriptor descriptor) throws IOException {
        RandomAccessFile port;
        synchronized (OPEN_PORTS) {
            port = OPEN_PORTS.remove(descriptor);
        }
        if (port != null) {
            port.close();
        }
    }
}
