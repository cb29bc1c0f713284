/*
 * Renders one card of an order split: a header with the card's sort number, its total and a
 * move-here button, then a scrolling list of the card's dishes and combo packages that the user
 * taps to select. The card keeps no state. The caller passes the set of selected item keys and
 * whether this card is selected. Taps come back through onToggleItem, which gets an item's
 * selection key, and through onMoveToTargetCard, which gets the card's sort number. Each row works
 * out its own amount with the same formula the card total uses, so the header total equals the sum
 * of the row amounts.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.getOperationCount
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData

import java.math.BigDecimal

/**
 * Rows show as checked only when the caller builds selectedItemKeys with dishSelectionKey and
 * packageSelectionKey. A tap reports one key, and a move-here tap reports card.sort. Nothing
 * changes until the caller passes new arguments.
 */
@Composable
fun SplitOrderCard(
    card: SplitOrderCardData,
    selectedItemKeys: Set<String>,
    selected: Boolean,
    onToggleItem: (String) -> Unit,
    onMoveToTargetCard: (Int) -> Unit
) {
    // Adds up each dish's lineAmount at that dish's operation count, then adds each package's
    // price times quantity, counting a missing price as zero and a missing quantity as one.
    // Example: a dish whose lineAmount is 18.00 plus a package priced 12.50 with quantity 2 gives
    // 18.00 + 25.00 = 43.00. A card with no dishes and no packages totals zero.
    val totalAmount = card.dishes.fold(BigDecimal.ZERO) { total, dish ->
        total.add(OrderGoodsAmountCalculator.lineAmount(dish, dish.getOperationCount()))
    }.add(
        card.packageItems.fold(BigDecimal.ZERO) { total, packageItem ->
            total.add((packageItem.price ?: BigDecimal.ZERO).multiply(BigDecimal.valueOf((packageItem.quantity ?: 1).toLong())))
        }
    )

    // The width depends on orientation: 550 sdp in portrait and 410 sdp otherwise. The height
    // always fills the space the parent gives.
    val windowMetrics = LocalComposeWindowMetrics.current
    val cardWidth = sdp(if (windowMetrics.isPortrait) 550 else 410)

    Surface(
        modifier = Modifier
            .width(cardWidth)
            .fillMaxHeight(),
        shape = RoundedCornerShape(sdp(8)),
        color = Color.White,
        shadowElevation = sdp(2),
        border = BorderStroke(sdp(1), Color(0xFFE1E5EB))
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SplitOrderCardHeader(
                data = card,
                totalAmount = totalAmount,
                selected = selected,
                onMoveToTargetCard = onMoveToTargetCard
            )

            // When the card reports no items, a centred placeholder takes the list's place. The
            // header, total and move-here button still show, so items can still be moved onto an
            // empty card.
            if (!card.hasItems) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.core_common_no_items),
                        color = Color(0xFF98A0AF),
                        fontSize = ssp(20)
                    )
                }
            } else {
                // Dishes come first and packages second, in one lazy list, so both item blocks
                // share a single key space.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFF8F9FB))
                        .padding(sdp(12)),
                    verticalArrangement = Arrangement.spacedBy(sdp(8))
                ) {
                    // Compose requires every key in one LazyColumn to be unique, so two dishes
                    // with the same id on one card would break the list. When the id is null, the
                    // entity's hashCode stands in for it.
                    items(
                        count = card.dishes.size,
                        key = { index ->
                            val dish = card.dishes[index]
                            "dish-${dish.id ?: dish.hashCode()}"
                        }
                    ) { index ->
                        val dish = card.dishes[index]
                        // Must be built like the keys the caller puts in selectedItemKeys
                        // (dishSelectionKey). Otherwise a row never shows as selected
                        // and toggles a key nothing else recognises.
                        val selectionKey = dish.id?.let(::dishSelectionKey) ?: "dish-${dish.hashCode()}"
                        // A click anywhere on the row reports its key. The checked look changes
                        // only when the caller passes an updated selectedItemKeys.
                        SplitOrderDishRow(
                            entity = dish,
                            selected = selectionKey in selectedItemKeys,
                            onClick = { onToggleItem(selectionKey) }
                        )
                    }
                    // The "package-" prefix keeps these list keys from colliding with the "dish-"
                    // keys above when a package and a dish share an id.
                    items(
                        count = card.packageItems.size,
                        key = { index ->
                            val packageItem = card.packageItems[index]
                            "package-${packageItem.id ?: packageItem.hashCode()}"
                        }
                    ) { index ->
                        val packageItem = card.packageItems[index]
                        // Same key scheme as the caller's (packageSelectionKey). The prefix keeps package
                        // selections separate from dish selections sharing an id.
                        val selectionKey = packageItem.id?.let(::packageSelectionKey) ?: "package-${packageItem.hashCode()}"
                        SplitOrderPackageRow(
                            entity = packageItem,
                            selected = selectionKey in selectedItemKeys,
                            onClick = { onToggleItem(selectionKey) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * The left column shows the card's sort number and the total passed in. The move-here button
 * reacts only while selected is true, and a tap hands data.sort to onMoveToTargetCard.
 */
@Composable
private fun SplitOrderCardHeader(
    data: SplitOrderCardData,
    totalAmount: BigDecimal,
    selected: Boolean,
    onMoveToTargetCard: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF7F1))
            .padding(horizontal = sdp(18), vertical = sdp(14)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title column all the leftover width, which keeps the button at its
        // natural size against the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(com.selvero.xyxpos.pos.R.string.pos_order_format, data.sort),
                color = Color(0xFF19191C),
                fontSize = ssp(22),
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = CoreMoneyFormatter.format(totalAmount),
                color = Color(0xFFFF5C00),
                fontSize = ssp(20),
                fontWeight = FontWeight.Medium
            )
        }
        // When selected is false, clickable is disabled, so taps are ignored and the button is
        // drawn in its unselected colours.
        Surface(
            modifier = Modifier.clickable(enabled = selected) { onMoveToTargetCard(data.sort) },
            shape = RoundedCornerShape(sdp(8)),
            color = if (selected) Color(0xFFFF5C00) else Color(0xFFE8EBF0)
        ) {
            Text(
                text = stringResource(com.selvero.xyxpos.pos.R.string.pos_move_here),
                modifier = Modifier.padding(horizontal = sdp(16), vertical = sdp(10)),
                color = if (selected) Color.White else Color(0xFF98A0AF),
                fontSize = ssp(16),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * One selectable dish line showing the name, an optional variant, a quantity text and the price at
 * the dish's operation count. A null name falls back to the unknown-dish string.
 */
@Composable
internal fun SplitOrderDishRow(
    entity: OrderGoodsItemEntity,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(8)),
        color = if (selected) Color(0xFFFFF1E8) else Color.White,
        border = BorderStroke(sdp(1), if (selected) Color(0xFFFF7A1A) else Color(0xFFE5E7EB))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(12), vertical = sdp(12)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The indicator only mirrors selected. The row's Surface carries the click for the
            // whole line.
            CoreDialogCheckboxIndicator(
                checked = selected,
                null,
                modifier = Modifier.size(sdp(24)),
                uncheckedBorderColor = Color(0xFFB7BEC8)
            )
            Spacer(Modifier.width(sdp(10)))
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = entity.name ?: stringResource(com.selvero.xyxpos.pos.R.string.pos_unknown_dish),
                    color = Color(0xFF1E2128),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null or blank spec name adds no variant line, so dishes without a variant stay
                // shorter.
                entity.specName?.takeIf { it.isNotBlank() }?.let { specName ->
                    Text(
                        text = stringResource(R.string.print_variant_format, specName),
                        color = Color(0xFF7C8491),
                        fontSize = ssp(16)
                    )
                }
                Text(
                    text = OrderGoodsAmountCalculator.quantityText(entity),
                    color = Color(0xFF7C8491),
                    fontSize = ssp(16)
                )
            }
            // Both amounts use the same operation count as the card total, so the payable figure
            // here is exactly this dish's share of the header total.
            val operationCount = entity.getOperationCount()
            val originalAmount = OrderGoodsAmountCalculator.originalLineAmount(entity, operationCount)
            val payableAmount = OrderGoodsAmountCalculator.lineAmount(entity, operationCount)
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End
            ) {
                // The struck-through original appears only when it is higher than the payable
                // amount. Example: original 30.00 and payable 24.00 show 30.00 struck out above
                // 24.00, with 24.00 in the header total's accent colour. If the two are equal, or
                // the original is lower, only the payable amount shows, in the normal text colour.
                if (originalAmount > payableAmount) {
                    Text(
                        text = CoreMoneyFormatter.format(originalAmount),
                        color = Color(0xFF9A9FA8),
                        fontSize = ssp(16),
                        textDecoration = TextDecoration.LineThrough
                    )
                }
                Text(
                    text = CoreMoneyFormatter.format(payableAmount),
                    color = if (originalAmount > payableAmount) Color(0xFFFF5C00) else Color(0xFF1E2128),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * One selectable combo line showing the name, a combo label with its quantity, and the price times
 * quantity. A null name falls back to the unnamed-combo string.
 */
@Composable
internal fun SplitOrderPackageRow(
    entity: OrderPackageItemEntity,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(8)),
        color = if (selected) Color(0xFFFFF1E8) else Color.White,
        border = BorderStroke(sdp(1), if (selected) Color(0xFFFF7A1A) else Color(0xFFE5E7EB))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(12), vertical = sdp(12)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CoreDialogCheckboxIndicator(
                checked = selected,
                null,
                modifier = Modifier.size(sdp(24)),
                uncheckedBorderColor = Color(0xFFB7BEC8)
            )
            Spacer(Modifier.width(sdp(10)))
            Column(
                modifier = Modifier
                    .weight(1f)
            ) {
                Text(
                    text = entity.name ?: stringResource(R.string.core_ui_unnamed_combo),
                    color = Color(0xFF1E2128),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(sdp(2)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.core_common_combo),
                        color = Color(0xFF7C8491),
                        fontSize = ssp(16)
                    )
                    Text(
                        text = "x",
                        color = Color(0xFF7C8491),
                        fontSize = ssp(16)
                    )

                    // A null quantity is shown as 1, which matches the amount below and the card
                    // total.
                    Text(
                        text = (entity.quantity ?: 1).toString(),
                        color = Color(0xFF7C8491),
                        fontSize = ssp(16)
                    )
                }
            }
            // This is the same formula as the package part of the card total. For example, price
            // 12.50 and quantity 2 give 25.00, and a missing price shows 0 whatever the quantity.
            // Packages have no original-versus-payable pair, so only one amount is shown.
            val lineAmount = (entity.price ?: BigDecimal.ZERO)
                .multiply(BigDecimal.valueOf((entity.quantity ?: 1).toLong()))
            Text(
                text = CoreMoneyFormatter.format(lineAmount),
                color = Color(0xFF1E2128),
                fontSize = ssp(20),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun SplitOrderCardPreview() {

    OrderSystemTheme {

    }
}
