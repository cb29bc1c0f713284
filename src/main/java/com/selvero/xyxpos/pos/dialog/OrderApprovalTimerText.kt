/*
 * Shows how long an approval item has waited, using text from OrderApprovalTimerPolicy.resolve. It
 * draws nothing when resolve returns null. The text only advances when the caller recomposes with
 * a newer nowMillis.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.order.OrderApproveItemUiState
import com.selvero.xyxpos.pos.order.OrderApprovalTimerPolicy

private val ApprovalElapsedColor = Color(0xFF64748B)

@Composable
fun OrderApprovalTimerText(
    item: OrderApproveItemUiState,
    nowMillis: Long,
    modifier: Modifier = Modifier
) {
    val elapsedText = OrderApprovalTimerPolicy.resolve(
        createdAtMillis = item.createdAtMillis,
        nowMillis = nowMillis
    ) ?: return
    Text(
        text = elapsedText,
        modifier = modifier,
        color = ApprovalElapsedColor,
        fontSize = 16.ssp()
    )
}
