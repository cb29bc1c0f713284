/*
 * Holds the outcome of RealDataMqttInboundPolicy.decode, which sets either payloadText or
 * rejectionReason, never both.
 */
package com.selvero.xyxpos.ordersystem.realdata

data class RealDataMqttInboundResult(
    val payloadText: String? = null,
    val rejectionReason: String? = null,
)
