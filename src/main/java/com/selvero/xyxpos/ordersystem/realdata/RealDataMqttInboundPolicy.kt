/*
 * Screens an incoming MQTT message before use and returns either its text or a reason code. Checks
 * run in this order: retained flag, null or empty body, size above 64 KiB, then strict UTF-8
 * decoding. The first check that fails supplies the reason.
 */
package com.selvero.xyxpos.ordersystem.realdata

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

object RealDataMqttInboundPolicy {
    /**
     * 65536 bytes, so a payload of exactly this size is accepted and one of 65537 bytes is
     * rejected.
     */
    const val MAX_PAYLOAD_BYTES: Int = 64 * 1024

    fun decode(payload: ByteArray?, isRetained: Boolean): RealDataMqttInboundResult {
        if (isRetained) {
            return RealDataMqttInboundResult(rejectionReason = "retained")
        }
        if (payload == null || payload.isEmpty()) {
            return RealDataMqttInboundResult(rejectionReason = "empty_payload")
        }
        if (payload.size > MAX_PAYLOAD_BYTES) {
            return RealDataMqttInboundResult(rejectionReason = "payload_too_large")
        }
        // REPORT makes the decoder throw on malformed or unmappable bytes instead of substituting
        // replacement characters, and runCatching turns that throw into invalid_utf8.
        val text = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString()
        }.getOrNull()
            ?: return RealDataMqttInboundResult(rejectionReason = "invalid_utf8")
        return RealDataMqttInboundResult(payloadText = text)
    }
}
