/*
 * Holds the three optional display texts for an audited order.
 */
package com.selvero.xyxpos.core.data.order

data class OrderAuditPresentationSnapshot(
    val orderType: String?,
    val tableName: String?,
    val takeNo: String?
)
