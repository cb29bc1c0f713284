/*
 * Allowed values of data.result; the parser accepts only these exact names.
 */
package com.selvero.xyxpos.core.data.order

enum class OrderReportSyncResult {
    SYNCED,
    CONFLICT,
    FAILED,
}
