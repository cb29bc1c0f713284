/*
 * Renders order dishes grouped by batch inside OrderFullRemarkLazyColumn, adding one header item
 * per batch followed by one item per dish. A clock value that refreshes every second goes to each
 * header. Card clicks go through an updated-state reference, so a new onDishClick reaches existing
 * cards without recreating their lambdas.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.order.OrderDishBatchUiState
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import kotlinx.coroutines.delay

/**
 * Time between clock ticks for batch headers, so the time they show can lag real time by up to
 * this much.
 */
private const val BATCH_CLOCK_REFRESH_INTERVAL_MILLIS = 1_000L

/**
 * 按批次展示的下单菜品列表，附带整单备注，批次头部每秒刷新当前时间。
 */
@Composable
fun OrderDishBatchList(
    batches: List<OrderDishBatchUiState>,
    onDishClick: (OrderDishUiState) -> Unit,
    interactionEnabled: Boolean = true,
    selectedDishId: String? = null,
    remark: String = "",
    modifier: Modifier = Modifier
) {
    val latestDishClick by rememberUpdatedState(onDishClick)
    // The loop ends only when the composable leaves composition and the producer coroutine is
    // cancelled; the time is set at once, then again after each delay.
    val nowMillis by produceState(initialValue = System.currentTimeMillis()) {
        while (true) {
            value = System.currentTimeMillis()
            delay(BATCH_CLOCK_REFRESH_INTERVAL_MILLIS)
        }
    }
    OrderFullRemarkLazyColumn(
        remarkText = remark,
        horizontalTextPadding = 24.sdp(),
        modifier = modifier.fillMaxWidth()
    ) {
        batches.forEach { batch ->
            item(key = "${batch.id}_header", contentType = "order_batch_header") {
                OrderDishBatchHeader(batch = batch, nowMillis = nowMillis, canApprove = interactionEnabled)
            }

            val dishes = batch.dishes
            // Dish ids are used as lazy-list keys, so they must be unique across all batches and
            // must not equal any header key.
            items(
                count = dishes.size,
                key = { index -> dishes[index].id },
                contentType = { "order_dish" }
            ) { index ->
                val dish = dishes[index]
                // Remembered per dish so the card gets a stable lambda; it reads latestDishClick
                // when clicked, so the current callback always runs.
                val cardOnClick = remember(dish) { { latestDishClick(dish) } }
                OrderListCard(
                    dish = dish,
                    onClick = cardOnClick,
                    active = interactionEnabled,
                    // 未指定选中菜品时沿用菜品自身的选中状态
                    selected = if (selectedDishId == null) dish.selected else dish.id == selectedDishId
                )
            }
        }
    }
}
