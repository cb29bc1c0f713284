/*
 * Holds one printer's stored settings as a flat record keyed by department and id, covering its
 * connection details and its receipt and label options.
 */
package com.selvero.xyxpos.core.print.persistence

/**
 * Only the ids, name, enabled flag and three type strings must be given; every other field
 * defaults to null, except labelGapMm at 0f and both supports flags at false.
 */
data class PrinterDeviceConfigEntity(
    val deptId: Long,
    val id: Long,
    val name: String,
    val enabled: Boolean,
    val outputType: String,
    val connectionType: String,
    val usbVendorId: Int? = null,
    val usbProductId: Int? = null,
    val usbProductName: String? = null,
    val connectionRawIdentifier: String? = null,
    val tcpHost: String? = null,
    val tcpPort: Int? = null,
    val bluetoothMacAddress: String? = null,
    val serialPath: String? = null,
    val serialBaudRate: Int? = null,
    val connectionRawType: Int? = null,
    val connectionRawFeature: String? = null,
    val hardwareType: String,
    val receiptPaperWidth: String? = null,
    val receiptDefaultFont: String? = null,
    val supportsCut: Boolean = false,
    val supportsCashDrawer: Boolean = false,
    val labelWidthMm: Int? = null,
    val labelHeightMm: Int? = null,
    val labelGapMm: Float = 0f,
    val labelDensity: Int? = null,
    val labelSpeed: Int? = null,
    val autoAssignedDeviceType: String? = null
)
