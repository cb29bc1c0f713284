/*
 * Draws the self-order cart UI in Compose: a bottom bar with the item count, the total and a
 * submit button, and an overlay sheet that lists cart lines with selection checkboxes and quantity
 * steppers. Every composable here is stateless: values come in as parameters and each user action
 * goes out through a callback, so the caller owns the cart, the selection and the submitting flag.
 * The sheet makes one row per cart item, keyed by lineId. It looks up each row's selection in
 * selectedLineIds and sends toggles back with that id. The bar reports the cart icon's
 * window-space center each time the icon is positioned.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState

import java.math.BigDecimal

/**
 * Lays out three parts in a row: the exit button, a weighted cart area (icon, count badge and
 * total), and the submit button. Only canSubmit and submitting decide whether submit is clickable.
 * insufficientStock changes the button's color and label but does not disable it, so the caller
 * has to reflect stock problems in canSubmit.
 */
@Composable
fun SelfOrderCartBar(
    count: Int,
    totalAmountText: String,
    canSubmit: Boolean,
    insufficientStock: Boolean,
    submitting: Boolean,
    onBackClick: () -> Unit,
    onCartClick: () -> Unit,
    onSubmitClick: () -> Unit,
    onCartIconPositioned: (Offset) -> Unit = {}
) {
    // Only the top corners are rounded, so the bar can sit flush on the screen's bottom edge.
    // Padding comes after background, so the brown color also fills the horizontal padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(63))
            .clip(RoundedCornerShape(topStart = sdp(16), topEnd = sdp(16)))
            .background(Color(0xFF461304))
            .padding(horizontal = sdp(13)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // defaultMinSize keeps a 44 by 44 touch target even when the exit label is short. Because
        // padding follows clickable, the padding is inside the tappable area.
        Box(
            modifier = Modifier
                .defaultMinSize(minWidth = sdp(44), minHeight = sdp(44))
                .clickable(onClick = onBackClick)
                .padding(horizontal = sdp(5)),
            contentAlignment = Alignment.Center
        ) {
            CoreActionButtonText(
                text = stringResource(R.string.core_common_exit),
                color = Color.White,
                fontSize = ssp(13),
                minFontSize = ssp(10)
            )
        }
        Spacer(modifier = Modifier.width(sdp(16)))
        // weight(1f) gives this row all the width left after the exit button, the spacer and the
        // submit box. Tapping anywhere in it, including the total, opens the cart.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onCartClick)
                .padding(vertical = sdp(10)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = com.selvero.xyxpos.selforder.R.drawable.ic_self_shop_cart),
                contentDescription = null,
                modifier = Modifier
                    .width(sdp(30))
                    .height(sdp(41))
                    // Reports the cart icon's center in window coordinates.
                    .onGloballyPositioned { coordinates ->
                        onCartIconPositioned(coordinates.boundsInWindow().center)
                    },
                tint = Color.Unspecified
            )
            // The badge appears only for a positive count, so zero or a negative count hides it.
            // It is aligned to the top so it sits level with the icon's upper edge. The count is
            // shown as-is with no cap: 120 renders as "120" and widens the badge past its 18
            // minimum.
            if (count > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Top)
                        .defaultMinSize(minWidth = sdp(18), minHeight = sdp(14))
                        .clip(RoundedCornerShape(50))
                        .border(sdp(0.5f), Color.White, RoundedCornerShape(50))
                        .background(Color(0xFFFF5C00))
                        .padding(horizontal = sdp(4), vertical = sdp(1)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = count.toString(),
                        color = Color.White,
                        fontSize = sspAtLeast(9, 10f),
                        lineHeight = sspAtLeast(10, 10f),
                        maxLines = 1
                    )
                }
            }
            Spacer(modifier = Modifier.width(sdp(13)))
            // Inside the cart row, weight(1f) lets the total take whatever width is left after the
            // icon, the badge and the spacer.
            CoreMoneyText(
                text = totalAmountText,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = ssp(19)
            )
        }

        // clip comes before background and clickable, so both the fill and the click ripple follow
        // the 31-radius rounded shape. widthIn keeps the button between 72 and 104 wide whatever
        // the label's length.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(sdp(31)))
                .background(
                    if (!insufficientStock) {
                        Color(0xFFFF5C00)
                    } else {
                        Color(0xFFD6B8A5)
                    }
                )
                .clickable(enabled = canSubmit && !submitting, onClick = onSubmitClick)
                .widthIn(min = sdp(72), max = sdp(104))
                .heightIn(min = sdp(44))
                .padding(horizontal = sdp(11)),
            contentAlignment = Alignment.Center
        ) {
            // The spinner replaces the label while submitting. The 72 minimum width stops the
            // button from shrinking around the smaller indicator.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(sdp(16)),
                    color = Color.White,
                    strokeWidth = sdp(2)
                )
            } else {
                // The label uses the same !insufficientStock test as the background, so the
                // checkout text always appears on orange and the stock warning on the muted color.
                CoreActionButtonText(
                    text = stringResource(if (!insufficientStock) R.string.core_common_checkout else com.selvero.xyxpos.selforder.R.string.self_insufficient_stock),
                    color = Color.White,
                    fontSize = ssp(13),
                    minFontSize = ssp(10)
                )
            }
        }
    }
}

/**
 * Fills its given area with a dimmed scrim and places the cart panel at the bottom: a header with
 * select-all and clear, then a scrollable list of lines. allSelected is a separate parameter and
 * is not derived from selectedLineIds, so the caller must keep the two consistent.
 */
@Composable
fun SelfOrderCartSheet(
    cartItems: List<SelfOrderCartItemUiState>,
    selectedLineIds: Set<String>,
    allSelected: Boolean,
    onIncrementCartItem: (SelfOrderCartItemUiState) -> Unit,
    onDecrementCartItem: (SelfOrderCartItemUiState) -> Unit,
    onToggleCartItemSelected: (String, Boolean) -> Unit,
    onToggleAllCartItemsSelected: (Boolean) -> Unit,
    onDeleteSelectedCartItems: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The scrim is declared first inside the Box, so it is drawn under the panel. Tapping any
        // part of it that the panel does not cover calls onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xB3303033))
                .clickable(onClick = onDismiss)
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .consumeDialogContentClicks()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(54))
                    .clip(RoundedCornerShape(topStart = sdp(16), topEnd = sdp(16)))
                    .background(Color.White)
                    .padding(horizontal = sdp(9)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox reports the opposite of allSelected. When everything is selected a
                // tap sends false, otherwise it sends true. The negative offset moves the icon
                // left visually without changing the row's measured layout.
                SelfCartCheckbox(
                    modifier = Modifier.offset(x = sdp(-6)),
                    checked = allSelected,
                    onCheckedChange = onToggleAllCartItemsSelected
                )
                Spacer(modifier = Modifier.width(sdp(1)))
                CoreAutoSizeText(
                    text = stringResource(R.string.core_common_selected_items),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF19191C),
                    maxFontSize = ssp(13),
                    minFontSize = sspAtLeast(9, 11f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The clear action passes no ids: onDeleteSelectedCartItems relies on the caller's
                // own selection state. This row checks nothing before calling it, even when no
                // line is selected.
                Row(
                    modifier = Modifier
                        .defaultMinSize(
                            minWidth = sdp(44),
                            minHeight = sdp(44)
                        )
                        .clickable(onClick = onDeleteSelectedCartItems)
                        .padding(horizontal = sdp(8)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = com.selvero.xyxpos.selforder.R.drawable.ic_self_remove_dish),
                        contentDescription = null,
                        modifier = Modifier.size(sdp(13)),
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(sdp(3)))
                    CoreActionButtonText(
                        text = stringResource(com.selvero.xyxpos.corebase.R.string.core_base_clear),
                        color = Color(0xFF828487),
                        fontSize = ssp(13),
                        minFontSize = ssp(10)
                    )
                }
            }
            // The list is capped at 322 in height and scrolls beyond that. Padding comes after
            // background, so the bottom padding stays white.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = sdp(322))
                    .background(Color.White)
                    .padding(bottom = sdp(17))
            ) {
                // lineId is the item key, so each row keeps its identity when lines are removed or
                // reordered. lineIds must be unique, because LazyColumn throws on duplicate keys.
                // Every row except the last gets a divider, so a single-item cart shows none.
                itemsIndexed(
                    items = cartItems,
                    key = { _, item -> item.lineId },
                    contentType = { _, _ -> "cart_item" }
                ) { index, item ->
                    SelfOrderCartItemRow(
                        state = item,
                        selected = item.lineId in selectedLineIds,
                        showDivider = index != cartItems.lastIndex,
                        onSelectedChange = { selected ->
                            onToggleCartItemSelected(
                                item.lineId,
                                selected
                            )
                        },
                        onIncrement = { onIncrementCartItem(item) },
                        onDecrement = { onDecrementCartItem(item) }
                    )
                }
            }
        }
    }
}

/**
 * Shows one cart line: a checkbox, then name, options, unit price and an optional stock warning,
 * then minus, count and plus, then the line total. It never changes the count itself; the steppers
 * only call onDecrement or onIncrement, and the new count arrives through state.
 */
@Composable
internal fun SelfOrderCartItemRow(
    state: SelfOrderCartItemUiState,
    selected: Boolean,
    showDivider: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = sdp(9), vertical = sdp(13)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SelfCartCheckbox(
                modifier = Modifier.offset(x = sdp(-6)),
                checked = selected,
                onCheckedChange = onSelectedChange
            )
            // weight(1f) lets the text column take the free width. The -5 offset pulls it toward
            // the checkbox visually without changing its measured size.
            Column(modifier = Modifier
                .weight(1f)
                .offset(x = sdp(-5))) {
                CoreAutoSizeText(
                    text = state.name,
                    color = Color(0xFF19191C),
                    maxFontSize = ssp(13),
                    minFontSize = sspAtLeast(9, 11f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // The option line is left out when the summary is empty or contains only
                // whitespace, so the row gets shorter instead of showing a blank line.
                state.optionSummary.takeIf { it.isNotBlank() }?.let { optionSummary ->
                    Text(
                        text = optionSummary,
                        color = Color(0xFFA5A5A5),
                        fontSize = ssp(10)
                    )
                }
                CoreMoneyText(
                    text = CoreMoneyFormatter.formatCompact(state.unitPrice),
                    color = Color(0xFFFF5C00),
                    fontSize = ssp(10)
                )
                // This warning is per line, separate from the bar's insufficientStock flag. It
                // shows whenever this item's stockInsufficient is true.
                if (state.stockInsufficient) {
                    Text(
                        text = stringResource(com.selvero.xyxpos.selforder.R.string.self_insufficient_stock),
                        color = Color(0xFFD32F2F),
                        fontSize = sspAtLeast(9, 11f),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            SelfCartCountButton(
                isIncrement = false,
                onClick = onDecrement
            )
            // The fixed 24 width with centered text keeps the plus button in place as the count
            // changes, for example from 9 to 10.
            Text(
                text = state.count.toString(),
                modifier = Modifier.width(sdp(24)),
                color = Color(0xFF19191C),
                fontSize = ssp(13),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
            SelfCartCountButton(
                isIncrement = true,
                onClick = onIncrement
            )
            Spacer(modifier = Modifier.width(sdp(10)))
            // The line total is unitPrice times count in exact BigDecimal arithmetic, so there is
            // no floating-point rounding. For example, 12.50 times 3 gives 37.50, since the scales
            // add (2 + 0). The fixed 90 width lines the totals up across rows.
            CoreMoneyText(
                text = CoreMoneyFormatter.formatCompact(
                    state.unitPrice.multiply(BigDecimal.valueOf(state.count.toLong()))
                ),
                modifier = Modifier.width(sdp(90)),
                color = Color(0xFF19191C),
                fontSize = ssp(13)
            )
        }
        // The divider is a 1-high full-width box, drawn only when the sheet passes showDivider for
        // this row.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sdp(1))
                    .background(Color(0xFFE4E4E4))
            )
        }
    }
}

/**
 * Wraps a 14-wide circle in a 44 by 44 tappable box, so the small visual control still has a full
 * touch target. Increment uses a dark circle with a white plus; decrement uses a light gray circle
 * with a dark minus.
 */
@Composable
private fun SelfCartCountButton(
    isIncrement: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(sdp(44))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(sdp(14))
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(if (isIncrement) Color(0xFF19191C) else Color(0xFFE4E4E4)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (isIncrement) Icons.Outlined.Add else Icons.Outlined.Remove,
                contentDescription = null,
                modifier = Modifier.size(sdp(10)),
                tint = if (isIncrement) Color.White else Color(0xFF19191C)
            )
        }
    }
}

/**
 * Stateless checkbox: each tap calls onCheckedChange with the negation of checked, and the
 * drawable swaps only when the caller passes the new value back. The caller's modifier is applied
 * before size, so an offset passed in moves the whole 44 touch area along with the 13-wide icon.
 */
@Composable
private fun SelfCartCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(sdp(44))
            .clickable { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = androidx.compose.ui.res.painterResource(
                id = if (checked) com.selvero.xyxpos.selforder.R.drawable.ic_self_cart_checked else com.selvero.xyxpos.selforder.R.drawable.ic_self_cart_unchecked
            ),
            contentDescription = null,
            modifier = Modifier.size(sdp(13)),
            tint = Color.Unspecified
        )
    }
}
