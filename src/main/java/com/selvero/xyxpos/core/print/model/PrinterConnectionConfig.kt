/*
 * Describes how to reach a printer as a closed set of connection kinds, so an exhaustive when over
 * it must cover built-in, USB, Bluetooth, TCP, serial and unknown cases.
 */
package com.selvero.xyxpos.core.print.model

sealed interface PrinterConnectionConfig {
    object BuiltIn : PrinterConnectionConfig

    data class Usb(
        val vendorId: Int? = null,
        val productId: Int? = null,
        val productName: String? = null,
        val rawIdentifier: String? = null
    ) : PrinterConnectionConfig

    data class Bluetooth(
        val macAddress: String? = null,
        val rawIdentifier: String? = null
    ) : PrinterConnectionConfig

    /**
     * Only the host is required; a null port is allowed.
     */
    data class Tcp(
        val host: String,
        val port: Int? = null
    ) : PrinterConnectionConfig

    data class Serial(
        val path: String,
        val baudRate: Int? = null
    ) : PrinterConnectionConfig

    /**
     * Keeps the raw type code and feature text for connections matching no other case.
     */
    data class Unknown(
        val rawType: Int,
        val rawFeature: String? = null
    ) : PrinterConnectionConfig
}
