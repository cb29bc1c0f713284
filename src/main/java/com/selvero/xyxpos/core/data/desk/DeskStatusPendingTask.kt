/*
 * Describes one queued desk-status change for a shop and desk, with its record and change version.
 */
package com.selvero.xyxpos.core.data.desk

data class DeskStatusPendingTask(
    val shopId: Long,
    val deskId: Long,
    val useStatus: DeskStatusEnum,
    val deskRecordId: Long,
    val changeVersion: Long,
    val createdAtMillis: Long,
    val taskId: String?,
)
