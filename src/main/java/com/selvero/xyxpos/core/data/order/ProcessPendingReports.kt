package com.selvero.xyxpos.core.data.order

/**
 * Delegates entirely to OrderReportQueue.processPending and adds no handling of its own.
 */
internal suspend fun processPendingReports() {
    OrderReportQueue.processPending()
}
