/*
 * Renders a dialog for setting the stock of each specification of one goods item, where every row
 * is either capped at a quantity or marked unlimited. The dialog copies the incoming rows into a
 * local snapshot list. Each MultiInventorySpecItem keeps its own switch and text state and reports
 * every edit as a copied row, which replaces the entry with the same specificationId. Quantities
 * change through the minus and plus buttons, which are clamped in updateCount, or through typing,
 * which isValidInventoryInput filters. Nothing reaches the caller until Apply passes a copy of the
 * edited list, and while isLocked is true Cancel, close, back and outside taps do nothing.
 */
package com.selvero.xyxpos.pos.goods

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.pos.R as PosR
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.CoreDialogSwitch
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.icon.CoreQuantityActionIcon
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.pos.bean.goods.GoodsManageMultiInventoryRowUiState
import java.math.BigDecimal

@Composable
fun GoodsManageMultiInventoryDialog(
    goodsName: String,
    rows: List<GoodsManageMultiInventoryRowUiState>,
    isLocked: Boolean = false,
    priceText: String? = null,
    originalPriceText: String? = null,
    discountRate: Int? = null,
    onDismiss: () -> Unit,
    onConfirm: (List<GoodsManageMultiInventoryRowUiState>) -> Unit
) {
    // Keyed on rows, so passing a new rows list throws away unsaved edits and reseeds from it,
    // while recompositions with the same list keep them.
    val editableRows = remember(rows) { mutableStateListOf<GoodsManageMultiInventoryRowUiState>().apply { addAll(rows) } }
    // Used for both the dialog's own dismiss requests and the title close button, so back press is
    // routed here too and is swallowed while locked, even though dismissOnBackPress is true.
    val handleDismiss = { if (!isLocked) onDismiss() }
    // Portrait windows get the narrower 760 width and landscape gets 1180; the height stays fixed
    // at 800 either way.
    val dialogWidth = if (LocalComposeWindowMetrics.current.isPortrait) 760f else 1180f
    BaseDialog(
        onDismiss = handleDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            scrimColor = Color(0x66221D1F),
            dismissOnClickOutside = !isLocked,
            widthDp = dialogWidth,
            heightDp = 800f,
            cornerRadiusDp = 16f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        CoreDialogScaffold(
            title = goodsName,
            onClose = handleDismiss,
            horizontalPadding = 36.dp,
            contentSpacing = 20.dp,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.sdp()),
                    verticalAlignment = Alignment.Top
                ) {
                    // Repeats the isLocked check inline instead of using handleDismiss, with the
                    // same result.
                    FooterButton(
                        label = stringResource(R.string.core_common_cancel),
                        modifier = Modifier.weight(1f),
                        backgroundColor = Color.White,
                        borderColor = Color(0xFFE4E4E4),
                        textColor = Color(0xFF19191C),
                        onClick = { if (!isLocked) onDismiss() })
                    // toList() hands the caller a plain copy, so later edits to the snapshot list
                    // cannot change what was confirmed.
                    FooterButton(
                        label = stringResource(id = PosR.string.pos_apply),
                        modifier = Modifier.weight(1f),
                        backgroundColor = Color(0xFFFF5C00),
                        borderColor = Color(0xFFFF5C00),
                        textColor = Color.White,
                        onClick = { if (!isLocked) onConfirm(editableRows.toList()) })
                }
            }
        ) {
            Text(
                text = stringResource(PosR.string.pos_variant_stock),
                fontSize = 24.ssp(),
                color = Color(0xFF828487)
            )

            // The whole price line is hidden when priceText is null or blank, even if an original
            // price or discount is supplied.
            if (!priceText.isNullOrBlank()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    originalPriceText?.let {
                        Text(
                            text = it,
                            fontSize = 20.ssp(),
                            color = Color(0xFF9A9FA8),
                            textDecoration = TextDecoration.LineThrough
                        )
                    }

                    // Turns orange only when a struck-through original price is shown next to it,
                    // which marks the price as reduced; otherwise it is grey.
                    Text(
                        text = priceText,
                        fontSize = 20.ssp(),
                        fontWeight = FontWeight.SemiBold,
                        color = if (originalPriceText != null) Color(0xFFFF5C00) else Color(0xFF6C7278)
                    )

                    // The rate is passed unchanged as the format argument to
                    // core_dynamic_off_format, so any scaling or percent sign comes from that
                    // string.
                    discountRate?.let {
                        Text(
                            text = stringResource(
                                id = CoreBaseR.string.core_dynamic_off_format,
                                it
                            ),
                            fontSize = 16.ssp(),
                            color = Color(0xFFFF5C00)
                        )
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.sdp()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(28.sdp())
                        .background(Color(0xFFF8F9FD), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Info,
                        contentDescription = null,
                        modifier = Modifier.size(20.sdp()),
                        tint = Color(0xFFFF5C00)
                    )
                }
                Text(
                    text = stringResource(PosR.string.pos_when_the_remaining_quantity_available_for_sale_is_0_this),
                    fontSize = 16.ssp(),
                    color = Color(0xE6000000)
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(PosR.string.pos_set_the_total_available_qty_for_this_item),
                    fontSize = 20.ssp(),
                    color = Color(0xFF828487)
                )
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 560.sdp()),
                    verticalArrangement = Arrangement.spacedBy(12.sdp())
                ) {
                    // LazyColumn needs keys to be unique, so every row's specificationId must
                    // differ; with stable keys, each item's remembered state follows its row.
                    items(
                        items = editableRows,
                        key = { it.specificationId }
                    ) { row ->
                        MultiInventorySpecItem(
                            state = row,
                            onChange = { updated ->
                                val index = editableRows.indexOfFirst { it.specificationId == updated.specificationId }
                                if (index >= 0) {
                                    // Assigning into the snapshot list recomposes the item with
                                    // the new state, and its remembered text and switch values
                                    // carry over.
                                    editableRows[index] = updated
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Edits one specification row. An on/off switch decides between a limited quantity and unlimited
 * stock. While limited, a minus button, a text field and a plus button edit the count. Each change
 * goes up as a copy of state through onChange. Local text and switch state are remembered per
 * specificationId, so they survive the parent replacing state but are not reseeded from it when
 * the id stays the same.
 */
@Composable
internal fun MultiInventorySpecItem(
    state: GoodsManageMultiInventoryRowUiState,
    onChange: (GoodsManageMultiInventoryRowUiState) -> Unit
) {
    // The switch shows "on" for a limited row, so an isUnlimited row starts switched off.
    val isEnabled = remember(state.specificationId) { mutableStateOf(!state.isUnlimited) }
    // Seeded once per id. A negative count, such as the -1 that marks unlimited rows, is shown as
    // 0 so the field is usable when the switch is turned on.
    val quantityText = remember(state.specificationId) {
        mutableStateOf(
            GoodsInventoryQuantity.format(
                state.currentCount.coerceAtLeast(BigDecimal.ZERO)
            )
        )
    }
    // Read back from the text, so an empty or unparseable field counts as 0. The buttons and the
    // switch both use this value and not state.currentCount.
    val quantity = quantityText.value.toBigDecimalOrNull() ?: BigDecimal.ZERO
    // A resource id wins over the plain name, and its stored arguments fill the format
    // placeholders.
    val specificationName = state.specificationNameResId?.let {
        stringResource(id = it, *state.specificationNameArguments.toTypedArray())
    } ?: state.specificationName
    val priceText = state.priceText
    val discountRate = state.discountRate

    // Clamps to the allowed range, then syncs the text field and reports the new count
    fun updateCount(value: BigDecimal) {
        // Clamping comes before normalizing. For example, 0.5 minus 1 gives -0.5, which becomes 0,
        // and 9999.5 plus 1 gives 10000.5, which becomes 9999.999.
        val normalized = GoodsInventoryQuantity.normalize(
            value.coerceIn(
                BigDecimal.ZERO,
                BigDecimal("9999.999")
            )
        )
        // Writing the formatted value back keeps the field in step with what was reported, since
        // button presses do not go through the text field.
        quantityText.value = GoodsInventoryQuantity.format(normalized)
        onChange(state.copy(currentCount = normalized))
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF8F9FD), RoundedCornerShape(12.sdp()))
            .border(1.sdp(), Color(0xFFDEDEDE), RoundedCornerShape(12.sdp()))
            .padding(16.sdp()),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64f.sdp()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = specificationName,
                    fontSize = 22.ssp(),
                    color = Color(0xFF19191C),
                    fontWeight = FontWeight.Medium
                )
                // Per-row prices follow the same rules as the dialog header: hidden when blank,
                // struck original, orange when reduced.
                if (!priceText.isNullOrBlank()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.sdp()),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        state.originalPriceText?.let {
                            Text(
                                text = it,
                                fontSize = 16.ssp(),
                                color = Color(0xFF9A9FA8),
                                textDecoration = TextDecoration.LineThrough
                            )
                        }
                        Text(
                            text = priceText,
                            fontSize = 20.ssp(),
                            color = if (state.originalPriceText != null) Color(0xFFFF5C00) else Color(0xFF6C7278),
                            fontWeight = FontWeight.SemiBold
                        )
                        discountRate?.let {
                            Text(
                                text = stringResource(
                                    id = CoreBaseR.string.core_dynamic_off_format,
                                    it
                                ),
                                fontSize = 14.sspAtLeast(8f),
                                color = Color(0xFFFF5C00)
                            )
                        }
                    }
                }
            }
            // Turning the switch off reports -1 with isUnlimited set. Turning it on reports the
            // quantity still held in the text. For example, with "12" typed, off sends -1 and on
            // sends 12 again, without retyping.
            CoreDialogSwitch(checked = isEnabled.value, onCheckedChange = { enabled ->
                isEnabled.value = enabled
                val newCount = if (enabled) quantity else BigDecimal.ONE.negate()
                onChange(state.copy(currentCount = newCount, isUnlimited = !enabled))
            }, checkedTrackColor = Color(0xFF33B76B), thumbColor = Color.White)
        }

        // The quantity controls exist only while limited; the unlimited row shows a fixed label
        // instead.
        if (isEnabled.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64f.sdp()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.core_common_qty),
                    fontSize = 22.ssp(),
                    color = Color(0xFF19191C),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(56.sdp())
                            .clip(CircleShape)
                            .border(1.sdp(), Color(0xFFDEDEDE), CircleShape)
                            .clickable {
                                // The guard stops presses at 0, and updateCount clamps fractional
                                // values that would go below it.
                                if (quantity > BigDecimal.ZERO) {
                                    updateCount(quantity.subtract(BigDecimal.ONE))
                                }
                            },
                        contentAlignment = Alignment.Center) {
                            CoreQuantityActionIcon(isIncrease = false,modifier = Modifier.size(26.sdp()),tint = Color(0xFF19191C))
                    }
                    // Typed text is reported unclamped. The validator already limits it to four
                    // integer digits and three decimals, which fits the 9999.999 ceiling used by
                    // updateCount.
                    MultiInventoryCountInput(
                        value = quantityText.value,
                        supportsDecimal = state.supportsDecimal,
                        onValueChange = { input ->
                            if (!isValidInventoryInput(input, state.supportsDecimal)) return@MultiInventoryCountInput
                            quantityText.value = input
                            val parsed = input.toBigDecimalOrNull() ?: BigDecimal.ZERO
                            onChange(state.copy(currentCount = parsed))
                        }
                    )
                    Box(
                        modifier = Modifier
                            .size(56.sdp())
                            .clip(CircleShape)
                            .background(Color(0xFFFF5C00), CircleShape)
                            .clickable {
                                // Presses stop once the value reaches 9999; a value just under it
                                // can still step past it, up to the 9999.999 clamp.
                                if (quantity < BigDecimal("9999")) {
                                    updateCount(quantity.add(BigDecimal.ONE))
                                }
                            },
                        contentAlignment = Alignment.Center) {
                        CoreQuantityActionIcon(isIncrease = true,modifier = Modifier.size(26.sdp()),tint = Color.White)
                    }
                }
            }
        } else {
            Box(
                modifier = Modifier
                    .background(Color(0xFFF8F9FD), shape = RoundedCornerShape(8.sdp()))
                    .border(1.sdp(), Color(0xFFDEDEDE), shape = RoundedCornerShape(8.sdp()))
                    .padding(horizontal = 12.sdp(),vertical = 8.sdp()),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = stringResource(PosR.string.pos_current_rules_unlimited),
                    fontSize = 20.ssp(),
                    color = Color(0xFFFF5C00),
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * A fixed-size box around a single-line, centred text field. Tapping anywhere on the box focuses
 * the field and opens the keyboard. The current text and all filtering are owned by the caller
 * through value and onValueChange.
 */
@Composable
private fun MultiInventoryCountInput(
    value: String,
    supportsDecimal: Boolean,
    onValueChange: (String) -> Unit
) {
    // Remembered so the same requester stays attached to the field across recompositions.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    Box(
        modifier = Modifier
            .width(112.sdp())
            .height(64f.sdp())
            .clip(RoundedCornerShape(8.sdp()))
            .background(Color.White)
            .border(1.sdp(), Color(0xFFDEDEDE), RoundedCornerShape(8.sdp()))
            .clickable {
                focusRequester.requestFocus()
                // Called after requestFocus so the keyboard opens for the field that just took
                // focus; with no controller, only focus moves.
                keyboardController?.show()
            }
            .padding(horizontal = 8.sdp()),
        contentAlignment = Alignment.Center) {
        // The keyboard type only chooses the on-screen layout and does not filter what is typed or
        // pasted, which is why the caller validates each change.
        CoreManagedBasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
            singleLine = true,
            textStyle = TextStyle(
                color = Color(0xFF19191C),
                fontSize = 22.ssp(),
                textAlign = TextAlign.Center,
                fontWeight = FontWeight.SemiBold
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = if (supportsDecimal) {
                    KeyboardType.Decimal
                } else {
                    KeyboardType.Number
                }
            )
        )
    }
}

/**
 * Checks whether edited text may stay in the quantity field. Empty text is always allowed. Integer
 * rows accept up to four digits. Decimal rows accept at most one dot, up to four digits before it
 * and up to three after it.
 */
private fun isValidInventoryInput(
    input: String,
    supportsDecimal: Boolean
): Boolean {
    if (input.isEmpty()) return true
    if (!supportsDecimal) {
        // "1234" passes, while "12345" and "1.5" fail for integer rows.
        return input.length <= 4 && input.all(Char::isDigit)
    }
    // Checked before splitting so that parts has at most two entries; "1.2.3" is rejected here.
    if (input.count { it == '.' } > 1) return false
    if (!input.all { it.isDigit() || it == '.' }) return false
    // A leading or trailing dot leaves an empty part. For example, ".5" and "12." both pass, and
    // "12.3456" fails because its tail has four digits.
    val parts = input.split('.')
    val head = parts.first()
    val tail = parts.getOrNull(1).orEmpty()
    return head.length <= 4 && tail.length <= 3
}

/**
 * Pill-shaped footer button whose width comes from the caller's modifier, which is a weight in the
 * dialog so the two buttons share the row equally.
 */
@Composable
private fun FooterButton(
    label: String,
    backgroundColor: Color,
    borderColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = CoreButtonTokens.pillShape
    // clip comes before clickable, so the press ripple stays inside the pill; the 72 minimum
    // height lets larger text grow the button.
    Box(
        modifier = modifier
            .heightIn(min = 72.sdp())
            .clip(shape)
            .background(backgroundColor, shape)
            .border(1.sdp(), borderColor, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center) {
        CoreActionButtonText(
            text = label,
            modifier = Modifier.padding(horizontal = 10.sdp(), vertical = 10.sdp()),
            color = textColor,
            fontSize = 24.ssp(),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Shows the dialog with no rows, so only the header, notes and footer buttons appear.
 */
@Preview
@Composable
private fun GoodsManageMultiInventoryDialogPreview() {
    OrderSystemTheme {
        GoodsManageMultiInventoryDialog(
            goodsName = "Mango",
            rows = emptyList(),
            onDismiss = {},
            onConfirm = {}
        )
    }
}
