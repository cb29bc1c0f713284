/*
 * Identifies one pending report task by a version paired with an optional task id.
 */
package com.selvero.xyxpos.core.data.order

internal data class OrderReportPendingIdentity(
    val version: Long,
    val taskId: String?,
)
