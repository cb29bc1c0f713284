/*
 * Draws the header for one batch of ordered dishes: its time, operator, an approval status or
 * elapsed time, and its source label, plus a refusal reason below the row when the batch was
 * refused. OrderDishBatchHeader derives the accent colour, background gradient and status text
 * from the batch approval status, then lays them out in one Row. batchElapsedText turns a start
 * time and the caller's current time into a localized duration, and labelResourceId maps the
 * source type to a label. The row is clickable only when the batch is pending and its id, the
 * approval requester from LocalOrderBatchApprovalRequester and the approval entry are all
 * available; a click hands the batch id to that requester. Because nowMillis comes from the
 * caller, the elapsed text changes only when the caller recomposes with a newer time.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.topbar.LocalOrderBatchApprovalRequester
import com.selvero.xyxpos.core.ui.topbar.PosTopBarApprovalDialogBridge
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderBatchSourceType
import com.selvero.xyxpos.pos.bean.order.OrderDishBatchUiState
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState

/**
 * The canApprove parameter lets the caller turn off the approval click whatever the batch state.
 */
@Composable
fun OrderDishBatchHeader(
    batch: OrderDishBatchUiState,
    nowMillis: Long,
    modifier: Modifier = Modifier,
    canApprove: Boolean = true
) {
    val approvalStatus = batch.approvalStatus
    val requester = LocalOrderBatchApprovalRequester.current
    // The batch id is read from the first dish only. An empty dish list or an id of zero or less
    // yields null, which disables the click.
    val batchId = batch.dishes.firstOrNull()?.batchId?.takeIf { it > 0 }
    // All five conditions must hold. They are evaluated during composition, and the results are
    // captured by the click handler below.
    val approvalClickable = canApprove &&
            batch.isPendingApproval &&
            batchId != null &&
            requester != null &&
            PosTopBarApprovalDialogBridge.isEntryVisible()

    // INIT has its own accent. REFUSE and CANCEL share a second accent, and PASS and a null status
    // share a third.
    val accentColor = when (approvalStatus) {
        OrderApprovalStatus.INIT -> Color(0xFFFF5C00)
        OrderApprovalStatus.REFUSE,
        OrderApprovalStatus.CANCEL -> Color(0xFF8A909B)
        OrderApprovalStatus.PASS -> Color(0xFF4E8CFF)
        null -> Color(0xFF4E8CFF)
    }
    // Each gradient starts from a status tint and fades to white from left to right, with the same
    // three-way grouping as the accent colour.
    val containerGradient = when (approvalStatus) {
        OrderApprovalStatus.INIT -> listOf(Color(0xFFFFF1E8), Color.White)
        OrderApprovalStatus.REFUSE,
        OrderApprovalStatus.CANCEL -> listOf(Color(0xFFF0F1F6), Color.White)
        OrderApprovalStatus.PASS,
        null -> listOf(Color(0xFFEAF2FF), Color.White)
    }
    // PASS and null give no status text. For those, the row shows the elapsed time in this slot
    // instead.
    val statusTextRes = when (approvalStatus) {
        OrderApprovalStatus.INIT -> R.string.pos_order_dish_under_review
        OrderApprovalStatus.REFUSE -> R.string.pos_ui_rejected
        OrderApprovalStatus.CANCEL -> com.selvero.xyxpos.core.R.string.core_common_cancelled
        OrderApprovalStatus.PASS -> null
        null -> null
    }
    // For example, " LOCAL " is trimmed to "LOCAL", which matches "local" ignoring case.
    // takeUnless turns it into null, orEmpty gives "", and ifBlank substitutes the
    // unknown-operator string. A blank name takes the same fallback.
    val operator = batch.settleUserName.trim()
        .takeUnless { it.equals("local", ignoreCase = true) }
        .orEmpty()
        .ifBlank { stringResource(R.string.pos_order_batch_operator_unknown) }
    val headerLineHeight = 20.ssp()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.sdp())
                .background(Brush.horizontalGradient(containerGradient))
                .clickable(
                    enabled = approvalClickable,
                    role = Role.Button
                ) {
                    // The null checks are repeated here so that the captured values smart-cast for
                    // the call.
                    val targetBatchId = batchId
                    if (targetBatchId != null && requester != null) {
                        requester(targetBatchId)
                    }
                }
                .padding(horizontal = 20.sdp(), vertical = 8.sdp())
        ) {
            Text(
                text = batch.timeText,
                color = Color(0x9919191C),
                fontSize = 16.ssp(),
                lineHeight = headerLineHeight,
                maxLines = 1
            )
            Spacer(Modifier.width(12.sdp()))
            // Weight 1f lets the operator name take the leftover width and ellipsize. When the
            // status text is also weighted, the two split that width equally.
            Text(
                text = operator,
                color = Color(0xCC19191C),
                fontSize = 16.ssp(),
                lineHeight = headerLineHeight,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.sdp()))
            if (statusTextRes != null) {
                Text(
                    text = stringResource(statusTextRes),
                    color = accentColor,
                    fontSize = 16.ssp(),
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = headerLineHeight,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
            } else {
                Text(
                    text = batchElapsedText(
                        startedAtMillis = batch.startedAtMillis,
                        nowMillis = nowMillis
                    ),
                    color = accentColor,
                    fontSize = 16.ssp(),
                    lineHeight = headerLineHeight,
                    maxLines = 1
                )
            }
            Spacer(Modifier.width(16.sdp()))
            Text(
                text = stringResource(labelResourceId(batch.sourceType)),
                color = accentColor,
                fontSize = 16.ssp(),
                fontWeight = FontWeight.Medium,
                lineHeight = headerLineHeight,
                maxLines = 1
            )
        }
        // The reason line appears only for REFUSE, not for CANCEL.
        if (approvalStatus == OrderApprovalStatus.REFUSE) {
            OrderApprovalReasonText(
                reason = batch.approvalReason,
                modifier = Modifier.padding(horizontal = 20.sdp(), vertical = 6.sdp())
            )
        }
        Spacer(Modifier.height(8.sdp()))
    }
}

/**
 * This is composable only because stringResource needs a composition.
 */
@Composable
private fun batchElapsedText(startedAtMillis: Long?, nowMillis: Long): String {
    // When there is no start time, the function returns a two-dash placeholder and does no time
    // arithmetic.
    val startedAt = startedAtMillis ?: return '-' + "-"
    // A start later than now is clamped to zero seconds. Integer division drops partial seconds.
    val totalSeconds = ((nowMillis - startedAt) / 1000L).coerceAtLeast(0L)
    // The first matching threshold wins. For example, 1_711_681_240_000 − 1_711_680_900_000 =
    // 340_000 ms = 340 s, which falls in the minutes branch and shows 340 / 60 = 5.
    return when {
        totalSeconds < 60L -> {
            stringResource(
                R.string.pos_order_batch_elapsed_seconds,
                totalSeconds
            )
        }

        totalSeconds < 60L * 60L -> {
            stringResource(
                R.string.pos_order_batch_elapsed_minutes,
                totalSeconds / 60L
            )
        }

        // For 3_725 s, hours = 3725 / 3600 = 1 and minutes = (3725 % 3600) / 60 = 125 / 60 = 2.
        totalSeconds < 24L * 60L * 60L -> {
            stringResource(
                R.string.pos_order_batch_elapsed_hours_minutes,
                totalSeconds / (60L * 60L),
                (totalSeconds % (60L * 60L)) / 60L
            )
        }

        else -> {
            // For 90_061 s, days = 1, hours = (90061 % 86400) / 3600 = 3661 / 3600 = 1, and
            // minutes = (90061 % 3600) / 60 = 61 / 60 = 1.
            stringResource(
                R.string.pos_order_batch_elapsed_days_hours_minutes,
                totalSeconds / (24L * 60L * 60L),
                (totalSeconds % (24L * 60L * 60L)) / (60L * 60L),
                (totalSeconds % (60L * 60L)) / 60L
            )
        }
    }
}

/**
 * The when has no else branch, so adding an OrderBatchSourceType value breaks compilation until a
 * label is mapped here.
 */
private fun labelResourceId(sourceType: OrderBatchSourceType): Int {
    return when (sourceType) {
        OrderBatchSourceType.CASHIER -> R.string.pos_order_batch_source_cashier
        OrderBatchSourceType.WAITER -> R.string.pos_order_batch_source_waiter
        OrderBatchSourceType.SCAN -> R.string.pos_order_batch_source_scan
        OrderBatchSourceType.SELF_SERVICE -> R.string.pos_order_batch_source_self_service
        OrderBatchSourceType.UNKNOWN -> R.string.pos_order_batch_source_unknown
    }
}


/**
 * The "local" operator exercises the unknown-operator fallback. The INIT status shows the
 * under-review text in place of the elapsed time, even though the two timestamps are 340 s apart.
 */
@Preview("自助点菜 - 待审批")
@Composable
private fun OrderDishBatchHeaderPreview() {
    OrderSystemTheme {
        OrderDishBatchHeader(
            batch = OrderDishBatchUiState(
                id = "preview-approval",
                sourceType = OrderBatchSourceType.SELF_SERVICE,
                timeText = "12:36",
                startedAtMillis = 1_711_680_900_000L,
                settleUserName = "local",
                approvalStatus = OrderApprovalStatus.INIT,
                approvalReason = "预打单请求已发送，请等待审批确认。",
                batchNumber = 1,
                dishes = listOf(
                    OrderDishUiState(
                        id = "preview-dish-1",
                        name = "招牌炒饭",
                        quantityText = "1",
                        priceText = "￥19.9",
                        detailLines = emptyList(),
                        refundableQuantity = 1,
                        approvalStatus = OrderApprovalStatus.INIT
                    )
                )
            ),
            nowMillis = 1_711_681_240_000L
        )
    }
}
