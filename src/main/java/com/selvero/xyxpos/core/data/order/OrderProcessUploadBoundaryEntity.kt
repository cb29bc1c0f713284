/*
 * Describes one upload boundary; process ids and required order revisions are stored as JSON text,
 * and dependenciesConfirmed defaults to false.
 */
package com.selvero.xyxpos.core.data.order

data class OrderProcessUploadBoundaryEntity(
    val deptId: Long,
    val boundaryId: String,
    val boundaryType: String,
    val requiredOrderRevisionsJson: String,
    val processIdsJson: String,
    val businessReceipt: String,
    val ownerSn: String,
    val createdAtMillis: Long,
    val dependenciesConfirmed: Boolean = false,
)
