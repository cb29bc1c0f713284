/*
 * Draws one order-log entry as a timeline row with a time, an operator line and a statement line,
 * all taken from one StoreOrderLogUiState. Each text uses its string resource id when that id is
 * set and falls back to the item's plain text when it is null. The last-entry check compares the
 * index with order.logs, so items must be that same list.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderLogUiState

private class StoreOrderLogItemContent(
    private val items: List<*>,
    private val order: StoreOrderDetailUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if items holds anything other than log states.
        val item = items[index] as StoreOrderLogUiState
        StoreOrderLogTimeline(
            isLast = index == order.logs.lastIndex,
        ) {
            Text(
                text = item.timeText,
                color = Color(0xFF6A7282),
                fontSize = 20.ssp(),
            )
            // Blank parts are dropped before joining with " · ", so a missing source leaves no
            // stray separator.
            val operatorText = listOf(
                item.operatorResId?.let { stringResource(it) } ?: item.operatorText,
                item.operatorSourceResId?.let { stringResource(it) }.orEmpty()
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                text = operatorText,
                color = Color(0xFF6A7282),
                fontSize = 20.ssp(),
            )
            // An argument with a resource id at the same position is swapped for that resource's
            // text; extra ids beyond the argument count are ignored.
            val contentArgs = item.contentArguments.mapIndexed { argumentIndex, argument ->
                val argumentResId = item.contentArgumentResIds.getOrNull(argumentIndex)
                if (argumentResId != null) {
                    stringResource(argumentResId)
                } else {
                    argument
                }
            }
            val contentTemplate = item.contentResId?.let { stringResource(it, *contentArgs.toTypedArray()) }
                ?: item.contentText
            val action = item.actionResId?.let { stringResource(it) } ?: item.actionText
            // Example: action "Paid" with blank content gives just "Paid"; if both are set, they
            // are joined by the shared separator resource.
            val statement = when {
                action.isBlank() -> contentTemplate
                contentTemplate.isBlank() -> action
                else -> action + stringResource(R.string.core_common_label_separator) + contentTemplate
            }
            if (statement.isNotBlank()) {
                Text(
                    text = statement,
                    color = Color(0xFF19191C),
                    fontWeight = FontWeight.Medium,
                    fontSize = 20.ssp(),
                )
            }
        }
    }
}
