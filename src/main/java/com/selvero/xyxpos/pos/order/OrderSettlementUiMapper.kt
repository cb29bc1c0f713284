/*
 * Turns settlement data into UI state for the order settlement screen. The inputs are an
 * OrderSettlementSummary, its payment lines, the payment history and the shop erase configs. Bill
 * rows are picked out of the summary's billRows by fixed ids or id prefixes and arranged in a
 * fixed order, with discounts, additional fees and taxes folded into expandable groups. Every
 * amount goes through toCurrencyText, which passes the context's decimal places and calculation to
 * CoreMoneyFormatter. Most rows carry a fallback text label and an optional string resource id,
 * and erase options also get an expected erase amount from OrderSettlementCalculator.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPaymentHistoryLine
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.data.order.OrderSettlementFeeLine
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.order.discountedGoodsAmount
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopEraseRule
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderBillDetailItemUiState
import com.selvero.xyxpos.pos.bean.order.OrderBillRowUiState
import com.selvero.xyxpos.pos.bean.order.OrderEraseOptionUiState
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState

import java.math.BigDecimal

/**
 * Rows come out in this order whatever order billRows has: original amount, discount group,
 * subtotal, service fee, additional group, tax group, erase. A line whose id matches none of these
 * rules is dropped. For each exact id, only the first matching line is used.
 */
internal fun OrderSettlementSummary.toBillRows(
    discountType: OrderSettlementDiscountType = OrderSettlementDiscountType.NONE,
): List<OrderBillRowUiState> {
    return buildList {
        billRows.firstOrNull { it.id == "original_amount" }?.toUiState(money)?.let { add(it) }
        val discountRows = listOfNotNull(
            billRows.firstOrNull { it.id == "item_discount_amount" },
            billRows.firstOrNull { it.id == "discount_amount" },
        )
        // The group header shows the summary's discountAmount negated, not a sum of its detail
        // lines. For example, a discountAmount of 5 is passed to the formatter as -5.
        if (discountRows.isNotEmpty()) {
            add(
                OrderBillRowUiState(
                    id = "discount_group",
                    label = "Order discount",
                    labelResId = R.string.pos_ui_order_discount,
                    amountText = toSignedCurrencyText(discountAmount.negate(), money),
                    expandable = true,
                    detailItems = discountRows.map { line ->
                        line.toDiscountDetailUiState(discountType, money)
                    },
                ),
            )
        }
        billRows.firstOrNull { it.id == "subtotal_amount" }?.toUiState(money)?.let { add(it) }
        billRows.firstOrNull { it.id == "service_fee" }?.toUiState(money)?.let { add(it) }
        // Any number of lines with the additional_ prefix go into a single group. Its header
        // amount is the summary's additionalFeeAmount, not a total computed from these lines.
        val additionalRows = billRows.filter { it.id.startsWith("additional_") }
        if (additionalRows.isNotEmpty()) {
            add(
                OrderBillRowUiState(
                    id = "additional_group",
                    label = "附加费",
                    labelResId = com.selvero.xyxpos.core.R.string.print_extra_fee,
                    amountText = toSignedCurrencyText(additionalFeeAmount, money),
                    expandable = true,
                    detailItems = additionalRows.map { it.toDetailUiState(money) },
                ),
            )
        }
        // Works like the additional group: lines with the tax_ prefix are grouped, and the header
        // shows the summary's taxAmount.
        val taxRows = billRows.filter { it.id.startsWith("tax_") }
        if (taxRows.isNotEmpty()) {
            add(
                OrderBillRowUiState(
                    id = "tax_group",
                    label = "Tax",
                    labelResId = com.selvero.xyxpos.core.R.string.print_tax,
                    amountText = toSignedCurrencyText(taxAmount, money),
                    expandable = true,
                    detailItems = taxRows.map { it.toDetailUiState(money) },
                ),
            )
        }
        // The erase row keeps the line's label and flags, but its amount is replaced by the
        // summary's eraseAmount and actionText is cleared, so the row shows no action.
        billRows.firstOrNull { it.id == "erase_amount" }?.toUiState(money)?.let {
            add(
                it.copy(
                    amountText = toSignedCurrencyText(eraseAmount, money),
                    actionText = null,
                ),
            )
        }
    }
}

/**
 * Every current payment line becomes a row that can be revoked. A blank label is shown as "--".
 */
internal fun List<OrderSettlementPaymentLine>.toReceivedRows(
    money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
): List<OrderReceivedPaymentUiState> = map { line ->
    OrderReceivedPaymentUiState(
        paymentId = line.paymentId,
        label = line.label.ifBlank { "--" },
        amountText = toCurrencyText(line.amount, withSpace = true, money = money),
        canRevoke = true,
        channelCode = line.channelCode,
        actionTextResId = com.selvero.xyxpos.core.R.string.core_common_revoke,
    )
}

internal fun OrderSettlementSummary.toTotalDueText(): String = toCurrencyText(totalDueAmount, withSpace = true, money = money)

internal fun OrderSettlementSummary.toReceivedAmountText(): String = toCurrencyText(receivedAmount, withSpace = true, money = money)

/**
 * When remainingAmount is zero or negative, the received amount is shown instead. For example,
 * remaining 0 with received 100 formats 100. Unlike the other totals, this text has no space.
 */
internal fun OrderSettlementSummary.toRemainingAmountText(): String =
    toCurrencyText(
        value = if (remainingAmount > BigDecimal.ZERO) remainingAmount else receivedAmount,
        withSpace = false,
        money = money,
    )

/**
 * Only refunded history lines are kept, and none of them can be revoked. The signed amount is
 * rounded by the context and then made absolute, so a negative signedAmount shows as a positive
 * value.
 */
internal fun List<OrderPaymentHistoryLine>.toRevokedRows(
    money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
): List<OrderReceivedPaymentUiState> = filter { it.refunded }.map { line ->
    OrderReceivedPaymentUiState(
        paymentId = line.paymentId,
        label = line.paymentTypeName.ifBlank { "--" },
        amountText = toCurrencyText(
            money.round(line.signedAmount).abs(),
            withSpace = true,
            money = money,
        ),
        canRevoke = false,
    )
}

/**
 * The count is put into fixed English text with no pluralization and no string resource.
 */
internal fun OrderSettlementSummary.toOrderedCountText(): String = "$orderedItemCount copies in total"

internal fun OrderSettlementSummary.toTotalAmountText(): String = "Total ${toCurrencyText(discountedGoodsAmount, money = money)}"

/**
 * compareTo ignores scale, so 10.0 and 10.00 count as equal. In that case the function returns
 * null, meaning no struck-through original total is shown when there is no discount.
 */
internal fun OrderSettlementSummary.toOriginalTotalAmountText(): String? =
    if (originalAmount.compareTo(discountedGoodsAmount) == 0) {
        null
    } else {
        toCurrencyText(originalAmount, money = money)
    }

/**
 * Only configs with enabled == true are kept, so a null enabled value is excluded. Each config's
 * expected erase amount is computed from the same amountBeforeErase. An option is marked selected
 * only when selectedId is non-null and equals its id.
 */
internal fun List<ShopEraseConfigEntity>.toEraseOptions(
    selectedId: Long?,
    amountBeforeErase: BigDecimal,
    money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
): List<OrderEraseOptionUiState> = filter { it.enabled == true }.map { config ->
    val eraseAmount = OrderSettlementCalculator.calculateEraseAmount(amountBeforeErase, config, money)
    // first is the fallback text label, and second is the string resource id or null.
    val displayLabel = config.toDisplayEraseLabel()
    OrderEraseOptionUiState(
        id = config.id,
        label = displayLabel.first,
        labelResId = displayLabel.second,
        description = config.toRuleDescription(money),
        ruleText = config.toRuleText(),
        ruleTextResId = config.toRuleTextResId(),
        precisionValueText = toCurrencyText(config.precision.orZero(), money = money),
        expectedEraseAmount = eraseAmount,
        expectedEraseAmountText = toSignedCurrencyText(eraseAmount, money),
        selected = selectedId != null && config.id == selectedId,
    )
}

/**
 * labelResId comes from clientBillRowResId, which is null for ids outside its table. Such rows
 * then depend on the line's own label.
 */
private fun OrderSettlementFeeLine.toUiState(
    money: OrderMoneyCalculationContext,
): OrderBillRowUiState = OrderBillRowUiState(
    id = id,
    label = label,
    labelResId = clientBillRowResId(id),
    amountText = toSignedCurrencyText(amount, money),
    highlight = highlight,
    actionText = actionText,
    expandable = expandable,
)

private fun OrderSettlementFeeLine.toDetailUiState(
    money: OrderMoneyCalculationContext,
): OrderBillDetailItemUiState = OrderBillDetailItemUiState(
    id = id,
    label = label,
    amountText = toSignedCurrencyText(amount, money),
)

/**
 * The label resource depends on the id. For discount_amount, FREE selects the comp string and
 * every other discount type selects the whole-order manual discount string. Ids other than the two
 * discount ids get no resource.
 */
private fun OrderSettlementFeeLine.toDiscountDetailUiState(
    discountType: OrderSettlementDiscountType,
    money: OrderMoneyCalculationContext,
): OrderBillDetailItemUiState = OrderBillDetailItemUiState(
    id = id,
    label = label,
    labelResId = when (id) {
        "item_discount_amount" -> R.string.pos_dish_discount
        "discount_amount" -> if (discountType == OrderSettlementDiscountType.FREE) {
            R.string.pos_comp
        } else {
            R.string.pos_whole_order_manual_discount
        }
        else -> null
    },
    amountText = toSignedCurrencyText(amount, money),
)

/**
 * The description joins the rule text and the formatted precision. A null precision is formatted
 * as zero.
 */
private fun ShopEraseConfigEntity.toRuleDescription(money: OrderMoneyCalculationContext): String {
    val precisionText = toCurrencyText(precision.orZero(), money = money)
    return "${toRuleText()} - 精度 $precisionText"
}

/**
 * A null or blank name gets the default label and its resource. A known preset must match exactly
 * after trimming, ignoring case, so "Round" and "Round Off" give the same label. Any other name is
 * returned trimmed, with no resource.
 */
private fun ShopEraseConfigEntity.toDisplayEraseLabel(): Pair<String, Int?> {
    val normalizedName = name.orEmpty().trim()
    if (normalizedName.isBlank()) return "抹零方案" to R.string.pos_rounding_rules
    // Known English preset names map to localized labels; anything else is shown as-is without a resource.
    return when {
        normalizedName.equals("Cash Round", ignoreCase = true) -> "抹零"
        normalizedName.equals("Round Off", ignoreCase = true) -> "订单抹零"
        normalizedName.equals("Round Down", ignoreCase = true) -> "向下抹零"
        normalizedName.equals("Round Up", ignoreCase = true) -> "向上抹零"
        normalizedName.equals("Half Up", ignoreCase = true) -> "四舍五入"
        normalizedName.equals("Round", ignoreCase = true) -> "订单抹零"
        else -> null
    }?.let { label ->
        label to when (label) {
            "抹零" -> com.selvero.xyxpos.core.R.string.print_rounding
            "订单抹零" -> R.string.pos_order_rounding
            "向下抹零" -> R.string.pos_round_down
            "向上抹零" -> R.string.pos_round_up
            "四舍五入" -> R.string.pos_rounding
            else -> null
        }
    } ?: (normalizedName to null)
}

/**
 * Any result of fromValue other than these three rules, including an unknown rule value, falls
 * back to the custom text. The mapping must stay in step with toRuleTextResId.
 */
private fun ShopEraseConfigEntity.toRuleText(): String = when (ShopEraseRule.fromValue(rule)) {
    ShopEraseRule.FLOOR -> "向下抹零"
    ShopEraseRule.CEIL -> "向上抹零"
    ShopEraseRule.HALF_UP -> "四舍五入"
    else -> "自定义抹零"
}

/**
 * This is the resource counterpart of toRuleText and uses the same cases and fallback.
 */
private fun ShopEraseConfigEntity.toRuleTextResId(): Int = when (ShopEraseRule.fromValue(rule)) {
    ShopEraseRule.FLOOR -> R.string.pos_round_down
    ShopEraseRule.CEIL -> R.string.pos_round_up
    ShopEraseRule.HALF_UP -> R.string.pos_rounding
    else -> R.string.pos_custom_rounding
}

/**
 * Ids not listed here, such as additional_ and tax_ lines, return null.
 */
private fun clientBillRowResId(id: String): Int? = when (id) {
    "original_amount" -> R.string.pos_ui_original_item_price
    "item_discount_amount" -> R.string.pos_discount_amount
    "discount_amount" -> R.string.pos_order_discount
    "subtotal_amount" -> com.selvero.xyxpos.core.R.string.print_subtotal
    "service_fee" -> com.selvero.xyxpos.core.R.string.core_common_service_charge
    "erase_amount" -> com.selvero.xyxpos.core.R.string.print_rounding
    else -> null
}

/**
 * This only forwards with withSpace = true. Any sign in the text comes from the value itself and
 * the formatter, not from this function.
 */
private fun toSignedCurrencyText(
    value: BigDecimal,
    money: OrderMoneyCalculationContext,
): String = toCurrencyText(value, withSpace = true, money = money)

private fun toCurrencyText(
    value: BigDecimal,
    withSpace: Boolean = false,
    money: OrderMoneyCalculationContext,
): String = CoreMoneyFormatter.format(value, withSpace, money.decimalPlaces, money.calculation)

/**
 * This lets the nullable precision be formatted, with a missing value treated as zero.
 */
private fun BigDecimal?.orZero(): BigDecimal = this ?: BigDecimal.ZERO
