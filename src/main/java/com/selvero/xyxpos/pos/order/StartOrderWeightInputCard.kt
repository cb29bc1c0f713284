/*
 * Renders a fixed-height card for entering the quantity of a weighed item, checks each edit
 * against available stock, and rebuilds a selected item's price texts for a new quantity. The card
 * keeps its own text state keyed by itemKey. Each edit passes through
 * normalizeStartOrderWeightInput, is parsed by toPositiveQuantityOrNull and checked by
 * OrderDialogInventoryPolicy.canConfirm, and only positive, accepted values reach
 * onQuantityChange. While the field is unfocused, the external quantity is written back into it.
 * When focus leaves a blank or zero entry, the last valid text is restored. withUpdatedQuantity
 * works on its own, turning a quantity into rounded payable and original totals.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.goods.GoodsDiscountPriceCalculator
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.order.OrderGoodsAmountCalculator
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState

import java.math.BigDecimal

/**
 * 称重商品输入卡片。
 *
 * 卡片由 4 层组成：
 * 标题区、输入区、副标题区、超卖提示区。
 */
@Composable
internal fun StartOrderWeightInputCard(
    itemKey: Long,
    quantity: BigDecimal?,
    subtitle: String?,
    enabled: Boolean,
    inventoryItemName: String,
    maxAvailableQuantity: BigDecimal?,
    onQuantityChange: (BigDecimal?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Field text is remembered per itemKey, so switching to another item resets it; a null
    // quantity starts the field at the default of one.
    var inputText by remember(itemKey) {
        mutableStateOf(
            OrderGoodsAmountCalculator.formatQuantity(quantity ?: DEFAULT_START_ORDER_QUANTITY),
        )
    }
    // Last text that parsed to an accepted positive quantity; it is restored when focus leaves a
    // field holding blank, "." or zero.
    var lastValidInputText by remember(itemKey) {
        mutableStateOf(inputText)
    }
    // Set when an edit was rejected for exceeding stock; it drives the red warning and is cleared
    // by the next accepted edit or external sync.
    var hasExceededInventory by remember(itemKey) { mutableStateOf(false) }
    // Mirrors the field's focus so the effect below never overwrites text while the user is
    // typing.
    var isFocused by remember(itemKey) { mutableStateOf(false) }

    // 输入框内容只在失焦或外部强制同步时回写文本，避免输入过程中光标跳动。
    CoreLaunchedEffect(itemKey, quantity, isFocused, maxAvailableQuantity) {
        // A null external quantity leaves the field text untouched; otherwise the formatted value
        // replaces whatever was typed.
        if (!isFocused && quantity != null) {
            inputText = OrderGoodsAmountCalculator.formatQuantity(quantity)
            // A null stock limit is passed to the policy as negative one. The fallback text and
            // warning are only updated when the policy accepts the synced quantity; otherwise the
            // new text shows but the old fallback remains.
            if (
                OrderDialogInventoryPolicy.canConfirm(
                    requestedQuantity = quantity,
                    availableCount = maxAvailableQuantity ?: BigDecimal.ONE.negate(),
                )
            ) {
                lastValidInputText = inputText
                hasExceededInventory = false
            }
        }
    }

    // One shape is shared by the background and the outer border so their corners line up.
    val shape = RoundedCornerShape(sdp(10))
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(sdp(200))
            .background(Color.White, shape)
            .border(sdp(1.5f), Color(0xFFDEDEDE), shape),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Title strip of fixed height with its own top-rounded border drawn inside the card's
        // outer border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(68))
                .border(
                    width = sdp(1),
                    color = Color(0xFFDEDEDE),
                    shape = RoundedCornerShape(topStart = sdp(10), topEnd = sdp(10)),
                ),
            contentAlignment = Alignment.Center,
        ) {
            CoreAutoSizeText(
                text = stringResource(R.string.core_common_by_weight),
                modifier = Modifier.padding(horizontal = sdp(10)),
                color = Color(0xFF19191C),
                maxFontSize = ssp(20),
                minFontSize = sspAtLeast(14, 8f),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }

        // Input area takes all height left below the title inside the 200 sdp card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = sdp(12), vertical = sdp(14)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                val maxInputFontSize = sspAtLeast(36, 8f)
                val minInputFontSize = sspAtLeast(18, 8f)
                val inputDensity = LocalDensity.current
                // Width for the text is the box width less 8 sdp, floored at 1 px so the font
                // scaling always gets a positive limit.
                val availableWidthPx = with(inputDensity) {
                    (maxWidth - sdp(8)).roundToPx()
                }.coerceAtLeast(1)
                val inputFontSize = rememberWeightInputFontSize(
                    text = inputText,
                    maxWidthPx = availableWidthPx,
                    maxFontSize = maxInputFontSize,
                    minFontSize = minInputFontSize,
                )
                // onValueChange receives text already passed through inputFilter. A rejected edit
                // returns before inputText changes, so the field keeps its previous text and only
                // the warning appears.
                CoreManagedBasicTextField(
                    value = inputText,
                    onValueChange = { normalizedText ->
                        val nextQuantity = normalizedText.toPositiveQuantityOrNull()
                        if (
                            nextQuantity != null &&
                            !OrderDialogInventoryPolicy.canConfirm(
                                requestedQuantity = nextQuantity,
                                availableCount = maxAvailableQuantity ?: BigDecimal.ONE.negate(),
                            )
                        ) {
                            // Returning here drops the keystroke: for example, with 2 in stock,
                            // typing "3" leaves the field at its earlier value and shows the stock
                            // message.
                            hasExceededInventory = true
                            return@CoreManagedBasicTextField
                        }
                        inputText = normalizedText
                        hasExceededInventory = false
                        if (nextQuantity != null) {
                            // Blank, "." or zero text is accepted into the field but not reported,
                            // so the caller keeps its previous quantity until a positive value is
                            // typed.
                            lastValidInputText = normalizedText
                            onQuantityChange(nextQuantity)
                        }
                    },
                    enabled = enabled,
                    singleLine = true,
                    textStyle = TextStyle(
                        color = if (enabled) Color.Black else Color(0x4D000000),
                        fontSize = inputFontSize,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    ),
                    inputFilter = String::normalizeStartOrderWeightInput,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(56))
                        .onFocusChanged { focusState ->
                            val wasFocused = isFocused
                            isFocused = focusState.isFocused
                            // Example: the user clears "2.5" and taps elsewhere; the field returns
                            // to "2.5" and that value is reported again so the caller is back in
                            // step.
                            if (wasFocused && !isFocused && inputText.toPositiveQuantityOrNull() == null) {
                                inputText = lastValidInputText
                                onQuantityChange(lastValidInputText.toPositiveQuantityOrNull())
                            }
                        },
                ) { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        innerTextField()
                    }
                }
            }

            // Subtitle appears only when something remains after trimming; blank text adds no row.
            subtitle?.trim()?.takeIf { it.isNotBlank() }?.let { safeSubtitle ->
                CoreAutoSizeText(
                    text = safeSubtitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (enabled) Color(0xFF9C9C9C) else Color(0x4D000000),
                    maxFontSize = ssp(20),
                    minFontSize = sspAtLeast(13, 8f),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }

            // The warning needs a known limit to format, so with a null limit the flag may be set
            // while nothing is shown.
            if (hasExceededInventory && maxAvailableQuantity != null) {
                CoreAutoSizeText(
                    text = stringResource(
                        com.selvero.xyxpos.pos.R.string.pos_insufficient_available_stock_currently_only_copies_left_format,
                        inventoryItemName,
                        GoodsInventoryQuantity.format(maxAvailableQuantity),
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFD33D1F),
                    maxFontSize = ssp(14),
                    minFontSize = sspAtLeast(10, 10f),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * 按输入字符串的真实宽度动态收敛字号。
 */
@Composable
private fun rememberWeightInputFontSize(
    text: String,
    maxWidthPx: Int,
    maxFontSize: TextUnit,
    minFontSize: TextUnit,
): TextUnit {
    // Measurement runs at the maximum size, and the result is cached until the text, width or size
    // bounds change.
    val textMeasurer = rememberTextMeasurer()
    return remember(text, maxWidthPx, maxFontSize, minFontSize, textMeasurer) {
        // Blank input is measured as "1" so an empty field keeps the size a single digit would
        // get.
        val safeText = text.ifBlank { DEFAULT_START_ORDER_QUANTITY_TEXT }
        val measuredWidth = textMeasurer.measure(
            text = AnnotatedString(safeText),
            style = TextStyle(
                fontSize = maxFontSize,
                fontWeight = FontWeight.Medium,
            ),
            softWrap = false,
            maxLines = 1,
        ).size.width
        // A zero width also returns the maximum size, which keeps the division below from dividing
        // by zero.
        if (measuredWidth <= maxWidthPx || measuredWidth == 0) {
            maxFontSize
        } else {
            // Size scales linearly with width. Example: 36 sp measuring 400 px against 300 px
            // gives 27 sp, then clamped to the 18–36 sp range.
            val scaledFontSize = maxFontSize.value * maxWidthPx / measuredWidth
            scaledFontSize
                .coerceIn(minFontSize.value, maxFontSize.value)
                .sp
        }
    }
}

/**
 * 把称重输入统一裁剪到最多 3 位小数。
 *
 * 这里允许用户中间输入空值或单个小数点。
 */
internal fun String.normalizeStartOrderWeightInput(): String {
    // Commas become dots, and every other non-digit, including a minus sign, is dropped, so the
    // result never holds a sign.
    val sanitized = replace(',', '.').filter { it.isDigit() || it == '.' }
    val firstDotIndex = sanitized.indexOf('.')
    // No dot: leading zeros go, e.g. "007" becomes "7"; all zeros keep one "0"; empty input stays
    // empty.
    if (firstDotIndex < 0) {
        // 称重口径必须保留 0.016 这类小数，但整数输入不允许出现无意义的前导 0。
        val normalizedInteger = sanitized.trimStart('0')
        return normalizedInteger.ifBlank { sanitized.take(1) }
    }
    // ".5" and "00.5" both become "0.5"; a trailing dot such as "5." is kept so the user can go on
    // typing decimals.
    val integerPart = sanitized.substring(0, firstDotIndex).trimStart('0').ifBlank { "0" }
    // Digits after any later dots are merged into the fraction and cut to three, e.g. "1.2.345"
    // becomes "1.234".
    val fractionPart = sanitized.substring(firstDotIndex + 1)
        .filter { it.isDigit() }
        .take(MAX_START_ORDER_WEIGHT_DECIMALS)
    return "$integerPart.$fractionPart"
}

internal fun String.toPositiveQuantityOrNull(): BigDecimal? {
    // Blank, "." or text that does not parse gives null, as does zero or any negative value.
    val value = toBigDecimalOrNull() ?: return null
    return value.takeIf { it > BigDecimal.ZERO }
}

/**
 * 称重商品切换件数时需要重算：
 * 1. 固定实践费
 * 2. 按件实践费（乘以数量）
 * 3. 商品总价 = 商品金额×数量 + 固定实践费 + 按件实践费×数量 + 配料费用
 * 4. 划线价 = 商品划线金额×数量 + 固定实践费 + 按件实践费×数量 + 配料费用
 */
internal fun StartOrderSelectedItemUiState.withUpdatedQuantity(
    quantity: BigDecimal?,
): StartOrderSelectedItemUiState {
    // Zero or negative quantities become null, which makes every total zero and hides the original
    // price text.
    val normalizedQuantity = quantity?.takeIf { it > BigDecimal.ZERO }
    val discountPrice = GoodsDiscountPriceCalculator.calculate(
        originalPrice = baseUnitPrice,
        discountStatus = discountStatus,
        discountRate = discountRate,
    )
    // Weighing fee = fixed amount + per-unit amount × quantity, rounded. Example: 2 + 1.5 × 2 = 5.
    // A null from rounding counts as zero.
    val weightPracticeCost = if (normalizedQuantity != null) {
        CoreMoneyFormatter.round(
            weightFixedPracticeAmount.add(weightScaledPracticeUnitAmount.multiply(normalizedQuantity)),
        ) ?: BigDecimal.ZERO
    } else {
        BigDecimal.ZERO
    }
    // A missing ingredient amount adds nothing to either total.
    val ingredientCost = ingredientAmount ?: BigDecimal.ZERO
    // Payable total = discounted unit price × quantity + weighing fee + ingredients. Example: 10 ×
    // 2 + 5 + 3 = 28.
    val totalPayableAmount = if (normalizedQuantity != null) {
        CoreMoneyFormatter.round(
            discountPrice.discountedPrice
                .multiply(normalizedQuantity)
                .add(weightPracticeCost)
                .add(ingredientCost),
        ) ?: BigDecimal.ZERO
    } else {
        BigDecimal.ZERO
    }
    // Built the same way from the undiscounted unit price, so the two totals differ only in the
    // price term.
    val totalOriginalAmount = if (normalizedQuantity != null) {
        CoreMoneyFormatter.round(
            discountPrice.originalPrice
                .multiply(normalizedQuantity)
                .add(weightPracticeCost)
                .add(ingredientCost),
        ) ?: BigDecimal.ZERO
    } else {
        BigDecimal.ZERO
    }
    // The original amount is formatted only when a discount is active and it exceeds the payable
    // amount.
    return copy(
        quantity = normalizedQuantity,
        totalPriceText = formatCurrency(totalPayableAmount),
        originalTotalPriceText = totalOriginalAmount
            .takeIf { normalizedQuantity != null && discountStatus && totalOriginalAmount > totalPayableAmount }
            ?.let { formatCurrency(it) },
    )
}

@Composable
@Preview(
    name = "StartOrderWeightInputCardPreview",
    showBackground = true,
)
private fun StartOrderWeightInputCardPreview() {
    // Preview draws only the theme with empty content, so no card appears.
    OrderSystemTheme(1920f) {}
}

/**
 * Cap on fraction digits kept by normalizeStartOrderWeightInput.
 */
private const val MAX_START_ORDER_WEIGHT_DECIMALS = 3
/**
 * Quantity the field shows at first when the caller passes null.
 */
internal val DEFAULT_START_ORDER_QUANTITY: BigDecimal = BigDecimal.ONE
/**
 * Text measured in place of blank input when fitting the font size.
 */
private val DEFAULT_START_ORDER_QUANTITY_TEXT = "1"
