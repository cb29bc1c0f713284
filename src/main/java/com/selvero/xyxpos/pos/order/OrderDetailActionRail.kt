/*
 * Draws the order detail page's column of action buttons and the button style they share. Each tap
 * becomes a callback: waiter, return and dish remark have their own callbacks, and the order-wide
 * buttons pass an OrderDetailAction value to onAction. The caller's flags only decide which
 * buttons appear and whether they respond. Every button is an OrderDetailRailButton, which
 * resolves the label and picks the text color from the enabled and danger flags.
 */
package com.selvero.xyxpos.pos.order

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R

/**
 * Vertical action rail of the order detail page. The waiter entry comes first; dish actions
 * (return, dish remark) show while a submitted dish is selected; the order actions follow.
 * Moving needs a desk and reprinting needs printing enabled. Every action except the cash drawer
 * is disabled while the order's actions are not current.
 */
@Composable
fun OrderDetailActionRail(
    waiterText: String,
    printingEnabled: Boolean,
    hasDesk: Boolean,
    dishActionsVisible: Boolean,
    actionsEnabled: Boolean,
    splitEnabled: Boolean,
    onRefundDish: () -> Unit,
    onDishRemark: () -> Unit,
    onAction: (OrderDetailAction) -> Unit,
    onWaiterClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The column scrolls vertically, so every button stays reachable when the rail is shorter than
    // its content; buttons are spaced 12 sdp apart.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank waiter name shows the no-waiter text instead, so the first button never has an
        // empty label.
        OrderDetailRailButton(
            text = waiterText.ifBlank { stringResource(R.string.pos_no_waiter_yet) },
            enabled = actionsEnabled,
            onClick = onWaiterClick,
        )
        if (dishActionsVisible) {
            OrderDetailRailButton(
                textRes = R.string.pos_return,
                enabled = actionsEnabled,
                onClick = onRefundDish,
            )
            OrderDetailRailButton(
                textRes = R.string.pos_dish_remark,
                enabled = actionsEnabled,
                onClick = onDishRemark,
            )
        }
        OrderDetailRailButton(
            textRes = R.string.pos_remark,
            enabled = actionsEnabled,
            onClick = { onAction(OrderDetailAction.ORDER_REMARK) },
        )
        if (hasDesk) {
            OrderDetailRailButton(
                textRes = R.string.pos_move,
                enabled = actionsEnabled,
                onClick = { onAction(OrderDetailAction.MOVE_TABLE) },
            )
        }
        // Split responds only when both flags are true; false in either one disables it.
        OrderDetailRailButton(
            textRes = R.string.pos_split,
            enabled = actionsEnabled && splitEnabled,
            onClick = { onAction(OrderDetailAction.SPLIT_ORDER) },
        )
        if (printingEnabled) {
            OrderDetailRailButton(
                textRes = R.string.pos_ui_reprint_receipt,
                enabled = actionsEnabled,
                onClick = { onAction(OrderDetailAction.REPRINT) },
            )
        }
        // Rush has no visibility condition and follows actionsEnabled like the other order
        // actions.
        OrderDetailRailButton(
            textRes = CoreR.string.core_common_rush,
            enabled = actionsEnabled,
            onClick = { onAction(OrderDetailAction.RUSH) },
        )
        OrderDetailRailButton(
            textRes = CoreR.string.core_common_open_drawer,
            enabled = true,
            onClick = { onAction(OrderDetailAction.OPEN_CASH_DRAWER) },
        )
        // Void is the only button built with danger set.
        OrderDetailRailButton(
            textRes = R.string.pos_void_order,
            enabled = actionsEnabled,
            danger = true,
            onClick = { onAction(OrderDetailAction.VOID_ORDER) },
        )
    }
}

/**
 * Either textRes or text supplies the label; a non-null textRes wins, and with neither given the
 * button shows empty text.
 */
@Composable
internal fun OrderDetailRailButton(
    @StringRes textRes: Int? = null,
    text: String = "",
    enabled: Boolean,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val label = textRes?.let { stringResource(it) } ?: text
    // The branches are checked in order, so a disabled danger button gets the disabled color, not
    // the danger color.
    val textColor = when {
        !enabled -> Color(0xFFB8BCC4)
        danger -> Color(0xFFF46868)
        else -> Color(0xFF19191C)
    }
    // A disabled button keeps its full size and shape, but clickable ignores its taps; each button
    // fills the rail width at a fixed 88 sdp height.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.sdp())
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.sdp()),
        color = Color.White,
        shadowElevation = 1.sdp(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            // Long labels stop at two lines and end with an ellipsis, so the text stays within the
            // fixed-height button.
            Text(
                text = label,
                color = textColor,
                fontSize = 20.ssp(),
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
