/*
 * Exposes this app's printers, error log, cached device registration and push-connection state to
 * other processes, and accepts test-print requests. A UriMatcher routes each call by exact path
 * under one authority. query builds MatrixCursors from core stores, insert on the print path runs
 * a test print, and openFile serves the error log file. Because onCreate does no setup, the
 * peripheral query and the test print first start logging, the database and printer
 * auto-registration themselves, logging each failure and continuing. Each printer row carries a
 * targetId of the form "ordersystem:printer:<id>", which executeTestPrint parses back to find the
 * printer.
 */
package com.selvero.xyxpos.ordersystem.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.log.CoreErrorLogProviderSupport
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import com.selvero.xyxpos.core.print.builtin.BuiltInPrinterAutoRegistrar
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.usb.UsbPrinterAutoRegistrar
import com.selvero.xyxpos.deviceprovidor.DmsProviderContract
import com.selvero.xyxpos.ordersystem.device.DeviceRegistrationResolver

import java.io.FileNotFoundException

import org.json.JSONObject

class AppDmsContentProvider : ContentProvider() {
    /**
     * Match codes returned by uriMatcher. They must stay distinct. An unregistered path yields
     * UriMatcher.NO_MATCH and reaches the else branches below.
     */
    private companion object {
        const val TAG = "AppDmsContentProvider"

        const val MATCH_PERIPHERALS = 1
        const val MATCH_ERROR_LOG = 2
        const val MATCH_PRINT = 3
        const val MATCH_DEVICE_REGISTRATION = 4
        const val MATCH_CATERING_CONNECTION = 5

    }

    private val authority = "com.selvero.xyxpos.ordersystem.dms.provider"
    /**
     * Paths are registered without wildcards, so only the exact path matches; "print/5" or
     * "peripherals/1" gets NO_MATCH.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(authority, "peripherals", MATCH_PERIPHERALS)
        addURI(authority, "error_log", MATCH_ERROR_LOG)
        addURI(authority, "print", MATCH_PRINT)
        addURI(authority, "catering_connection", MATCH_CATERING_CONNECTION)
        addURI(authority, "device_registration", MATCH_DEVICE_REGISTRATION)
    }

    /**
     * Returns true without initializing anything; each request initializes what it needs when it
     * runs.
     */
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val match = uriMatcher.match(uri)
        return when (match) {
            MATCH_PERIPHERALS -> queryPeripherals()

            MATCH_ERROR_LOG -> queryErrorLog()
            MATCH_DEVICE_REGISTRATION -> queryDeviceRegistration()
            // The cursor has one row holding 1 or 0. Example: mqttConnected false,
            // aliPushConnected true and SDK isConnected false gives 0; mqttConnected true gives 1
            // without consulting the SDK, because the OR short-circuits.
            MATCH_CATERING_CONNECTION -> {
                val cursor = MatrixCursor(DmsProviderContract.CateringConnectionColumns.ALL)
                val state = CoreServerPushConnectionMonitor.state.value
                // The Ali push channel only counts when it is also connected at the SDK level.
                val connected = state.mqttConnected || (state.aliPushConnected && isAliChannelConnected())
                cursor.addRow(arrayOf<Any>(if (connected) 1 else 0))
                cursor
            }

            else -> {
                // Unmatched URIs return a null cursor instead of throwing.
                Log.w(TAG, "DMS Provider unsupported query uri=$uri, match=$match")
                null
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val match = uriMatcher.match(uri)
        // A missing values object or missing targetId becomes "", which fails the prefix check in
        // executeTestPrint, so the result is null.
        val targetId = values?.getAsString("targetId").orEmpty()
        return when (match) {
            // Success is signalled by returning the request URI with "success" appended; any
            // failure returns null.
            MATCH_PRINT -> if (executeTestPrint(targetId)) Uri.withAppendedPath(uri, "success") else null
            else -> null
        }
    }

    /**
     * Delete and update change nothing and always report zero rows, and getType reports no MIME
     * type.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val match = uriMatcher.match(uri)
        // Only the error_log path can be opened; the mode argument is not inspected.
        if (match != MATCH_ERROR_LOG) {
            Log.w(TAG, "DMS Provider unsupported openFile uri=$uri, match=$match")
            throw FileNotFoundException("Unsupported uri: $uri")
        }
        return try {
            CoreErrorLogProviderSupport.openErrorLogFile(
                requireAppContext(),
                "app",
            )
        } catch (e: Exception) {
            Log.e(TAG, "DMS Provider openFile failed uri=$uri, error=${e.message}", e)
            // The exception is rethrown after logging, so the caller still sees the failure.
            throw e
        }
    }

    /**
     * Any exception from the push SDK is treated as a disconnected channel.
     */
    private fun isAliChannelConnected(): Boolean {
        return try {
            val pushService = PushServiceFactory.getPushControlService()
            pushService.isConnected
        } catch (e: Exception) {
            Log.e(TAG, "读取Catering阿里推送长连接状态失败", e)
            false
        }
    }

    /**
     * Steps run in a fixed order: logging, database, printer auto-registration, then reads from
     * the coordinator store. Each step is wrapped so a failure is logged and the query continues;
     * a failed device read yields an empty cursor.
     */
    private fun queryPeripherals(): MatrixCursor {
        val cursor = MatrixCursor(DmsProviderContract.PeripheralColumns.ALL)
        val context = requireAppContext()
        ensureCoreLogReady(context)
        runCatching {
            CoreDatabaseManager.init(context)
        }.onFailure { throwable ->
            Log.e(TAG, "Core database init failed", throwable)
        }
        // Built-in and USB printers are registered before the device list is read, presumably so
        // that printers found at this point appear in the same query.
        runCatching {
            BuiltInPrinterAutoRegistrar.registerReceiptPrinterIfAvailable()
            UsbPrinterAutoRegistrar.start(context)
        }.onFailure { throwable ->
            Log.w(TAG, "Auto register printers before DMS query failed", throwable)
        }

        val printerDevices = runCatching {
            CorePrintCoordinatorStore.get().getDevices()
        }.onFailure { throwable ->
            Log.e(TAG, "Query printer configs failed", throwable)
        }.getOrDefault(emptyList())
        // associateBy keeps the last status when two share a printerId. A device with no status
        // entry, or a failed status read, reports working as false.
        val runtimeMap = runCatching {
            CorePrintCoordinatorStore.get().getRuntimeStatuses()
                .associateBy { it.printerId }
        }.onFailure { throwable ->
            Log.w(TAG, "Query printer runtime statuses failed", throwable)
        }
            .getOrDefault(emptyMap())

        printerDevices.forEach { device ->
            val runtime = runtimeMap[device.id]
            addPrinterRow(
                cursor = cursor,
                device = device,
                isWorking = runtime?.isWorking == true,
            )
        }

        return cursor
    }

    /**
     * Unlike the peripheral query, nothing here is wrapped, so an exception from the error-log
     * support propagates to the caller.
     */
    private fun queryErrorLog(): Cursor {
        val context = requireAppContext()
        ensureCoreLogReady(context)
        return CoreErrorLogProviderSupport.queryErrorLog(
            context,
            "app",
            DmsProviderContract.ErrorLogColumns.ALL,
        )
    }

    /**
     * Returns an empty cursor when no device is cached or its id is null or not positive.
     * Otherwise it returns one row with the id as a string and the sn.
     */
    private fun queryDeviceRegistration(): Cursor {
        val cursor = MatrixCursor(DmsProviderContract.DeviceRegistrationColumns.ALL)
        val assignedDevice = DeviceRegistrationResolver.loadCachedAssignedDevice(requireAppContext())
        val deviceId = assignedDevice?.id
        if (assignedDevice != null && deviceId != null && deviceId > 0L) {
            cursor.addRow(
                arrayOf<Any?>(
                    deviceId.toString(),
                    assignedDevice.sn,
                ),
            )
        }
        return cursor
    }

    private fun executeTestPrint(targetId: String): Boolean {
        // Only targetIds produced by addPrinterRow are accepted.
        if (!targetId.startsWith("ordersystem:printer:")) {
            Log.w(TAG, "DMS test print ignored targetId=$targetId")
            return false
        }

        val context = requireAppContext()
        ensureCoreLogReady(context)
        runCatching {
            CoreDatabaseManager.init(context)
        }.onFailure { throwable ->
            Log.e(TAG, "Core database init before test print failed", throwable)
        }

        // Example: "ordersystem:printer:12" becomes 12. A non-numeric suffix becomes null.
        val printerId = targetId
            .removePrefix("ordersystem:printer:")
            .toLongOrNull()
        // getDevices is not wrapped here, so an exception from it propagates out of insert.
        val printer = CorePrintCoordinatorStore.get().getDevices().firstOrNull { it.id == printerId }
            ?: run {
                Log.w(TAG, "DMS test print target not found targetId=$targetId")
                return false
            }

        // Returns the Boolean from printTestPage. An exception is logged through CoreLogger and
        // becomes false.
        return runCatching {
            CorePrintCoordinatorStore.get().printTestPage(printer.id)
        }.onFailure { throwable ->
            CoreLogger.e(TAG, "DMS test print task enqueue failed targetId=$targetId", throwable)
        }.getOrDefault(false)
    }

    /**
     * Both initializations share one runCatching, so if CoreLogger.init throws,
     * CoreErrorLogStore.init is skipped for this call.
     */
    private fun ensureCoreLogReady(context: Context) {
        runCatching {
            CoreLogger.init(context, false)
            CoreErrorLogStore.init(
                context,
                "app",
            )
        }.onFailure { throwable ->
            Log.w(TAG, "Core log init before DMS query failed", throwable)
        }
    }

    /**
     * Values are positional and must follow the order of PeripheralColumns.ALL. The first value is
     * "app", and the targetId here is the one executeTestPrint parses back. reportType is passed
     * as null, so the info JSON never contains it.
     */
    private fun addPrinterRow(cursor: MatrixCursor, device: PrinterDeviceConfig, isWorking: Boolean) {
        val deviceType = resolveDeviceType(device)
        val connection = resolveConnectionInfo(device.connection)
        cursor.addRow(
            arrayOf<Any?>(
                "app",
                "ordersystem:printer:${device.id}",
                deviceType,
                resolveConnectionStatus(device),
                connection.type,
                connection.model,
                device.name,
                connection.idCode,
                connection.inner.toString(),
                if (device.enabled) "enabled" else "disabled",
                buildInfo(device, isWorking, null),
            )
        )
    }

    /**
     * UNKNOWN output is reported as a receipt printer. The when is exhaustive, so adding a
     * PrinterOutputType value fails to compile until it is mapped here.
     */
    private fun resolveDeviceType(device: PrinterDeviceConfig): String {
        return when (device.outputType) {
            PrinterOutputType.RECEIPT -> DmsProviderContract.DeviceType.DEVICE_PRINT_RECEIPT
            PrinterOutputType.LABEL -> DmsProviderContract.DeviceType.DEVICE_PRINT_LABEL
            PrinterOutputType.UNKNOWN -> DmsProviderContract.DeviceType.DEVICE_PRINT_RECEIPT
        }
    }

    /**
     * The status comes from configuration, not a live check. An Unknown connection gives NONE
     * whether or not the printer is enabled; otherwise an enabled printer is reported as
     * connected.
     */
    private fun resolveConnectionStatus(device: PrinterDeviceConfig): String {
        return when {
            device.connection is PrinterConnectionConfig.Unknown -> DmsProviderContract.ConnectionStatus.NONE
            device.enabled -> DmsProviderContract.ConnectionStatus.DEVICE_CONNECTED
            else -> DmsProviderContract.ConnectionStatus.DEVICE_NOT_CONNECTED
        }
    }

    private fun buildInfo(
        device: PrinterDeviceConfig,
        isWorking: Boolean,
        reportType: String?,
    ): String {
        // Example: id 3, enabled, not working, LABEL gives
        // {"printerId":3,"enabled":true,"working":false,"outputType":"LABEL"}.
        return JSONObject().apply {
            put("printerId", device.id)
            put("enabled", device.enabled)
            put("working", isWorking)
            put("outputType", device.outputType.name)
            reportType?.let { put("reportType", it) }
        }.toString()
    }

    /**
     * Connection details for one peripheral row. inner is written to the cursor as "true" or
     * "false".
     */
    private data class ConnectionInfo(
        val type: String,
        val model: String,
        val idCode: String,
        val inner: Boolean,
    )

    /**
     * Maps each connection kind to a type, a model and an idCode. Built-in printers report the
     * serial type. Built-in and serial printers are the only ones marked inner.
     */
    private fun resolveConnectionInfo(connection: PrinterConnectionConfig): ConnectionInfo {
        return when (connection) {
            // USB example: vendorId 1155 and productId 22304 give "1155:22304"; if both are null,
            // rawIdentifier is used, or "" when it is also null. TCP and serial join whichever
            // parts are non-null with ":", so a missing port leaves just the host.
            PrinterConnectionConfig.BuiltIn -> ConnectionInfo(
                type = DmsProviderContract.ConnectionType.DEVICE_SERIAL,
                model = "BuiltInPrinter",
                idCode = "builtin",
                inner = true,
            )

            is PrinterConnectionConfig.Usb -> ConnectionInfo(
                type = DmsProviderContract.ConnectionType.DEVICE_USB,
                model = connection.productName?.takeIf { it.isNotBlank() } ?: "USB Printer",
                idCode = listOfNotNull(connection.vendorId?.toString(), connection.productId?.toString())
                    .joinToString(":")
                    .ifBlank { connection.rawIdentifier ?: "" },
                inner = false,
            )

            is PrinterConnectionConfig.Tcp -> ConnectionInfo(
                type = DmsProviderContract.ConnectionType.DEVICE_NETWORK_PORT,
                model = "NetworkPrinter",
                idCode = listOfNotNull(connection.host, connection.port?.toString()).joinToString(":"),
                inner = false,
            )

            is PrinterConnectionConfig.Bluetooth -> ConnectionInfo(
                type = DmsProviderContract.ConnectionType.DEVICE_BLUETOOTH,
                model = "BluetoothPrinter",
                idCode = connection.macAddress ?: connection.rawIdentifier ?: "",
                inner = false,
            )

            is PrinterConnectionConfig.Serial -> ConnectionInfo(
                type = DmsProviderContract.ConnectionType.DEVICE_SERIAL,
                model = "SerialPrinter",
                idCode = listOfNotNull(connection.path, connection.baudRate?.toString()).joinToString(":"),
                inner = true,
            )

            is PrinterConnectionConfig.Unknown -> ConnectionInfo(
                type = DmsProviderContract.ConnectionType.NONE,
                model = "UnknownPrinter",
                idCode = connection.rawFeature ?: "",
                inner = false,
            )
        }
    }

    private fun requireAppContext(): Context {
        // Throws IllegalStateException when the provider has no context yet.
        return context?.applicationContext ?: error("Provider context is null")
    }
}
