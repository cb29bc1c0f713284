package com.selvero.xyxpos.deviceprovidor

/**
 * 本应用与设备管理（DMS）应用之间的约定：本应用的内容提供者地址、路径和列，以及 DMS 应用的包名与启动动作。
 *
 * Rows are read by column name; the order below is the order the provider writes them in.
 */
object DmsProviderContract {
    const val AUTHORITY = "com.selvero.xyxpos.ordersystem.dms.provider"

    /** The device-management app that reads this provider. */
    const val DMS_PACKAGE = "com.selvero.xyxpos.deviceprovidor"

    /** Broadcast to [DMS_PACKAGE] asking it to start its background service. */
    const val ACTION_REQUEST_START = "com.selvero.xyxpos.deviceprovidor.action.REQUEST_START"

    /** Extra of [ACTION_REQUEST_START]: the provider authority to read from. */
    const val EXTRA_AUTHORITY = "com.selvero.xyxpos.deviceprovidor.extra.AUTHORITY"

    const val PATH_PERIPHERALS = "peripherals"
    const val PATH_ERROR_LOG = "error_log"
    const val PATH_PRINT = "print"
    const val PATH_DEVICE_REGISTRATION = "device_registration"
    const val PATH_CATERING_CONNECTION = "catering_connection"

    object PeripheralColumns {
        const val SOURCE = "source"
        const val TARGET_ID = "target_id"
        const val DEVICE_TYPE = "device_type"
        const val CONNECTION_STATUS = "connection_status"
        const val CONNECTION_TYPE = "connection_type"
        const val MODEL = "model"
        const val NAME = "name"
        const val ID_CODE = "id_code"
        const val INNER = "inner"
        const val STATE = "state"
        const val INFO = "info"

        val ALL = arrayOf(
            SOURCE, TARGET_ID, DEVICE_TYPE, CONNECTION_STATUS, CONNECTION_TYPE,
            MODEL, NAME, ID_CODE, INNER, STATE, INFO
        )
    }

    /** One row per error log file of a source. */
    object ErrorLogColumns {
        const val SOURCE = "source"
        const val FILE_NAME = "file_name"
        const val FILE_SIZE = "file_size"
        const val LAST_MODIFIED = "last_modified"

        val ALL = arrayOf(SOURCE, FILE_NAME, FILE_SIZE, LAST_MODIFIED)
    }

    object DeviceRegistrationColumns {
        const val DEVICE_ID = "device_id"
        const val SN = "sn"

        val ALL = arrayOf(DEVICE_ID, SN)
    }

    /** A single row: 1 when a server push channel is connected, else 0. */
    object CateringConnectionColumns {
        const val CONNECTED = "connected"

        val ALL = arrayOf(CONNECTED)
    }

    object DeviceType {
        const val DEVICE_PRINT_RECEIPT = "print_receipt"
        const val DEVICE_PRINT_LABEL = "print_label"
    }

    object ConnectionStatus {
        const val NONE = "none"
        const val DEVICE_CONNECTED = "connected"
        const val DEVICE_NOT_CONNECTED = "not_connected"
    }

    object ConnectionType {
        const val NONE = "none"
        const val DEVICE_SERIAL = "serial"
        const val DEVICE_USB = "usb"
        const val DEVICE_NETWORK_PORT = "network_port"
        const val DEVICE_BLUETOOTH = "bluetooth"
    }
}
