/*
 * Renders an order-approval detail view as a full-screen overlay: a tinted backdrop plus a
 * fixed-width white panel that slides in from the left edge. The public entry wraps the content in
 * CoreDialogContentScope. The content layer decides what shows and binds the item's detailId and
 * sourceSn into the approve and reject callbacks, so the panel and its buttons only receive
 * no-argument lambdas. The panel stacks a header, a scrolling list of dishes and remarks, totals,
 * an optional inventory warning and the two action buttons. The caller owns both visible and
 * state; the backdrop tap and the close button only report onDismiss.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderApproveDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderApproveInventoryStatus
import com.selvero.xyxpos.pos.bean.order.OrderApproveItemUiState

/**
 * 订单审批详情弹窗：从左侧滑出，包含订单与审批操作
 */
@Composable
/** 渲染订单审批详情弹窗，包含菜品明细、审批动作、超时倒计时及外层遮罩弹窗本体。 */
fun OrderApproveDetailDialog(
    state: OrderApproveItemUiState?,
    visible: Boolean,
    timeoutMillis: Long,
    onDismiss: () -> Unit,
    onApprove: (detailId: Long, orderSn: String) -> Unit,
    onReject: (detailId: Long, orderSn: String) -> Unit,
) {
    // The 620f given here is the same figure the panel uses for its own width through sdp(620f).
    CoreDialogContentScope(620f) {
        OrderApproveDetailDialogContent(
            state = state,
            visible = visible,
            timeoutMillis = timeoutMillis,
            onDismiss = onDismiss,
            onApprove = onApprove,
            onReject = onReject,
        )
    }
}

/** 渲染半透明遮罩和从左侧滑入的详情面板。 */
@Composable
private fun OrderApproveDetailDialogContent(
    state: OrderApproveItemUiState?,
    visible: Boolean,
    timeoutMillis: Long,
    onDismiss: () -> Unit,
    onApprove: (detailId: Long, orderSn: String) -> Unit,
    onReject: (detailId: Long, orderSn: String) -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Backdrop
        if (visible) {
            // The backdrop is composed only while visible is true, so it vanishes at once on hide
            // even though the panel still animates out. It comes before the panel in this Box, so
            // the panel draws on top of it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66221D1F))
                    .clickable(onClick = onDismiss)
            )
        }

        // The panel needs both visible and a non-null state. The offset lambdas receive the
        // panel's full width, so a 620-wide panel starts at x = -620, fully off the left edge, and
        // leaves the same way.
        AnimatedVisibility(
            visible = visible && state != null,
            modifier = Modifier.align(Alignment.CenterStart),
            enter = slideInHorizontally(initialOffsetX = { -it }),
            exit = slideOutHorizontally(targetOffsetX = { -it }),
        ) {
            // Content stays composed during the exit animation, so state can still be read here.
            // If state becomes null while the panel is leaving, nothing is drawn for the rest of
            // the exit. A null sourceSn reaches the callbacks as an empty string.
            state?.let { item ->
                ApproveDetailPanel(
                    state = item,
                    timeoutMillis = timeoutMillis,
                    onDismiss = onDismiss,
                    onApprove = { onApprove(item.detailId, item.sourceSn.orEmpty()) },
                    onReject = { onReject(item.detailId, item.sourceSn.orEmpty()) },
                )
            }
        }
    }
}

/** 详情面板本体采用左侧滑入样式，列出订单商品、价格汇总和通过/拒绝按钮。 */
@Composable
private fun ApproveDetailPanel(
    state: OrderApproveItemUiState,
    timeoutMillis: Long,
    onDismiss: () -> Unit,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // The panel has a fixed width and fills the available height, so the footer sections below are
    // pushed to the bottom by the weighted list.
    Column(
        modifier = Modifier
            .width(sdp(620f))
            .fillMaxHeight()
            .background(Color.White)
            .consumeDialogContentClicks()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = sdp(32), end = sdp(32), top = sdp(36)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the identifier all leftover width, so the timer and close button
            // keep their natural size.
            Text(
                text = state.orderIdentifier,
                color = Color(0xFFFF5C00),
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f)
            )

            // The dialog's timeoutMillis is passed through unchanged as the timer's nowMillis
            // argument.
            OrderApprovalTimerText(
                item = state,
                nowMillis = timeoutMillis,
                modifier = Modifier.padding(start = sdp(16))
            )

            CoreDialogCloseButton(onClick = onDismiss)
        }

        // weight(1f) makes the list fill the space between the header and the footer, so long
        // orders scroll while totals and buttons stay in place.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = sdp(36), vertical = sdp(28)),
            verticalArrangement = Arrangement.spacedBy(sdp(18)),
        ) {
            // Keys join name and position, so two dishes with the same name stay distinct. For
            // example, two rows named "Latte" get the keys "Latte:0" and "Latte:1".
            itemsIndexed(
                items = state.dishes,
                key = { index, dish -> "${dish.name}:$index" }
            ) { _, dish ->
                DishRow(state = dish)
            }
            // Reading the remark into a local lets the null check smart-cast the value captured by
            // the item lambda. A null or blank remark adds no row at all.
            val batchRemark = state.batchRemark
            if (!batchRemark.isNullOrBlank()) {
                item(key = "batch-remark") {
                    Text(
                        text = stringResource(R.string.pos_approval_batch_remark_format, batchRemark),
                        color = Color(0xFF64748B),
                        fontSize = ssp(16)
                    )
                }
            }
            // The order remark follows the batch remark under the same null-or-blank rule, with
            // its own fixed key.
            val orderRemark = state.orderRemark
            if (!orderRemark.isNullOrBlank()) {
                item(key = "order-remark") {
                    Text(
                        text = stringResource(R.string.pos_remark_format, orderRemark),
                        color = Color(0xFF64748B),
                        fontSize = ssp(16)
                    )
                }
            }
        }

        // This one-unit grey line separates the scrolling list from the totals row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(1))
                .background(Color(0xFFE4E4E4))
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(36), vertical = sdp(26)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The count and the amount sit at opposite ends of the row. The amount is shown as the
            // already formatted totalAmountText.
            Text(
                text = stringResource(R.string.pos_copies_in_total_format, state.totalCount),
                color = Color(0xFF19191C),
                fontSize = ssp(22)
            )
            Text(
                text = state.totalAmountText,
                color = Color(0xFFFF5C00),
                fontSize = ssp(22),
                fontWeight = FontWeight.Bold
            )
        }

        // This when has no else, so it must cover every status. Adding a new
        // OrderApproveInventoryStatus value will not compile until a branch is added here.
        // SUFFICIENT yields null, which hides the banner.
        val inventoryMessage = when (state.inventoryStatus) {
            OrderApproveInventoryStatus.SUFFICIENT -> null
            OrderApproveInventoryStatus.INSUFFICIENT -> stringResource(R.string.pos_approval_inventory_display_shortage)
            OrderApproveInventoryStatus.UNVERIFIED -> stringResource(R.string.pos_approval_inventory_master_check)
        }

        // The padding before clip acts as an outer margin. The padding after background spaces the
        // red text inside the rounded pink box.
        inventoryMessage?.let { message ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = sdp(36), end = sdp(36), bottom = sdp(20))
                    .clip(RoundedCornerShape(sdp(10)))
                    .background(Color(0xFFFFF1F2))
                    .padding(horizontal = sdp(16), vertical = sdp(12))
            ) {
                Text(
                    text = message,
                    color = Color(0xFFDC2626),
                    fontSize = ssp(16),
                    fontWeight = FontWeight.Medium
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = sdp(36), end = sdp(36), bottom = sdp(32)),
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
            verticalAlignment = Alignment.Top,
        ) {
            // Reject is always clickable; only the pass button depends on state.canApprove.
            ApproveButton(
                text = stringResource(R.string.pos_reject),
                primary = false,
                modifier = Modifier.weight(1f),
                onClick = onReject,
            )
            ApproveButton(
                text = stringResource(R.string.pos_pass),
                primary = true,
                enabled = state.canApprove,
                modifier = Modifier.weight(1f),
                onClick = onApprove,
            )
        }
    }
}

/** 单行菜品：名称、明细行、数量与价格。 */
@Composable
private fun DishRow(state: OrderApproveDishUiState) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The name column takes the remaining width, with each detail line stacked under the name.
        // Quantity and price stay top-aligned at the right.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = state.name,
                color = Color(0xFF19191C),
                fontSize = ssp(20)
            )
            state.detailLines.forEach { line ->
                Text(
                    text = line,
                    color = Color(0xFF94A3B8),
                    fontSize = ssp(16)
                )
            }
        }
        Text(
            text = state.quantityText,
            color = Color(0xFF19191C),
            fontSize = ssp(20),
        )
        Text(
            text = state.priceText,
            color = Color(0xFF19191C),
            fontSize = ssp(20),
            modifier = Modifier.padding(start = sdp(20))
        )
    }
}

/**
 * Pill-shaped action button whose colours are chosen with enabled first and primary second, so a
 * disabled state overrides both styles. For example, primary = true with enabled = false gives a
 * grey container, grey text and a transparent border.
 */
@Composable
private fun ApproveButton(
    text: String,
    primary: Boolean,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val containerColor = when {
        !enabled -> Color(0xFFE5E7EB)
        primary -> CoreButtonTokens.primaryContainer
        else -> CoreButtonTokens.secondaryContainer
    }
    val contentColor = when {
        !enabled -> Color(0xFF94A3B8)
        primary -> CoreButtonTokens.primaryContent
        else -> CoreButtonTokens.secondaryContent
    }
    // Only an enabled secondary button shows a visible outline. The border is still drawn in
    // transparent for the other cases, so every variant has the same layout.
    val borderColor = if (primary || !enabled) Color.Transparent else CoreButtonTokens.outline
    // clip comes before background and clickable, so the fill and the touch feedback both follow
    // the pill shape. With enabled false, clickable ignores taps.
    Box(
        modifier = modifier
            .height(sdp(64))
            .clip(CoreButtonTokens.pillShape)
            .background(containerColor)
            .border(sdp(1f), borderColor, CoreButtonTokens.pillShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = contentColor,
            fontSize = ssp(24),
            fontWeight = FontWeight.Medium
        )
    }
}

/** 详情弹窗预览入口。 */
@PreviewLightDark
@Composable
private fun OrderApproveDetailDialogPreview() {
    // The preview passes a null state, so only the backdrop appears and the panel never slides in.
    OrderSystemTheme {
        OrderApproveDetailDialog(
            state = null,
            visible = true,
            timeoutMillis = 0L,
            onDismiss = {},
            onApprove = { _, _ -> },
            onReject = { _, _ -> },
        )
    }
}
