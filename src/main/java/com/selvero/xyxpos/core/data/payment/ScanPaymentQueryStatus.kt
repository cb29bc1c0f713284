/*
 * Statuses that a scan payment query can report.
 */
package com.selvero.xyxpos.core.data.payment

enum class ScanPaymentQueryStatus {
    PAID,
    WAITING,
    EXPIRED,
}
