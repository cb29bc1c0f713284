package com.selvero.xyxpos.core.data.desk

/**
 * Decides whether a pending desk-status intent still matches the desk's current state.
 */
object DeskStatusPendingConsistencyPolicy {
    fun isStillCurrent(
        pendingStatus: DeskStatusEnum,
        pendingRecordId: Long,
        currentStatus: DeskStatusEnum,
        currentRecordId: Long?,
        currentRecordClosed: Boolean,
    ): Boolean {
        if (pendingStatus != currentStatus) return false
        // An empty desk has no open record to compare, so a matching status is enough.
        if (pendingStatus == DeskStatusEnum.EMPTY) return true
        // Occupied states also need a positive record id that is still the desk's open record.
        return pendingRecordId > 0L &&
            currentRecordId == pendingRecordId &&
            !currentRecordClosed
    }
}
