/*
 * Keeps one stored composable lambda that renders OrderDishBatchHeader with fixed sample data:
 * batch 1 from a scan source, approval status CANCEL, and an empty dish list.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.pos.bean.order.OrderBatchSourceType
import com.selvero.xyxpos.pos.bean.order.OrderDishBatchUiState

internal object ComposableSingletonsOrderDishBatchHeaderKt {
    /**
     * nowMillis is 720,000 ms (12 minutes) after startedAtMillis. Any elapsed time the header
     * derives from these two values is therefore 12 minutes, and it never depends on the real
     * clock.
     */
    val batchHeaderPreview: @Composable (() -> Unit) = {
        OrderDishBatchHeader(
            batch = OrderDishBatchUiState(
                id = "batch_1",
                batchNumber = 1,
                timeText = "02/04 10:53",
                startedAtMillis = 1775121180000L,
                settleUserName = "张三",
                sourceType = OrderBatchSourceType.SCAN,
                approvalStatus = OrderApprovalStatus.CANCEL,
                dishes = emptyList(),
            ),
            nowMillis = 1775121900000L,
        )
    }
}
