/*
 * Records the revision of a department's order and when it was confirmed.
 */
package com.selvero.xyxpos.core.data.order

data class OrderBackendAcknowledgementEntity(
    val deptId: Long,
    val orderId: Long,
    val revision: Long,
    val confirmedAtMillis: Long,
)
