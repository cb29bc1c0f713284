/*
 * Result of a handover submission: Accepted holds the updated record, Rejected holds the message.
 */
package com.selvero.xyxpos.core.data.handover

sealed interface HandoverRemoteSubmitResult {
    data class Accepted(
        val record: HandoverRecoveryRecord,
    ) : HandoverRemoteSubmitResult

    data class Rejected(
        val message: String,
    ) : HandoverRemoteSubmitResult
}
