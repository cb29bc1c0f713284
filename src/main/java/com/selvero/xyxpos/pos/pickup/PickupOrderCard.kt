/*
 * Draws one pickup order as a card followed by a divider, choosing a stacked layout for portrait
 * windows and a single weighted row otherwise. Data flows from PickupOrderUiState and its
 * PickupOrder into identity, metadata, dishes, quantity and action composables, and every tap goes
 * back out through onAction as a PickupAction. The dish list's expanded flag is the only local
 * state; the card owns it and passes it down with a toggle callback. The busy flag reaches
 * PickupOrderActions under the parameter name wide, where it disables the call, undo and
 * ready/collect controls.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.callNumber
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.PickupOrange
import com.selvero.xyxpos.core.ui.pickup.PickupSplitBadge
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

/**
 * Caller-facing entry point; the caller decides what each PickupAction means, and this composable
 * only reports which one was tapped.
 */
@Composable
fun PickupOrderCard(
    item: PickupOrderUiState,
    busy: Boolean,
    modifier: Modifier = Modifier,
    onAction: (PickupAction) -> Unit,
) {
    val order = item.order
    // Keyed on orderId so that a composition slot reused for another order starts collapsed
    // instead of inheriting the previous order's expansion.
    val expanded = remember(order.orderId) { mutableStateOf(false) }
    // Portrait puts identity and quantity side by side on top, then dishes and actions at full
    // width; landscape uses one row with all four parts.
    if (isPortraitWindow()) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 24.sdp),
            verticalArrangement = Arrangement.spacedBy(20.sdp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                // Identity takes the weight so the unweighted quantity text is measured first and
                // the identity fills whatever width remains.
                PickupOrderIdentity(item, wide = true, modifier = Modifier.weight(1f))
                PickupOrderQuantity(item, wide = true, modifier = Modifier)
            }
            PickupOrderDishes(
                order = order,
                expanded = expanded.value,
                onToggle = { expanded.value = !expanded.value },
                portrait = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The busy flag is passed as wide, which PickupOrderActions uses to disable its
            // buttons.
            PickupOrderActions(
                order = order,
                wide = busy,
                portrait = true,
                modifier = Modifier.fillMaxWidth(),
                onAction = onAction,
            )
        }
    } else
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 211.sdp)
            .padding(vertical = 40.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Row measures the unweighted quantity column first (165–240 sdp), then splits the rest by
        // 200:457:380. For example, if 1037 sdp remain, identity gets 200, dishes 457 and actions
        // 380.
        PickupOrderIdentity(item, wide = false, modifier = Modifier.weight(200f))
        PickupOrderDishes(
            order = order,
            expanded = expanded.value,
            onToggle = { expanded.value = !expanded.value },
            portrait = false,
            modifier = Modifier.weight(457f).padding(end = 20.sdp),
        )
        PickupOrderQuantity(
            item,
            wide = false,
            modifier = Modifier.widthIn(min = 165.sdp, max = 240.sdp),
        )
        PickupOrderActions(order, busy, portrait = false, modifier = Modifier.weight(380f), onAction)
    }

    // Emitted after either branch as a sibling in the caller's layout, so it lands below the card
    // and separates consecutive cards.
    HorizontalDivider(
        thickness = 1.sdp,
        color = Color(0xFFE4E4E4),
    )
}

/**
 * Shows the call number, with search matches highlighted, plus the split badge and metadata; wide
 * selects flowing rows, narrow selects stacked columns.
 */
@Composable
private fun PickupOrderIdentity(
    state: PickupOrderUiState,
    wide: Boolean,
    modifier: Modifier,
) {
    val order = state.order
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(if (wide) 8.sdp else 14.sdp),
    ) {
        val callNumber = order.callNumber
        val query = state.query
        // Recomputed only when the call number or query changes. Matches are found
        // case-insensitively, and each search resumes after the previous match, so they never
        // overlap: "A12A" with query "a" colours 0–1 and 3–4, while "AAA" with "AA" colours only
        // 0–2.
        val annotatedCallNumber = remember(callNumber, query) {
            buildAnnotatedString {
                append(callNumber)
                // The blank check skips highlighting for whitespace-only queries and keeps an
                // empty query out of the loop, where indexOf would keep returning the same index.
                if (state.query.isNotBlank()) {
                    var index = callNumber.indexOf(state.query, ignoreCase = true)
                    while (index >= 0) {
                        addStyle(
                            style = SpanStyle(color = Color(0xFF00B086)),
                            start = index,
                            end = index + state.query.length,
                        )
                        index =
                            callNumber.indexOf(state.query, startIndex = index + state.query.length, ignoreCase = true)
                    }
                }
            }
        }
        // Wide lets the call number and badge share a wrapping row; narrow stacks them and pushes
        // the badge to the end edge.
        if (wide) {
            CoreAdaptiveFlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.sdp),
                verticalSpacing = 4.dp,
            ) {
                CoreAutoSizeText(
                    text = annotatedCallNumber,
                    color = Color(0xFF141414),
                    maxFontSize = 48.ssp,
                    minFontSize = 8.ssp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = TextStyle(lineHeight = 58.ssp),
                )
                PickupSplitBadge(order.splitSequence, Color(0xFF828487))
            }
        } else {
            CoreAutoSizeText(
                text = annotatedCallNumber,
                color = Color(0xFF141414),
                maxFontSize = 48.ssp,
                minFontSize = 8.ssp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = TextStyle(lineHeight = 48.ssp),
            )
            PickupSplitBadge(order.splitSequence, Color(0xFF828487), Modifier.align(Alignment.End))
        }
        // Metadata wraps horizontally when wide and stacks vertically otherwise.
        if (wide) {
            CoreAdaptiveFlowRow(
                horizontalArrangement = Arrangement.spacedBy(16.sdp),
                verticalSpacing = 4.dp,
            ) {
                PickupOrderMetadata(state, wide = true)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(4.sdp)) {
                PickupOrderMetadata(state, wide = false)
            }
        }
    }
}

/**
 * Shows dining label and status, then the collected time or elapsed minutes, then an overdue
 * notice; text sizes shrink when not wide.
 */
@Composable
private fun PickupOrderMetadata(
    state: PickupOrderUiState,
    wide: Boolean,
) {
    val order = state.order
    // An order counts as collected once collectedAt is positive; that hides the ready/preparing
    // label and switches the time line to the collected time.
    val popped = order.fact.collectedAt > 0
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.sdp),
        verticalArrangement = Arrangement.spacedBy(4.sdp),
    ) {
        CoreAutoSizeText(
            text = state.diningLabel?.let { stringResource(it) } ?: "--",
            color = Color(0xFF828487),
            maxFontSize = if (wide) 24.ssp else 20.ssp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            style = TextStyle(lineHeight = (if (wide) 36 else 30).ssp),
        )
        // Ready orders show the ready label in orange; orders still being made show the preparing
        // label in grey.
        if (!popped) {
            CoreAutoSizeText(
                text = stringResource(if (order.ready) R.string.pickup_ready else R.string.pickup_preparing),
                color = if (order.ready) PickupOrange else Color(0xFF828487),
                maxFontSize = if (wide) 24.ssp else 18.ssp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = TextStyle(lineHeight = (if (wide) 36 else 30).ssp),
            )
        }
    }
    // Priority is collected time, then elapsed minutes when a creation time exists, then "--";
    // createdAt of 0 or less is treated as unknown.
    Text(
        text = when {
            popped -> state.collectedTime
            order.createdAt > 0 -> stringResource(R.string.pickup_minutes, state.elapsedMinutes)
            else -> "--"
        },
        color = Color(0xFF828487),
        fontSize = if (wide) 24.ssp else 20.ssp,
        fontWeight = FontWeight.Medium,
        lineHeight = if (wide) 36.ssp else 30.ssp,
    )
    // The overdue notice depends only on state.overdue, so it can appear on collected orders too.
    if (state.overdue) {
        Text(
            text = stringResource(R.string.pickup_overdue),
            color = PickupOrange,
            fontSize = if (wide) 24.ssp else 18.ssp,
            lineHeight = if (wide) 36.ssp else 26.ssp,
        )
    }
}

/**
 * Lists the order's dishes with their details and quantity, plus a details/collapse toggle when
 * some dishes are hidden.
 */
@Composable
private fun PickupOrderDishes(
    order: PickupOrder,
    expanded: Boolean,
    onToggle: () -> Unit,
    portrait: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.sdp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When collapsed, only the first three dishes are shown; take(3) returns the whole
            // list when there are three or fewer.
            val dishes = order.dishes.let { if (expanded) it else it.take(3) }
            // key(dish.id) ties each row's composition to its dish, so rows keep their identity
            // when expanding inserts dishes after the first three.
            dishes.forEach { dish ->
                key(dish.id) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(20.sdp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.sdp),
                        ) {
                            // When collapsed, the name is limited to one ellipsized line; when
                            // expanded, it wraps without limit.
                            Text(
                                text = dish.name,
                                color = Color(0xFF828487),
                                fontSize = if (portrait) 26.ssp else 20.ssp,
                                lineHeight = if (portrait) 39.ssp else 30.ssp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = if (expanded) Int.MAX_VALUE else 1,
                            )
                            // Blank detail fields are dropped, so a dish with only a specification
                            // shows a single detail line.
                            listOf(
                                dish.specification,
                                dish.ingredients,
                                dish.practices,
                            ).filter { it.isNotBlank() }.forEach { detail ->
                                Text(
                                    text = detail,
                                    color = Color(0xFF828487),
                                    fontSize = if (portrait) 24.ssp else 18.ssp,
                                    lineHeight = if (portrait) 36.ssp else 26.ssp,
                                )
                            }
                        }
                        // Weighed dishes format quantity with unit name and trim surrounding
                        // whitespace; other dishes use the plain quantity format.
                        Text(
                            text = if (dish.weightDishes) stringResource(
                                R.string.pickup_weight_quantity,
                                dish.quantity,
                                dish.unitName,
                            ).trim() else stringResource(
                                R.string.pickup_dish_quantity,
                                dish.quantity,
                            ),
                            color = Color(0xFF828487),
                            fontSize = if (portrait) 26.ssp else 20.ssp,
                            lineHeight = if (portrait) 39.ssp else 30.ssp,
                        )
                    }
                }
            }
        }
        // The toggle appears only above three dishes, matching take(3); with exactly three,
        // nothing is hidden, so no toggle shows. The row's height floor comes from
        // sdpAtLeast(44f).
        if (order.dishes.size > 3) {
            Row(
                modifier = Modifier
                    .padding(top = 16.sdp)
                    .heightIn(min = 44.sdpAtLeast(44f))
                    .clickable(onClick = onToggle),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.sdp),
            ) {
                Text(
                    text = stringResource(if (expanded) R.string.pickup_collapse else R.string.pickup_details),
                    color = Color(0xFF828487),
                    fontSize = if (portrait) 26.ssp else 20.ssp,
                    lineHeight = if (portrait) 39.ssp else 30.ssp,
                )
                // The arrow flips 180° when expanded; its description is null because the text
                // beside it already names the action.
                Icon(
                    painter = painterResource(R.drawable.pickup_expand),
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.sdp)
                        .rotate(if (expanded) 180f else 0f),
                    tint = Color.Unspecified,
                )
            }
        }
    }
}

/**
 * Renders the quantity sentence with the number enlarged to 48 ssp and the surrounding words at 22
 * ssp.
 */
@Composable
private fun PickupOrderQuantity(
    state: PickupOrderUiState,
    wide: Boolean,
    modifier: Modifier,
) {
    // quantity is inserted into the resource string and then searched for. Only its first
    // occurrence is enlarged, and if it cannot be found (index -1) the whole sentence stays at the
    // smaller size.
    val word = stringResource(R.string.pickup_quantity, state.quantity)
    val index = word.indexOf(state.quantity)
    val quantityFontSize = 48.ssp
    val textFontSize = 22.ssp
    val annotated = buildAnnotatedString {
        append(word)
        // The base span covers the whole text, so the quantity span added afterwards overrides the
        // size for just the number.
        addStyle(
            style = SpanStyle(fontSize = textFontSize),
            start = 0,
            end = word.length,
        )
        if (index >= 0) {
            addStyle(
                style = SpanStyle(fontSize = quantityFontSize, fontWeight = FontWeight.Medium),
                start = index,
                end = index + state.quantity.length,
            )
        }
    }
    CoreAutoSizeText(
        text = annotated,
        color = PickupOrange,
        modifier = modifier,
        maxFontSize = quantityFontSize,
        minFontSize = 8.ssp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        textAlign = TextAlign.Center,
        style = TextStyle(lineHeight = if (wide) 58.ssp else 48.ssp),
    )
}

/**
 * Chooses the action controls by collection state; here wide carries the card's busy flag and
 * disables every control while true.
 */
@Composable
private fun PickupOrderActions(
    order: PickupOrder,
    wide: Boolean,
    portrait: Boolean,
    modifier: Modifier,
    onAction: (PickupAction) -> Unit,
) {
    // Collected orders get call-again and undo-collect; uncollected orders get call plus either
    // confirm-ready or collect.
    val popped = order.fact.collectedAt > 0
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.sdp),
        horizontalAlignment = Alignment.End,
    ) {
        if (popped) {
            // Call-again keeps the full width in portrait and takes 48% of the column in
            // landscape.
            PickupManualCallButton(
                order = order,
                text = stringResource(R.string.pickup_call_again),
                disabled = wide,
                modifier = Modifier.fillMaxWidth(if (portrait) 1f else 0.48f),
                style = PickupButtonStyle.NEUTRAL,
                onClick = remember(onAction) { { onAction(PickupAction.CALL) } },
            )
            // Undo-collect is clickable text. Its padding comes after clickable, so the padded
            // area is inside the tap target, and it is disabled while busy.
            Text(
                text = stringResource(R.string.pickup_undo_collect),
                modifier = Modifier
                    .heightIn(min = 44.sdpAtLeast(44f))
                    .clickable(enabled = !wide) { onAction(PickupAction.UNDO_COLLECT) }
                    .padding(vertical = 8.sdp),
                color = Color(0xFF828487),
                fontSize = 20.ssp,
                lineHeight = 30.ssp,
            )
        } else {
            // Portrait gets a height floor through sdpAtLeast(44f); landscape uses plain 72 sdp.
            // Both buttons fill this height.
            val actionHeight = if (portrait) 72.sdpAtLeast(44f) else 72.sdp
            val actionTextStyle = TextStyle(lineHeight = 1.25.em)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(actionHeight),
                horizontalArrangement = Arrangement.spacedBy(20.sdp),
                verticalAlignment = Alignment.Top,
            ) {
                // After the first call, the label shows the call count and the style switches from
                // OUTLINE to SOFT.
                PickupManualCallButton(
                    order = order,
                    text = if (order.fact.callCount > 0) {
                        stringResource(R.string.pickup_call_count, order.fact.callCount)
                    } else {
                        stringResource(R.string.pickup_call)
                    },
                    disabled = wide,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    style = if (order.fact.callCount > 0) PickupButtonStyle.SOFT else PickupButtonStyle.OUTLINE,
                    lines = 2,
                    textStyle = actionTextStyle,
                    onClick = remember(onAction) { { onAction(PickupAction.CALL) } },
                )
                // Three cases: if the order is ready, the button collects and is enabled; if it is
                // not ready but manual readiness is allowed, it confirms ready and is enabled;
                // otherwise it shows collect but stays disabled.
                val confirmReady = !order.ready && order.manualReadyAllowed
                // The click lambda is remembered with confirmReady as a key, so it switches
                // between READY and COLLECT when readiness changes instead of keeping the stale
                // action.
                PickupButton(
                    text = stringResource(if (confirmReady) R.string.pickup_confirm_ready else R.string.pickup_collect),
                    style = PickupButtonStyle.PRIMARY,
                    enabled = !wide && (order.ready || confirmReady),
                    fallbackMaxLines = 2,
                    textStyle = actionTextStyle,
                    onClick = remember(confirmReady, onAction) {
                        { onAction(if (confirmReady) PickupAction.READY else PickupAction.COLLECT) }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                )
            }
        }
    }
}
