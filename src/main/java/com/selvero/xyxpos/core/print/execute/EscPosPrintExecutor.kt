/*
 * Sends print data to physical printers over built-in, USB, TCP, Bluetooth and serial links, and
 * opens a receipt printer's cash drawer. Each public entry point first calls
 * PrinterFailureCircuitBreaker.requireAvailable, then renders or picks the bytes and hands them to
 * writeRenderedBytes, which repeats the write per copy and reports success or failure back to the
 * breaker. writeBytes chooses the route: label hardware always goes through the PrinterInstance
 * SDK, and other hardware is dispatched by connection type. Companion-object locks are shared by
 * every executor instance, so built-in, USB, label and permission work is serialized process-wide.
 * Every call blocks, including sleeps between receipt copies and up to 30 s waiting for USB
 * permission.
 */
package com.selvero.xyxpos.core.print.execute

import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.IntentCompat
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.print.builtin.BuiltInPrinterSupport
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.print.resolve.ResolvedPrinterTarget
import com.selvero.xyxpos.core.print.usb.UsbPrinterAutoRegistrar
import com.selvero.xyxpos.core.print.usb.UsbPrinterDiscovery
import com.fenravel.smartpos.sdk.DeviceNative
import com.printer.sdk.PrinterInstance
import java.io.File
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * ESC/POS 打印执行器，负责将渲染好的打印数据写入各类打印机连接。
 */
class EscPosPrintExecutor(
    private val renderer: EscPosPrintRenderer = EscPosPrintRenderer()
) {

    /**
     * Runs the availability check on target.device before rendering, so a rejected device never
     * renders. An exception thrown by the renderer propagates without being recorded as a device
     * failure, because only writeRenderedBytes records failures. The number of copies comes from
     * the resolved target.
     */
    fun execute(
        target: ResolvedPrinterTarget,
        request: PrintRequest
    ) {
        PrinterFailureCircuitBreaker.requireAvailable(target.device)

        val payload = renderer.render(target, request)
        writeRenderedBytes(
            device = target.device,
            bytes = payload,
            copies = target.copies
        )
    }

    /**
     * Same flow as execute for a bare device config: the device itself is rendered, and copies
     * defaults to 1 when the caller omits it.
     */
    fun executeDevice(
        device: PrinterDeviceConfig,
        request: PrintRequest,
        copies: Int = 1
    ) {
        PrinterFailureCircuitBreaker.requireAvailable(device)

        writeRenderedBytes(
            device = device,
            bytes = renderer.render(device, request),
            copies = copies
        )
    }

    /**
     * Both capability checks throw before the breaker is consulted, so a misconfigured printer is
     * rejected without a failure being recorded. The fixed pulse bytes bypass the renderer and are
     * written exactly once.
     */
    fun openCashDrawer(device: PrinterDeviceConfig) {
        val receipt = device.hardware as? PrinterHardwareSpec.Receipt
            ?: throw IllegalStateException("仅小票机支持打开钱箱")
        if (!receipt.supportsCashDrawer) {
            throw IllegalStateException("当前小票机未配置钱箱能力")
        }
        PrinterFailureCircuitBreaker.requireAvailable(device)
        writeRenderedBytes(
            device = device,
            bytes = CASH_DRAWER_PULSE_BYTES,
            copies = 1
        )
    }

    private fun writeRenderedBytes(
        device: PrinterDeviceConfig,
        bytes: ByteArray,
        copies: Int
    ) {
        // Empty output returns before any I/O and leaves the breaker state untouched, neither
        // reset nor recorded.
        if (bytes.isEmpty()) {
            return
        }
        try {
            // Non-positive counts still print once: copies 0 or -2 gives 1 write, while copies 3
            // gives 3 writes.
            repeat(copies.coerceAtLeast(1)) {
                writeBytes(device = device, bytes = bytes)
                // Receipt printers sleep 1000 ms after every copy, including the last one, so 3
                // receipt copies add about 3 s on top of the write time.
                if (device.hardware is PrinterHardwareSpec.Receipt) {
                    SystemClock.sleep(RECEIPT_TASK_INTERVAL_MILLIS)
                }
            }
            // The reset only happens after all copies succeed; a failure on copy 2 of 3 is
            // recorded even though copy 1 already printed.
            PrinterFailureCircuitBreaker.reset(device.id)
        } catch (throwable: Throwable) {
            // Every Throwable is recorded against the device and then rethrown unchanged, so
            // callers still see the original error.
            PrinterFailureCircuitBreaker.recordFailure(device, throwable)
            throw throwable
        }
    }

    private fun writeBytes(
        device: PrinterDeviceConfig,
        bytes: ByteArray
    ) {
        val connection = device.connection
        // Label hardware is checked before the connection type, so even a BuiltIn or Serial label
        // printer goes through the SPRT path rather than the raw writers below.
        if (device.hardware is PrinterHardwareSpec.Label) {
            writeSprtLabel(connection, bytes)
            return
        }
        when (connection) {
            is PrinterConnectionConfig.BuiltIn -> {
                writeBuiltInReceipt(bytes = bytes)
            }

            is PrinterConnectionConfig.Usb -> {
                writeUsb(
                    bytes = bytes,
                    target = connection
                )
            }

            is PrinterConnectionConfig.Tcp -> {
                writeTcp(
                    connection = connection,
                    bytes = bytes
                )
            }

            is PrinterConnectionConfig.Bluetooth -> {
                writeBluetooth(
                    connection = connection,
                    bytes = bytes
                )
            }

            is PrinterConnectionConfig.Serial -> {
                writeSerial(
                    connection = connection,
                    bytes = bytes
                )
            }

            is PrinterConnectionConfig.Unknown -> {
                throw IllegalStateException("未知打印连接类型：${connection.rawType}")
            }
        }
    }

    private fun writeBuiltInReceipt(bytes: ByteArray) {
        // The lock makes concurrent built-in writes from any executor wait for each other. Any
        // failure is rewrapped with its cause, and a blank message is replaced by a fixed fallback
        // text.
        synchronized(BUILT_IN_PRINT_LOCK) {
            runCatching {
                BuiltInPrinterSupport.write(bytes = bytes)
            }.getOrElse { throwable ->
                throw IllegalStateException(
                    "内置串口打印失败：${throwable.message.orEmpty().ifBlank { "未知错误" }}",
                    throwable
                )
            }
        }
    }

    private fun writeTcp(
        connection: PrinterConnectionConfig.Tcp,
        bytes: ByteArray
    ) {
        // A missing port falls back to 9100.
        val port = connection.port ?: DEFAULT_TCP_PORT
        // use closes the socket on every exit path. The 1500 ms limit covers only connect, while
        // the 30000 ms deadline covers connect plus write and is given socket::close as its
        // closing action.
        Socket().use { socket ->
            PrinterConnectionDeadline.run(CONNECTION_IO_TIMEOUT_MILLIS, socket::close) {
                socket.connect(
                    InetSocketAddress(connection.host, port),
                    CONNECT_TIMEOUT_MILLIS
                )
                socket.getOutputStream().use { output ->
                    output.write(bytes)
                    output.flush()
                }
            }
        }
    }

    private fun writeBluetooth(
        connection: PrinterConnectionConfig.Bluetooth,
        bytes: ByteArray
    ) {
        val context = CoreDatabaseManager.applicationContext
        val device = resolveBluetoothDevice(
            context = context,
            macAddress = connection.macAddress.orEmpty().ifBlank { connection.rawIdentifier.orEmpty() },
            deviceName = "蓝牙打印机"
        )
        // The socket is closed on both the failure and success paths, and errors from close are
        // swallowed so they cannot replace the real write error.
        val socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID)
        runCatching {
            PrinterConnectionDeadline.run(CONNECTION_IO_TIMEOUT_MILLIS, socket::close) {
                socket.connect()
                socket.outputStream.use { output ->
                    output.write(bytes)
                    output.flush()
                }
            }
        }.getOrElse { throwable ->
            runCatching { socket.close() }
            throw throwable
        }
        runCatching { socket.close() }
    }

    private fun writeSerial(
        connection: PrinterConnectionConfig.Serial,
        bytes: ByteArray
    ) {
        // The native library must be loaded before any DeviceNative call below.
        ensureFenraVelNativeLoaded()
        val baudRate = connection.baudRate ?: DEFAULT_SERIAL_BAUD_RATE
        // A blank path means the built-in node. Only that node is probed, and a negative probe
        // result aborts before the port is opened.
        val path = connection.path.ifBlank { BUILTIN_SERIAL_NODE }
        // The write budget is derived from both the payload size and the effective baud rate, for
        // example 115200 when none is configured, and it is fixed before the port is opened.
        val writeDeadline = PrinterWriteDeadline(
            printerWriteBudgetMillis(
                bytes = bytes.size,
                baudRate = baudRate
            )
        )
        if (
            path == BUILTIN_SERIAL_NODE &&
            DeviceNative.nativePrinterProbe() < 0
        ) {
            throw IllegalStateException("内置串口打印机探测失败")
        }

        // A null descriptor aborts. Once opened, the descriptor is closed on both paths, with
        // close errors ignored.
        val fileDescriptor = DeviceNative.nativeSerialPortOpen(
            path,
            baudRate,
            8,
            1,
            'N',
            'S'
        ) ?: throw IllegalStateException("串口打印机打开失败: $path")
        runCatching {
            SerialPrinterIo.write(
                fd = fileDescriptor,
                bytes = bytes,
                offset = 0,
                count = bytes.size,
                deadline = writeDeadline
            )
        }.getOrElse { throwable ->
            runCatching { DeviceNative.nativeSerialPortClose(fileDescriptor) }
            throw throwable
        }
        runCatching { DeviceNative.nativeSerialPortClose(fileDescriptor) }
    }

    private fun writeUsb(
        bytes: ByteArray,
        target: PrinterConnectionConfig.Usb?
    ) {
        val context = CoreDatabaseManager.applicationContext
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // A configured target matches by vendor and product id; a null target falls back to the
        // first device with a writable interface. Permission is secured before interfaces are
        // inspected.
        val device = resolveUsbDevice(
            usbManager = usbManager,
            target = target
        ) ?: throw IllegalStateException("未找到可用 USB 打印机")

        ensureUsbPermission(
            context = context,
            usbManager = usbManager,
            device = device
        )

        val usbInterface = UsbPrinterDiscovery.findWritableInterface(device)
            ?: throw IllegalStateException("USB 打印机未找到打印接口")
        val endpoint = UsbPrinterDiscovery.findWriteEndpoint(usbInterface)
            ?: throw IllegalStateException("USB 打印机未找到写入端点")

        // The lock spans open, claim, transfer, release and close, so only one USB print session
        // is active at a time. The deadline is created inside the lock, so time spent waiting for
        // it does not consume the write budget.
        synchronized(USB_PRINT_LOCK) {
            val writeDeadline = PrinterWriteDeadline(
                printerWriteBudgetMillis(bytes = bytes.size)
            )
            val connection = usbManager.openDevice(device)
                ?: throw IllegalStateException("USB 打印机打开失败")
            runCatching {
                // The second argument true forces the claim, detaching any kernel driver that
                // holds the interface.
                if (!connection.claimInterface(usbInterface, true)) {
                    throw IllegalStateException("USB 打印机接口占用失败")
                }
                // The payload is sent in chunks no larger than the endpoint's maximum packet size.
                // Each transfer reads from the same array at the given offset, and the retry
                // callback only logs the offset, chunk length and attempt number.
                writeUsbPrinterPayload(
                    bytes = bytes,
                    packetSize = endpoint.maxPacketSize,
                    deadline = writeDeadline,
                    transfer = { offset, length, bulkTimeoutMillis ->
                        connection.bulkTransfer(
                            endpoint,
                            bytes,
                            offset,
                            length,
                            bulkTimeoutMillis
                        )
                    },
                    retry = { offset, length, attempt ->
                        CoreLogger.w(
                            TAG,
                            "USB打印块未写出，原块重试 device=${device.deviceName} " +
                                "vid=${device.vendorId} pid=${device.productId} " +
                                "offset=$offset/${bytes.size} chunk=$length attempt=$attempt"
                        )
                    }
                )
            }.getOrElse { throwable ->
                runCatching { connection.releaseInterface(usbInterface) }
                // On failure the interface is released and the connection closed before
                // rethrowing, mirroring the success path below.
                connection.close()
                throw throwable
            }
            runCatching { connection.releaseInterface(usbInterface) }
            connection.close()
        }
    }

    private fun writeSprtLabel(
        connection: PrinterConnectionConfig,
        bytes: ByteArray
    ) {
        // SPRT PrinterInstance 内部状态是进程单例，必须串行化到连接关闭
        // 之后，不能让新 Job 复用同一个未关闭 session。
        synchronized(SPRT_LABEL_PRINT_LOCK) {
            writeSprtLabelLocked(
                connection = connection,
                bytes = bytes
            )
        }
    }

    private fun writeSprtLabelLocked(
        connection: PrinterConnectionConfig,
        bytes: ByteArray
    ) {
        val context = CoreDatabaseManager.applicationContext
        // The SDK receives a main-looper Handler for its callbacks.
        val handler = Handler(Looper.getMainLooper())
        // The flag marks USB-backed instances so that the reflective open is tried first for them.
        var usingFastUsbConnection = false
        val printer = when (connection) {
            PrinterConnectionConfig.BuiltIn -> {
                val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                // A BuiltIn label connection is served by the first USB device that exposes a
                // writable interface.
                val device = resolveUsbDevice(usbManager, null)
                    ?: throw IllegalStateException("未找到可用 USB 标签打印机")
                ensureUsbPermission(
                    context = context,
                    usbManager = usbManager,
                    device = device
                )
                usingFastUsbConnection = true
                PrinterInstance.getPrinterInstance(context, device, handler)
            }

            is PrinterConnectionConfig.Usb -> {
                val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                val device = resolveUsbDevice(usbManager, connection)
                    ?: throw IllegalStateException("未找到指定 USB 标签打印机")
                ensureUsbPermission(
                    context = context,
                    usbManager = usbManager,
                    device = device
                )
                usingFastUsbConnection = true
                PrinterInstance.getPrinterInstance(context, device, handler)
            }

            is PrinterConnectionConfig.Tcp -> {
                PrinterInstance.getPrinterInstance(
                    connection.host,
                    connection.port ?: DEFAULT_TCP_PORT,
                    handler
                )
            }

            is PrinterConnectionConfig.Bluetooth -> {
                val device = resolveBluetoothDevice(
                    context = context,
                    macAddress = connection.macAddress.orEmpty().ifBlank { connection.rawIdentifier.orEmpty() },
                    deviceName = "蓝牙标签打印机"
                )
                PrinterInstance.getPrinterInstance(device, handler)
            }

            is PrinterConnectionConfig.Serial -> {
                val path = connection.path.ifBlank { BUILTIN_SERIAL_NODE }
                PrinterInstance.getPrinterInstance(
                    File(path),
                    connection.baudRate ?: DEFAULT_SERIAL_BAUD_RATE,
                    0,
                    0,
                    handler
                )
            }

            is PrinterConnectionConfig.Unknown -> {
                throw IllegalStateException("未知标签打印连接类型：${connection.rawType}")
            }
        }
        // Publishes this instance into the SDK's static slot. It is cleared on both exit paths,
        // but only if the slot still holds this instance.
        PrinterInstance.mPrinter = printer
        runCatching {
            val writeOperation = {
                val opened = if (usingFastUsbConnection) {
                    // If the reflective open returns false, the SDK's own openConnection is tried
                    // as a fallback.
                    openSprtUsbConnectionByReflection(printer) || printer.openConnection()
                } else {
                    printer.openConnection()
                }
                if (!opened) {
                    throw IllegalStateException("SPRT 标签打印机连接失败")
                }
                val written = printer.sendBytesData(bytes)
                if (written != bytes.size) {
                    throw IllegalStateException("SPRT 标签打印数据写入失败: $written/${bytes.size}")
                }
            }
            // Only TCP and Bluetooth runs are bounded by the 30 s deadline with closeConnection as
            // the closing action; USB, serial and BuiltIn writes run without one.
            if (
                connection is PrinterConnectionConfig.Tcp ||
                connection is PrinterConnectionConfig.Bluetooth
            ) {
                PrinterConnectionDeadline.run(
                    timeoutMillis = CONNECTION_IO_TIMEOUT_MILLIS,
                    closeConnection = printer::closeConnection,
                    write = writeOperation
                )
            } else {
                writeOperation()
            }
        }.getOrElse { throwable ->
            runCatching { printer.closeConnection() }
            if (PrinterInstance.mPrinter == printer) {
                PrinterInstance.mPrinter = null
            }
            throw throwable
        }
        runCatching { printer.closeConnection() }
        if (PrinterInstance.mPrinter == printer) {
            PrinterInstance.mPrinter = null
        }
    }

    /**
     * 通过反射直接调用 SDK 内部 port 的 open 方法打开 USB 连接；
     * port 为空或反射失败时返回 false。
     */
    private fun openSprtUsbConnectionByReflection(printer: PrinterInstance): Boolean {
        // Returns true only when the port field is non-null and its open method was invoked
        // without throwing; the value returned by open itself is ignored. Any reflection or
        // invocation error is logged and yields false.
        return runCatching {
            val portField = printer.javaClass.getDeclaredField("port").apply {
                isAccessible = true
            }
            val port = portField[printer]
            if (port != null) {
                val openMethod = port.javaClass.getDeclaredMethod("open").apply {
                    isAccessible = true
                }
                openMethod.invoke(port)
            }
            port != null
        }.onFailure { throwable ->
            CoreLogger.w(TAG, "SPRT USB 标签打印反射打开失败: ${throwable.message.orEmpty()}")
        }.getOrDefault(false)
    }

    private fun ensureUsbPermission(
        context: Context,
        usbManager: UsbManager,
        device: UsbDevice
    ) {
        // Fast path without locking when permission is already held.
        if (usbManager.hasPermission(device)) {
            return
        }
        // 授权申请串行进行，加锁后再次确认是否已获授权。
        synchronized(USB_PERMISSION_LOCK) {
            if (usbManager.hasPermission(device)) {
                return
            }
            requestUsbPermissionAndWait(
                context = context,
                usbManager = usbManager,
                device = device
            )
        }
    }

    /**
     * Checked first in resolveBluetoothDevice, before any adapter access.
     */
    private fun ensureBluetoothConnectPermission(context: Context) {
        if (!CorePermissionManager.canConnectBluetooth(context)) {
            throw IllegalStateException("缺少蓝牙打印权限 BLUETOOTH_CONNECT")
        }
    }

    private fun resolveBluetoothDevice(
        context: Context,
        macAddress: String,
        deviceName: String
    ): BluetoothDevice {
        // Checks run in a fixed order: permission, blank address, adapter presence, adapter
        // enabled, then address parsing. The first one that fails determines the message the
        // caller sees.
        ensureBluetoothConnectPermission(context)
        if (macAddress.isBlank()) {
            throw IllegalStateException("${deviceName}地址为空")
        }
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?: throw IllegalStateException("当前设备不支持蓝牙")
        if (!bluetoothAdapter.isEnabled) {
            throw IllegalStateException("蓝牙未开启，无法连接${deviceName}")
        }
        return runCatching {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that error
            // is rewrapped with its message.
            bluetoothAdapter.getRemoteDevice(macAddress)
        }.getOrElse { throwable ->
            throw IllegalStateException("${deviceName}地址无效: ${throwable.message.orEmpty()}")
        }
    }

    private fun ensureFenraVelNativeLoaded() {
        // Double-checked loading on the volatile flag. When loading fails the flag stays false, so
        // the next serial print tries to load again.
        if (fenraVelNativeLoaded) return
        synchronized(EscPosPrintExecutor::class.java) {
            if (fenraVelNativeLoaded) return
            runCatching {
                System.loadLibrary("fenravel-smartpos")
            }.onSuccess {
                fenraVelNativeLoaded = true
            }.onFailure { throwable ->
                throw IllegalStateException("串口打印 native 库加载失败: ${throwable.message.orEmpty()}")
            }
        }
    }

    private fun resolveUsbDevice(
        usbManager: UsbManager,
        target: PrinterConnectionConfig.Usb?
    ): UsbDevice? {
        // A null device list is treated as empty, so the lookups below return null.
        val devices = usbManager.deviceList?.values.orEmpty()
        if (target != null) {
            // When several attached devices share the ids, the first one in map order wins.
            return devices.firstOrNull { candidate ->
                target.vendorId == candidate.vendorId &&
                    target.productId == candidate.productId
            }
        }
        // When a target is given but no device matches its vendor/product id, null is returned.
        // Without a target, this picks the first device that has a writable interface.
        return devices.firstOrNull { candidate ->
            UsbPrinterDiscovery.findWritableInterface(candidate) != null
        }
    }

    /**
     * Blocks until the system reports the user's choice or 30 s pass. The receiver runs on its own
     * HandlerThread, so delivery does not depend on the caller's thread, which is blocked in
     * await.
     */
    private fun requestUsbPermissionAndWait(
        context: Context,
        usbManager: UsbManager,
        device: UsbDevice
    ) {
        val applicationContext = context.applicationContext
        val latch = CountDownLatch(1)
        val callbackThread = HandlerThread("usb-printer-permission").apply { start() }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Broadcasts with another action, with no device extra, or for another device id
                // are ignored, so the wait continues.
                if (intent?.action != ACTION_USB_PERMISSION) {
                    return
                }
                val usbDevice = IntentCompat.getParcelableExtra(
                    intent,
                    UsbManager.EXTRA_DEVICE,
                    UsbDevice::class.java
                ) ?: return
                if (usbDevice.deviceId != device.deviceId) {
                    return
                }
                // A grant also triggers auto-registration. The latch is released on both grant and
                // denial, and a denial is detected afterwards by the hasPermission check.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    UsbPrinterAutoRegistrar.requestRegistration(applicationContext)
                }
                latch.countDown()
            }
        }
        runCatching {
            val filter = IntentFilter(ACTION_USB_PERMISSION)
            // From API 33 the overload taking RECEIVER_NOT_EXPORTED is used, so other apps cannot
            // deliver this action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(
                    receiver,
                    filter,
                    null,
                    Handler(callbackThread.looper),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                applicationContext.registerReceiver(
                    receiver,
                    filter,
                    null,
                    Handler(callbackThread.looper)
                )
            }
            // FLAG_MUTABLE on API 31+ lets the system add the device and granted extras to the
            // broadcast intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    0
                }
            // Using deviceId as the request code keeps a separate PendingIntent per device.
            val pendingIntent = PendingIntent.getBroadcast(
                applicationContext,
                device.deviceId,
                Intent(ACTION_USB_PERMISSION).setPackage(applicationContext.packageName),
                flags
            )
            usbManager.requestPermission(device, pendingIntent)
            CoreLogger.i(
                TAG,
                "等待 USB 打印机授权 vendor=${device.vendorId} product=${device.productId}"
            )
            // A timeout and a denial throw different messages. In both cases the receiver is
            // unregistered and the thread quit before rethrowing.
            check(latch.await(USB_PERMISSION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                "USB 打印机授权超时"
            }
            check(usbManager.hasPermission(device)) { "USB 打印机授权被拒绝" }
        }.getOrElse { throwable ->
            runCatching { applicationContext.unregisterReceiver(receiver) }
            callbackThread.quitSafely()
            throw throwable
        }
        runCatching { applicationContext.unregisterReceiver(receiver) }
        callbackThread.quitSafely()
    }

    private companion object {
        const val DEFAULT_TCP_PORT = 9100
        /**
         * Bounds only the TCP connect step; the overall connect-plus-write limit is
         * CONNECTION_IO_TIMEOUT_MILLIS.
         */
        const val CONNECT_TIMEOUT_MILLIS = 1_500
        const val DEFAULT_SERIAL_BAUD_RATE = 115_200
        const val BUILTIN_SERIAL_NODE = "/dev/printer"
        const val TAG = "EscPosPrintExecutor"
        const val ACTION_USB_PERMISSION = "com.selvero.xyxpos.core.print.USB_PERMISSION"
        const val USB_PERMISSION_TIMEOUT_MILLIS = 30_000L
        const val RECEIPT_TASK_INTERVAL_MILLIS = 1_000L
        const val CONNECTION_IO_TIMEOUT_MILLIS = 30_000L
        val BLUETOOTH_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        /**
         * These locks live in the companion object, so they serialize work across all executor
         * instances in the process.
         */
        val BUILT_IN_PRINT_LOCK = Any()
        val USB_PRINT_LOCK = Any()
        val SPRT_LABEL_PRINT_LOCK = Any()
        val USB_PERMISSION_LOCK = Any()
        @Volatile
        var fenraVelNativeLoaded = false

        /**
         * Sent as-is by openCashDrawer, with no rendering.
         */
        val CASH_DRAWER_PULSE_BYTES = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())
    }
}
