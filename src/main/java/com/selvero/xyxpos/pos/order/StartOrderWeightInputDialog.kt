/*
 * Presents a weighing dialog in which the cashier types a decimal weight on an on-screen keypad
 * for one selected order line, shows the unit price and resulting subtotal, and returns the
 * updated line through onConfirm. Keypad presses flow through appendStartOrderWeightKey into the
 * weightInput state. That text is parsed into a positive quantity and applied to the item with
 * withUpdatedQuantity. The quantity is checked against the smaller of the line's own selection
 * limit and the live inventory count. That count is read from GoodsInventoryManager's cache
 * through OrderDialogInventoryPolicy and reread when the cache revision changes. The inventory
 * check runs again at the moment Confirm is pressed, so a confirmed line carries the count that
 * was current then.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.goods.GoodsDiscountPriceCalculator
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import com.selvero.xyxpos.pos.dialog.OrderDiscountDialogFrame
import com.selvero.xyxpos.pos.dialog.OrderDiscountDialogHeader
import com.selvero.xyxpos.pos.dialog.OrderDiscountPrimaryButton
import com.hjq.toast.Toaster
import java.math.BigDecimal

/**
 * Passed as the dialog frame's maxWidth, which keeps the keypad and summary at a fixed upper
 * width.
 */
private const val START_ORDER_WEIGHT_DIALOG_WIDTH_DP = 650f
/**
 * Sentinel for the backspace cell in the keypad grid; the keypad intercepts it before onKey, so it
 * never reaches appendStartOrderWeightKey.
 */
private const val START_ORDER_WEIGHT_DELETE_KEY = "delete"
/**
 * Shown verbatim in the summary's first column; it is display text only and plays no part in
 * parsing or validating the typed weight.
 */
private const val START_ORDER_WEIGHT_INCREMENT_TEXT = "0.01"

/**
 * Composes the dialog and owns the input state; nothing is reported to the caller until Confirm
 * passes the inventory check, and Dismiss just calls onDismiss.
 */
@Composable
fun StartOrderWeightInputDialog(
    item: StartOrderSelectedItemUiState,
    onDismiss: () -> Unit,
    onConfirm: (StartOrderSelectedItemUiState) -> Unit,
) {
    val context = LocalContext.current
    val itemName = item.name.ifBlank { stringResource(com.selvero.xyxpos.core.R.string.core_common_unnamed_item) }
    // Keyed on lineId so the typed weight starts empty again if the dialog is reused for a
    // different order line.
    var weightInput by remember(item.lineId) { mutableStateOf("") }
    // Null while the text does not parse to a positive quantity, for example when it is empty;
    // that null disables Confirm and suppresses the stock message.
    val selectionQuantity = weightInput.toPositiveQuantityOrNull()
    val updatedItem = selectionQuantity?.let { item.withUpdatedQuantity(it) }
    // Collecting the cache revision makes the remembered available count below recompute whenever
    // the inventory cache is refreshed.
    val cacheRevision by GoodsInventoryManager.cacheRevisionFlow.collectAsStateWithLifecycle()
    // Lines with a spec are checked against that spec's stock; otherwise the product's own stock
    // is used, and targetId follows the same choice.
    val targetType = if (item.specId != null) GoodsInventoryTargetType.SPEC else GoodsInventoryTargetType.GOODS
    val targetId = item.specId ?: item.productId
    // The item's selection limit is the fallback count if the cache has nothing for this target.
    val rememberedAvailableCount = remember(cacheRevision, targetType, targetId) {
        OrderDialogInventoryPolicy.currentAvailableCount(
            targetType = targetType,
            targetId = targetId,
            fallbackAvailableCount = item.selectionInventoryLimit,
        )
    }
    // A non-negative selection limit caps the available count.
    val inventoryAvailableCount = if (item.selectionInventoryLimit >= BigDecimal.ZERO) {
        // Negative values are not applied as a cap: with limit 5 and cache -1 the count is 5, with
        // limit 5 and cache 3 it is 3, and with limit -1 the cache value passes through.
        if (rememberedAvailableCount < BigDecimal.ZERO) {
            item.selectionInventoryLimit
        } else {
            minOf(item.selectionInventoryLimit, rememberedAvailableCount)
        }
    } else {
        rememberedAvailableCount
    }
    // The policy receives a possibly null quantity; the Confirm button additionally requires
    // updatedItem to be non-null.
    val canConfirm = OrderDialogInventoryPolicy.canConfirm(
        requestedQuantity = selectionQuantity,
        availableCount = inventoryAvailableCount,
    )
    // The stock warning is shown only once a valid quantity exists and the policy rejects it, so
    // an empty or invalid entry shows no warning.
    val inventoryMessage = if (selectionQuantity != null && !canConfirm) {
        stringResource(
            com.selvero.xyxpos.pos.R.string.pos_insufficient_available_stock_currently_only_copies_left_format,
            itemName,
            GoodsInventoryQuantity.format(inventoryAvailableCount),
        )
    } else {
        null
    }
    // The discounted unit price depends only on the three pricing fields, so it is recomputed only
    // when one of them changes and not on every keystroke.
    val discountPrice = remember(item.baseUnitPrice, item.discountStatus, item.discountRate) {
        GoodsDiscountPriceCalculator.calculate(
            originalPrice = item.baseUnitPrice,
            discountStatus = item.discountStatus,
            discountRate = item.discountRate,
        ).discountedPrice
    }
    OrderDiscountDialogFrame(
        onDismiss = onDismiss,
        maxWidth = START_ORDER_WEIGHT_DIALOG_WIDTH_DP,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
        ) {
            OrderDiscountDialogHeader(
                title = stringResource(
                    com.selvero.xyxpos.pos.R.string.pos_order_weight_dialog_title_format,
                    itemName,
                ),
                onDismiss = onDismiss,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(24), vertical = sdp(18)),
                verticalArrangement = Arrangement.spacedBy(sdp(18)),
                horizontalAlignment = Alignment.Start,
            ) {
                // The subtotal column shows updatedItem's unitPrice, falling back to zero while no
                // valid quantity is entered.
                StartOrderWeightSummary(
                    unitPrice = discountPrice,
                    subtotal = updatedItem?.unitPrice ?: BigDecimal.ZERO,
                )
                StartOrderWeightDisplay(
                    weightInput = weightInput,
                    unitName = item.unitName,
                )
                inventoryMessage?.let { message ->
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color(0xFFD33D1F),
                        fontSize = ssp(18),
                        textAlign = TextAlign.Center,
                    )
                }
                // Digits and the decimal point go through appendStartOrderWeightKey's rules, but
                // backspace just removes the last character without renormalizing, so "0." becomes
                // "0".
                StartOrderWeightNumericKeypad(
                    onKey = { key ->
                        weightInput = weightInput.appendStartOrderWeightKey(key)
                    },
                    onBackspace = {
                        weightInput = weightInput.dropLast(1)
                    },
                )
                // The click handler reads the inventory count again rather than trusting the value
                // from composition, because the cache may change between the last recomposition
                // and the tap. The recorded count is the fallback if the cache has no entry.
                OrderDiscountPrimaryButton(
                    text = stringResource(com.selvero.xyxpos.core.R.string.core_common_confirm),
                    enabled = updatedItem != null && canConfirm,
                    onClick = {
                        val latestAvailableCount = OrderDialogInventoryPolicy.currentAvailableCount(
                            targetType = targetType,
                            targetId = targetId,
                            fallbackAvailableCount = inventoryAvailableCount,
                        )
                        val currentAvailableCount = if (item.selectionInventoryLimit >= BigDecimal.ZERO) {
                            // The same capping as in composition applies, so the count checked
                            // here and stored on the line follows identical rules.
                            if (latestAvailableCount < BigDecimal.ZERO) {
                                item.selectionInventoryLimit
                            } else {
                                minOf(item.selectionInventoryLimit, latestAvailableCount)
                            }
                        } else {
                            latestAvailableCount
                        }
                        if (!OrderDialogInventoryPolicy.canConfirm(selectionQuantity, currentAvailableCount)) {
                            // A toast is used here because the inline warning reflects only the
                            // earlier count and may not be showing when the fresher check fails.
                            Toaster.show(
                                context.getString(
                                    com.selvero.xyxpos.pos.R.string.pos_insufficient_available_stock_currently_only_copies_left_format,
                                    itemName,
                                    GoodsInventoryQuantity.format(currentAvailableCount),
                                ),
                            )
                            // Returning early keeps the dialog open and leaves onConfirm uncalled.
                            return@OrderDiscountPrimaryButton
                        }
                        updatedItem?.copy(selectionInventoryLimit = currentAvailableCount)?.let(onConfirm)
                    },
                )
            }
        }
    }
}

/**
 * Lays out three equal-weight columns, for increment, unit price and subtotal, separated by thin
 * vertical dividers.
 */
@Composable
private fun StartOrderWeightSummary(
    unitPrice: BigDecimal,
    subtotal: BigDecimal,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(82)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StartOrderWeightSummaryItem(
            label = stringResource(com.selvero.xyxpos.pos.R.string.pos_order_starting_multiple),
            value = START_ORDER_WEIGHT_INCREMENT_TEXT,
            modifier = Modifier.weight(1f),
        )
        StartOrderWeightSummaryDivider()
        StartOrderWeightSummaryItem(
            label = stringResource(com.selvero.xyxpos.pos.R.string.pos_order_unit_price_label),
            value = CoreMoneyFormatter.format(unitPrice, true),
            modifier = Modifier.weight(1f),
        )
        StartOrderWeightSummaryDivider()
        StartOrderWeightSummaryItem(
            label = stringResource(com.selvero.xyxpos.pos.R.string.pos_order_subtotal_label),
            value = CoreMoneyFormatter.format(subtotal, true),
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A centered label above a medium-weight value; the caller's modifier carries the weight that
 * gives each column an equal share.
 */
@Composable
private fun StartOrderWeightSummaryItem(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(sdp(8)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = Color(0xFF828487),
            fontSize = ssp(20),
            textAlign = TextAlign.Center,
            lineHeight = ssp(28),
        )
        Text(
            text = value,
            color = Color(0xFF19191C),
            fontSize = ssp(20),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = ssp(28),
        )
    }
}

/**
 * A fixed 1-by-54 scaled-dp bar placed between summary columns.
 */
@Composable
private fun StartOrderWeightSummaryDivider() {
    Box(
        modifier = Modifier
            .width(sdp(1))
            .height(sdp(54))
            .background(Color(0xFFEDEEF3)),
    )
}

/**
 * Renders the typed weight inside a bordered box, or a hint text while nothing has been typed.
 */
@Composable
private fun StartOrderWeightDisplay(
    weightInput: String,
    unitName: String?,
) {
    val shape = RoundedCornerShape(sdp(12))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(92))
            .background(Color.White, shape)
            .border(sdp(2), Color(0xFFFF5C00), shape)
            .padding(horizontal = sdp(20)),
        contentAlignment = Alignment.Center,
    ) {
        // A blank input shows the hint instead of an empty box.
        if (weightInput.isBlank()) {
            Text(
                text = stringResource(com.selvero.xyxpos.pos.R.string.pos_order_weight_hint),
                color = Color(0xFFC2C2C2),
                fontSize = ssp(28),
                textAlign = TextAlign.Center,
            )
        } else {
            // Blank parts are dropped before joining, so "1.25" with unit " kg " shows "1.25 kg",
            // and with a null unit it shows just "1.25".
            val displayText = listOf(weightInput, unitName?.trim().orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(separator = " ")
            Text(
                text = displayText,
                color = Color(0xFF19191C),
                fontSize = ssp(34),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Renders a 4×3 grid of equal-width keys; each tap is routed either to onBackspace or to onKey
 * with the key's text.
 */
@Composable
private fun StartOrderWeightNumericKeypad(
    onKey: (String) -> Unit,
    onBackspace: () -> Unit,
) {
    // Remembered so the fixed key layout is built once per composition instead of on every
    // recomposition.
    val rows = remember {
        listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf(".", "0", START_ORDER_WEIGHT_DELETE_KEY),
        )
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(sdp(12)),
        horizontalAlignment = Alignment.Start,
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(12)),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    val isDelete = key == START_ORDER_WEIGHT_DELETE_KEY
                    // Each cell gets weight 1f, so the three keys in a row share the row width
                    // equally.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(sdp(68))
                            .background(
                                color = if (isDelete) Color(0xFFD7DBE2) else Color(0xFFF5F6F8),
                                shape = RoundedCornerShape(sdp(34)),
                            )
                            .clickable {
                                // The sentinel string is matched here, so the delete cell triggers
                                // backspace and is never appended as text.
                                if (isDelete) {
                                    onBackspace()
                                } else {
                                    onKey(key)
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isDelete) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Outlined.Backspace,
                                contentDescription = stringResource(com.selvero.xyxpos.pos.R.string.pos_backspace),
                                modifier = Modifier.size(sdp(28)),
                                tint = Color(0xFF828487),
                            )
                        } else {
                            Text(
                                text = key,
                                color = Color(0xFF364153),
                                fontSize = ssp(28),
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Applies one keypad press to the current input and returns the normalized result. A second
 * decimal point is ignored, a point on empty input becomes "0.", a single digit is appended, and
 * any other key leaves the text unchanged.
 */
fun String.appendStartOrderWeightKey(key: String): String {
    val next = when {
        // This branch is tested first so an input like "1.5" stays "1.5" when "." is pressed
        // again.
        key == "." && contains('.') -> this
        // Gives a leading zero so the text starts "0." rather than a bare point.
        key == "." && isBlank() -> "0."
        key == "." -> "$this."
        key.length == 1 && key[0].isDigit() -> this + key
        else -> this
    }
    // Every path, including the unchanged ones, passes through normalization, for example "12"
    // plus "7" is normalized as "127".
    return next.normalizeStartOrderWeightInput()
}

/**
 * The preview uses a selection limit of -1, so only the cache or fallback count governs the stock
 * check, inside a theme built for a 1920 width.
 */
@Preview
@Composable
private fun StartOrderWeightInputDialogPreview() {
    OrderSystemTheme(1920f) {
        StartOrderWeightInputDialog(
            item = StartOrderSelectedItemUiState(
                lineId = 1L,
                productId = 1L,
                name = "Sample item",
                count = 1,
                totalPriceText = "",
                unitName = "kg",
                unitPrice = BigDecimal.ZERO,
                baseUnitPrice = BigDecimal("12.80"),
                discountStatus = false,
                discountRate = null,
                selectionInventoryLimit = BigDecimal("-1"),
            ),
            onDismiss = {},
            onConfirm = {},
        )
    }
}
