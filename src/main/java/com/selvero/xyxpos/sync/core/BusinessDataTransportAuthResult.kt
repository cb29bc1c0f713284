/*
 * Results of verify. Each value other than ACCEPTED names the first check that failed.
 */
package com.selvero.xyxpos.sync.core

enum class BusinessDataTransportAuthResult {
    ACCEPTED,
    PROTOCOL_MISMATCH,
    KEY_UNAVAILABLE,
    KEY_ID_MISMATCH,
    SIGNATURE_INVALID
}
