/*
 * Shows a modal list of orders awaiting review inside a fixed-width white panel over a dimmed
 * backdrop. The public composable wraps the window content in CoreDialogContentScope, and that
 * content stacks a full-screen tap-to-dismiss layer under the panel. The panel shows a header, a
 * divider, and then either an empty-state message or a lazy list of rows. Each row hands its own
 * item to onItemClick and passes the caller's nowMillis to the timer text, so the timers only
 * advance when the caller recomposes with a new time. Both the backdrop and the header's close
 * button call onDismiss.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderApproveItemUiState

/**
 * Entry point. The 760 width given here matches the panel width used inside, so the two values
 * should be changed together.
 */
@Composable
fun OrderApproveListDialog(
    items: List<OrderApproveItemUiState>,
    nowMillis: Long,
    onDismiss: () -> Unit,
    onItemClick: (OrderApproveItemUiState) -> Unit,
) {
    CoreDialogContentScope(
        widthDp = 760f,
    ) {
        OrderApproveListDialogWindowContent(
            items = items,
            nowMillis = nowMillis,
            onDismiss = onDismiss,
            onItemClick = onItemClick,
        )
    }
}

/**
 * Builds the whole dialog. The panel's height comes from the window metrics rather than a fixed
 * value, while its width stays fixed.
 */
@Composable
private fun OrderApproveListDialogWindowContent(
    items: List<OrderApproveItemUiState>,
    nowMillis: Long,
    onDismiss: () -> Unit,
    onItemClick: (OrderApproveItemUiState) -> Unit,
) {
    val metrics = LocalComposeWindowMetrics.current
    val panelHeight = metrics.fitHeight(sdp(680), sdp(64))
    // The outer Box fills the window and tints it. Its centred alignment places the panel in the
    // middle.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F)),
        contentAlignment = Alignment.Center,
    ) {
        // Sits below the panel because Box draws children in order, so a tap anywhere outside the
        // panel lands here and dismisses the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onDismiss),
        )
        // Declared after the dismiss layer so it is drawn on top of it, which keeps taps inside
        // the panel from falling through to the backdrop.
        Surface(
            modifier = Modifier
                .width(sdp(760f))
                .height(panelHeight)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(sdp(16)),
            color = Color.White,
            shadowElevation = sdp(20),
        ) {
            Column {
                CoreDialogHeader(
                    title = stringResource(R.string.pos_pending_review_list),
                    onClose = onDismiss,
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(1))
                        .background(Color(0xFFE4E4E4)),
                )
                // With no items, the message box fills whatever height is left below the header
                // and divider, which centres the text in that space.
                if (items.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.pos_there_are_no_orders_to_be_reviewed_yet),
                            color = Color(0xFF94A3B8),
                            fontSize = ssp(20),
                        )
                    }
                } else {
                    // Fills the remaining panel height and scrolls inside it. The padding and the
                    // 6-unit spacing apply between rows only, not around the list edges.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = sdp(28), vertical = sdp(22)),
                        verticalArrangement = Arrangement.spacedBy(sdp(6)),
                    ) {
                        // Rows are keyed by detailId, so it must be unique in the list, because
                        // LazyColumn rejects duplicate keys. The remembered click lambda is
                        // rebuilt only when onItemClick or the item changes, so it stays the same
                        // while nowMillis alone changes.
                        items(
                            items = items,
                            key = { it.detailId },
                        ) { item ->
                            val itemClick = remember(onItemClick, item) { { onItemClick(item) } }
                            ApproveListItem(item, nowMillis, itemClick)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One tappable row. The whole padded area, including the timer and the arrow, runs onClick.
 */
@Composable
private fun ApproveListItem(
    item: OrderApproveItemUiState,
    nowMillis: Long,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = sdp(12), vertical = sdp(14)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives this column all the width left after the timer and the arrow are
        // measured, so long identifiers wrap here instead of pushing those two aside.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.orderIdentifier,
                color = Color(0xFFFF5C00),
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = stringResource(item.actionTextResId),
                modifier = Modifier.padding(top = sdp(4)),
                color = Color(0xFF19191C),
                fontSize = ssp(20),
            )
        }
        // Receives the same nowMillis for every row, so all the timers in the list reflect one
        // shared point in time.
        OrderApprovalTimerText(
            item = item,
            nowMillis = nowMillis,
            modifier = Modifier.padding(end = sdp(8)),
        )
        // Decorative only, with no content description. The enclosing row carries the click.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(sdp(24)),
            tint = Color(0xFF94A3B8),
        )
    }
}

/**
 * Uses an empty list, so only the empty-state branch is rendered in the preview.
 */
@Preview(showBackground = true)
@Composable
private fun OrderApproveListDialogPreview() {
    OrderSystemTheme {
        OrderApproveListDialog(
            items = emptyList(),
            nowMillis = 0L,
            onDismiss = {},
            onItemClick = {},
        )
    }
}
