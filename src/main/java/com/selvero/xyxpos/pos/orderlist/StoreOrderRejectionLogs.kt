/*
 * Builds log entries for order details whose approval was refused. Each entry is paired with its
 * raw audit time string, which is empty when the time is missing or blank.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderLogUiState
import kotlin.Pair

internal fun buildOrderRejectionLogs(
    orderId: Long?,
    shopId: Long?,
    details: List<OrderInfoDetailEntity>,
    formatTime: (String?) -> String,
): List<Pair<String, StoreOrderLogUiState>> {
    // A missing or non-positive order ID or shop ID yields no entries.
    if (orderId == null || orderId <= 0L || shopId == null || shopId <= 0L) return emptyList()
    return details.asSequence()
        .filter { detail ->
            val detailId = detail.id
            // A detail must have a positive ID and belong to the same order and shop. When IDs are
            // duplicated, the first occurrence is kept.
            detailId != null &&
                detailId > 0L &&
                detail.orderId == orderId &&
                detail.deptId == shopId &&
                detail.approveStatus == "REFUSE"
        }
        .distinctBy { detail -> detail.id }
        .map { detail ->
            val occurredAt = detail.auditTime?.takeIf(String::isNotBlank).orEmpty()
            // A blank audit time shows as "--", and formatTime is not called.
            val timeText = occurredAt.takeIf(String::isNotBlank)?.let { formatTime(it) }
                ?: "--"
            val reasonText = detail.remark?.trim()
                ?.takeIf(String::isNotBlank)
                ?: "--"
            // The content is formatted from a resource using the lot number and the trimmed
            // remark, each falling back to "--". contentText stays empty.
            occurredAt to StoreOrderLogUiState(
                timeText = timeText,
                operatorText = detail.auditName?.takeIf(String::isNotBlank) ?: "--",
                contentText = "",
                eventKey = "approval_refused:${detail.id}",
                actionResId = R.string.pos_ui_rejected,
                contentResId = R.string.pos_order_rejection_batch_format,
                contentArguments = listOf(detail.lotNum?.toString() ?: "--", reasonText),
            )
        }
        .toList()
}
