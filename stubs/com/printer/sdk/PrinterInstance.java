// Stand-in for the SPRT label-printer SDK's PrinterInstance (com.printer.sdk), which no registry here
// serves: one connection to a label printer that takes raw command bytes (TSPL from the app).
// TCP connects a java.net.Socket to host:port; USB claims the device's bulk OUT interface through
// UsbManager; Bluetooth opens an RFCOMM socket on the Serial Port Profile; serial writes to the device
// file given (no line settings: that needs the vendor's native code). Opening fails (false) where the
// device is absent or unreachable. The Handler is accepted for the SDK's signatures; the stand-in
// posts nothing to it.
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

public class PrinterInstance {
    /** The printer the SDK works with; the app points it at its current instance. */
    public static PrinterInstance mPrinter;

    /** Named port: the app opens USB connections through port.open() by reflection. */
    private final Port port;

    private PrinterInstance(Port port) {
        this.port = port;
    }

    public static PrinterInstance getPrinterInstance(Context context, UsbDevice device, Handler handler) {
        return new PrinterInstance(new UsbPort(context, device));
    }

    public static PrinterInstance getPrinterInstance(String host, int port, Handler handler) {
        return new PrinterInstance(new TcpPort(host, port));
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(new BluetoothPort(device));
    }

    /** baudRate and the two options are not applied: line settings need the vendor's native code. */
    public static PrinterInstance getPrinterInstance(File device, int baudRate, int option1, int option2,
            Handler handler) {
        return new PrinterInstance(new FilePort(device));
    }

    /** true when the connection is open (or was already). */
    public boolean openConnection() {
        return port.open();
    }

    /** The number of bytes sent: all of them, or -1 when not open or the write failed. */
    public int sendBytesData(byte[] data) {
        return port.write(data);
    }

    public void closeConnection() {
        port.close();
    }

    private abstract static class Port {
        abstract boolean open();

        abstract int write(byte[] data);

        abstract void close();
    }

    /** A port written through an OutputStream; subclasses open the stream. */
    private abstract static class StreamPort extends Port {
        OutputStream output;

        @Override
        synchronized int write(byte[] data) {
            if (output == null) {
                return -1;
            }
            try {
                output.write(data);
                output.flush();
                return data.length;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    private static final class TcpPort extends StreamPort {
        private static final int CONNECT_TIMEOUT_MILLIS = 5_000;
        private final String host;
        private final int portNumber;
        private Socket socket;

        TcpPort(String host, int portNumber) {
            this.host = host;
            this.portNumber = portNumber;
        }

        @Override
        synchronized boolean open() {
            if (socket != null) {
                return true;
            }
            Socket next = new Socket();
            try {
                next.connect(new InetSocketAddress(host, portNumber), CONNECT_TIMEOUT_MILLIS);
                output = next.getOutputStream();
                socket = next;
                return true;
            } catch (IOException | IllegalArgumentException e) {
                closeQuietly(next);
                return false;
            }
        }

        @Override
        void close() {
            // Not synchronized: closing the socket is how a blocked write is cut short.
            Socket current = socket;
            socket = null;
            output = null;
            closeQuietly(current);
        }
    }

    private static final class BluetoothPort extends StreamPort {
        private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        private final BluetoothDevice device;
        private BluetoothSocket socket;

        BluetoothPort(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        synchronized boolean open() {
            if (socket != null) {
                return true;
            }
            BluetoothSocket next = null;
            try {
                next = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                next.connect();
                output = next.getOutputStream();
                socket = next;
                return true;
            } catch (IOException | SecurityException e) {
                closeQuietly(next);
                return false;
            }
        }

        @Override
        void close() {
            BluetoothSocket current = socket;
            socket = null;
            output = null;
            closeQuietly(current);
        }
    }

    private static final class FilePort extends StreamPort {
        private final File device;

        FilePort(File device) {
            this.device = device;
        }

        @Override
        synchronized boolean open() {
            if (output != null) {
                return true;
            }
            if (!device.exists()) {
                return false;
            }
            try {
                output = new FileOutputStream(device, true);
                return true;
            } catch (IOException | SecurityException e) {
                return false;
            }
        }

        @Override
        synchronized void close() {
            OutputStream current = output;
            output = null;
            closeQuietly(current);
        }
    }

    private static final class UsbPort extends Port {
        private static final int TRANSFER_TIMEOUT_MILLIS = 5_000;
        private static final int MAX_CHUNK = 16 * 1024;
        private final Context context;
        private final UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint endpoint;

        UsbPort(Context context, UsbDevice device) {
            this.context = context;
            this.device = device;
        }

        @Override
        synchronized boolean open() {
            if (connection != null) {
                return true;
            }
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (manager == null || device == null) {
                return false;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                for (int e = 0; e < candidate.getEndpointCount(); e++) {
                    UsbEndpoint out = candidate.getEndpoint(e);
                    if (out.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && out.getDirection() == UsbConstants.USB_DIR_OUT) {
                        UsbDeviceConnection opened;
                        try {
                            opened = manager.openDevice(device);
                        } catch (SecurityException ex) {
                            return false;
                        }
                        if (opened == null) {
                            return false;
                        }
                        if (!opened.claimInterface(candidate, true)) {
                            opened.close();
                            return false;
                        }
                        connection = opened;
                        usbInterface = candidate;
                        endpoint = out;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        synchronized int write(byte[] data) {
            if (connection == null) {
                return -1;
            }
            int sent = 0;
            while (sent < data.length) {
                int length = Math.min(MAX_CHUNK, data.length - sent);
                int written = connection.bulkTransfer(endpoint, data, sent, length, TRANSFER_TIMEOUT_MILLIS);
                if (written <= 0) {
                    return -1;
                }
                sent += written;
            }
            return sent;
        }

        @Override
        synchronized void close() {
            if (connection == null) {
                return;
            }
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            usbInterface = null;
            endpoint = null;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing to do: the connection is gone either way.
        }
    }
}
