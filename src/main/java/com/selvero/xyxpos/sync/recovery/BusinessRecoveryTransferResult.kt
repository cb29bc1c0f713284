/*
 * Immutable result record holding a success flag, two identifiers and optional error text.
 */
package com.selvero.xyxpos.sync.recovery

data class BusinessRecoveryTransferResult(
    val success: Boolean,
    val recoveryId: String,
    val sourceSn: String,
    val error: String = "",
)
