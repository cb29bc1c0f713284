/*
 * Records a boundary type, its triggering process ID and order IDs.
 */
package com.selvero.xyxpos.core.data.order

data class PreparedProcessBoundary(
    val type: OrderProcessUploadBoundaryType,
    val triggerProcessId: Long,
    val orderIds: List<Long>
)
