/*
 * Lists two approval handling outcomes: SKIP_AUTO or PENDING.
 */
package com.selvero.xyxpos.core.data.order

enum class ApprovalHandleResult {
    SKIP_AUTO,
    PENDING,
}
