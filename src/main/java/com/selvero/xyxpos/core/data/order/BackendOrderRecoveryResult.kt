/*
 * A recovery is complete only when pending approvals were recovered and the projection was APPLIED
 * or UNCHANGED. A RETRY or IGNORED projection leaves it incomplete.
 */
package com.selvero.xyxpos.core.data.order

data class BackendOrderRecoveryResult(
    val projection: BackendOrderProjectionResult,
    val pendingApprovalsRecovered: Boolean
) {
    val isComplete: Boolean
        get() = pendingApprovalsRecovered &&
            projection.disposition in setOf(
                BackendOrderProjectionDisposition.APPLIED,
                BackendOrderProjectionDisposition.UNCHANGED
            )
}
