/*
 * Computes a point-of-sale bill from order lines, the shop's fee, tax and rounding settings, a
 * whole-order discount and the payments received. `calculate` runs one fixed pipeline in which
 * each stage feeds the next: line totals and item promotions, the whole-order discount down to a
 * subtotal, additional fees, a service fee, taxes, round-off and finally change. Every sum,
 * product and rounding goes through the `OrderMoneyCalculationContext` passed in, so precision and
 * minor-unit conversion come from that one object. Product-tag taxes read label and package data
 * from `GoodsInfoManager.cacheSnapshot`. The public builders create the discount objects that
 * `calculate` later consumes.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeApplicableType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeChargeType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopBinaryFlag
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopEraseRule
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeePaymentMethod
import java.math.BigDecimal

/**
 * Holds no mutable state of its own; every result is derived from the arguments, the money context
 * and the goods cache snapshot read during the call.
 */
object OrderSettlementCalculator {

    /**
     * Mode ids compared only in `buildWholeOrderDiscount`, where any `modeId` other than the fixed
     * one, including an unknown string, takes the percentage branch.
     */
    const val WHOLE_ORDER_DISCOUNT_MODE_PERCENT = "percent"
    const val WHOLE_ORDER_DISCOUNT_MODE_FIXED = "fixed"

    fun calculate(
        input: OrderSettlementCalculationInput,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): OrderSettlementSummary {
        val orderItems = input.items
        val config = input.config
        // `originalAmount` is only reported, as the "Original Price" row and a summary field.
        // `currentAmount` is the base that the whole-order discount and the subtotal are derived
        // from.
        val originalAmount = money.sum(
            orderItems.map {
                OrderGoodsAmountCalculator.originalLineAmount(it, money = money)
            }
        )
        val currentAmount = money.sum(
            orderItems.map {
                OrderGoodsAmountCalculator.lineAmount(it, money = money)
            }
        )
        // The summed `operationCount` is the quantity that per-dish additional fees multiply, and
        // it is also reported as `orderedItemCount`.
        val getNum = orderItems.sumOf { it.operationCount }

        // The item promotion total is only displayed and added into `totalDiscountAmount`; the
        // subtotal below is derived from `currentAmount` and the whole-order discount alone.
        val promotionDiscountAmount = OrderGoodsDiscountCalculator.totalDiscountAmount(orderItems, money)

        val discountAmount = calculateDiscountAmount(currentAmount, input.discount, money)
        val totalDiscountAmount = money.sum(promotionDiscountAmount, discountAmount)
        // Clamped at zero so that later fee and tax bases can never start from a negative
        // subtotal.
        val subtotalBeforeAdditionalFees = money.subtract(currentAmount, discountAmount).max(BigDecimal.ZERO)

        val manualFeeAmounts = input.manualAdditionalFeeAmounts
        // Needs both the FREE type and a discount that reaches `currentAmount`. For example, a
        // FREE discount on 12.50 yields 12.50, the comparison passes, and fees, service fee, taxes
        // and round-off all become zero.
        val freeOrderApplied = input.discount.type == OrderSettlementDiscountType.FREE &&
            discountAmount.compareTo(currentAmount) >= 0
        // Fee id -> (display name, amount) of every additional fee actually charged
        val additionalFeeDetails = mutableMapOf<Long, Pair<String, BigDecimal>>()
        // Each enabled fee that applies to the order type is priced against the subtotal. Fees
        // that come to zero are dropped here, so they appear neither as bill rows nor in
        // `additionalFeeDetails`.
        val additionalFeeItems = if (freeOrderApplied) {
            emptyList()
        } else {
            config.additionalFees
                .filter { it.isEnabled() }
                .filter { isAdditionalFeeApplicableToOrderType(it, input.orderType) }
                .mapNotNull { fee ->
                    val amount = calculateAdditionalFeeAmount(
                        fee = fee,
                        discountedAmount = subtotalBeforeAdditionalFees,
                        orderedItemCount = getNum,
                        dinerCount = input.dinerCount,
                        manualAmount = manualFeeAmounts[fee.id],
                        money = money
                    )
                    if (amount.signum() == 0) return@mapNotNull null
                    val name = fee.name.orEmpty().ifBlank { "Additional Fee" }
                    // Filled as a side effect of the mapping; it ends up holding exactly the fees
                    // that produced a non-zero line.
                    additionalFeeDetails[fee.id] = name to amount
                    OrderSettlementFeeLine(
                        id = "additional_${fee.id}",
                        label = name,
                        amount = amount
                    )
                }
        }

        val additionalFeesAmount = money.sum(additionalFeeItems.map { it.amount })

        // Only additional fees flagged for service join the service-fee base. For example, with a
        // subtotal of 100, a service-flagged fee of 10 and a 10% rate, the service fee is 11.
        val taxableAdditionalAmount = calculateServiceIncludedAdditionalAmount(additionalFeeItems, config.additionalFees, money)

        val serviceBaseAmount = if (freeOrderApplied) {
            BigDecimal.ZERO
        } else {
            money.sum(subtotalBeforeAdditionalFees, taxableAdditionalAmount)
        }
        val serviceFeeAmount = if (freeOrderApplied) {
            BigDecimal.ZERO
        } else {
            // Only the first enabled service fee that applies to this order type is charged; any
            // later ones are ignored.
            calculateServiceFeeAmount(
                serviceBaseAmount,
                config.serviceFees.firstOrNull { it.isEnabled() && isServiceFeeApplicableToOrderType(it, input.orderType) },
                money
            )
        }
        val taxFeeDetails = calculateTaxFeeDetails(
            items = orderItems,
            config = config,
            discountedAmount = subtotalBeforeAdditionalFees,
            serviceFeeAmount = serviceFeeAmount,
            additionalFeeLines = additionalFeeItems,
            money = money,
            freeOrderApplied = freeOrderApplied
        )
        val taxFeeItems = taxFeeDetails.map { (taxId, detail) ->
            OrderSettlementFeeLine(
                id = "tax_${taxId}",
                label = detail.first,
                amount = detail.second
            )
        }

        val taxFeesAmount = money.sumDecimals(taxFeeDetails.values.map { it.second })
        // `eraseAmount` is signed, so it can raise or lower this total depending on the rounding
        // rule.
        val amountBeforeErase = money.sum(subtotalBeforeAdditionalFees, serviceFeeAmount, additionalFeesAmount, taxFeesAmount)
        // The chosen rounding rule is resolved even for free orders, but its amount is then forced
        // to zero below.
        val eraseConfig = config.eraseConfigs.resolveEraseConfig(input.selectedEraseConfigId)
        val eraseAmount = if (freeOrderApplied) {
            BigDecimal.ZERO
        } else {
            calculateEraseAmount(amountBeforeErase, eraseConfig, money)
        }
        val finalAmount = money.sum(amountBeforeErase, eraseAmount).max(BigDecimal.ZERO)
        val paidAmount = money.sum(input.receivedPayments.map { it.amount })
        // Change is computed in minor units and never goes below zero. With two-decimal minor
        // units, a due amount of 45.30 and 50.00 paid give 5000 - 4530 = 470, which is 4.70;
        // underpayment gives 0.
        val changeAmount = money.fromMinorUnit(
            (money.toMinorUnit(finalAmount) - money.toMinorUnit(paidAmount)).coerceAtLeast(0)
        )

        // Row order is original price, item discount, order discount, subtotal, service fee,
        // additional fees, taxes and round-off. Discount rows carry negated amounts so that the
        // rows read as adjustments.
        val displayItems = buildList {
            add(
                OrderSettlementFeeLine(
                    id = "original_amount",
                    label = "Original Price",
                    amount = originalAmount
                )
            )

            if (promotionDiscountAmount.signum() > 0) {
                add(
                    OrderSettlementFeeLine(
                        id = "item_discount_amount",
                        label = "菜品折扣",
                        amount = promotionDiscountAmount.negate()
                    )
                )
            }

            if (discountAmount.signum() > 0) {
                add(
                    OrderSettlementFeeLine(
                        id = "discount_amount",
                        label = input.discount.label ?: "Discount",
                        amount = discountAmount.negate()
                    )
                )
            }

            add(OrderSettlementFeeLine(id = "subtotal_amount", label = "Subtotal", amount = subtotalBeforeAdditionalFees))

            if (serviceFeeAmount.signum() > 0) {
                add(
                    OrderSettlementFeeLine(
                        id = "service_fee",
                        label = "Service Fee",
                        amount = serviceFeeAmount
                    )
                )
            }
            addAll(additionalFeeItems)
            addAll(taxFeeItems)

            // The round-off line is shown whenever any rounding rule is enabled, even at zero
            if (eraseAmount.signum() != 0 || config.eraseConfigs.any { it.isEnabled() }) {
                add(OrderSettlementFeeLine(id = "erase_amount", label = "Round Off", amount = eraseAmount))
            }
        }

        // `remainingAmount` receives `changeAmount`, the part of the payments above `finalAmount`,
        // which is zero whenever the order is underpaid.
        return OrderSettlementSummary(
            orderedItemCount = getNum,
            orderedItemAmount = currentAmount,
            originalAmount = originalAmount,
            itemDiscountAmount = promotionDiscountAmount,
            orderDiscountAmount = discountAmount,
            discountAmount = totalDiscountAmount,
            discountedAmount = subtotalBeforeAdditionalFees,
            serviceFeeAmount = serviceFeeAmount,
            additionalFeeAmount = additionalFeesAmount,
            taxAmount = taxFeesAmount,
            amountBeforeErase = amountBeforeErase,
            eraseAmount = eraseAmount,
            totalDueAmount = finalAmount,
            receivedAmount = paidAmount,
            remainingAmount = changeAmount,
            billRows = displayItems,
            receivedRows = input.receivedPayments,
            taxFeeDetails = taxFeeDetails,
            additionalFeeDetails = additionalFeeDetails,
            money = money
        )
    }

    /**
     * Uses the same enabled and order-type filters as `calculate`. The fees listed here are
     * therefore exactly the manual-entry fees whose amounts `calculate` looks up by fee id in
     * `manualAdditionalFeeAmounts`.
     */
    fun resolveManualAdditionalFeeConfigs(
        config: OrderSettlementConfig,
        orderType: String?
    ): List<ShopAdditionalFeeEntity> {
        return config.additionalFees
            .filter {
                it.isEnabled() &&
                    it.getPaymentTypeEnum() == ShopAdditionalFeePaymentType.MANUAL_ENTRY &&
                    isAdditionalFeeApplicableToOrderType(it, orderType)
            }
    }

    /**
     * Same sum as `currentAmount` in `calculate`, so a discount built from this value is capped
     * against the same base that `calculate` discounts.
     */
    fun calculateDiscountAvailableAmount(
        items: List<OrderGoodsItemEntity>,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal = money.sum(items.map { OrderGoodsAmountCalculator.lineAmount(it, money = money) })

    /**
     * An unrecognized order type never gets a service fee. Every recognized type does, except
     * take-out, which is charged only when the fee's `take` flag is true.
     */
    internal fun isServiceFeeApplicableToOrderType(serviceFee: ShopServiceFeeEntity, orderType: String?): Boolean {
        val type = ShopAdditionalFeeApplicableType.fromOrderType(orderType) ?: return false
        return type != ShopAdditionalFeeApplicableType.TAKE_OUT || serviceFee.take == true
    }

    /**
     * The fee's configured applicable types are parsed, and the order's type must be among them;
     * an unrecognized order type never matches.
     */
    internal fun isAdditionalFeeApplicableToOrderType(additionalFee: ShopAdditionalFeeEntity, orderType: String?): Boolean {
        val type = ShopAdditionalFeeApplicableType.fromOrderType(orderType) ?: return false
        return ShopAdditionalFeeApplicableType.parseConfiguredTypes(additionalFee.applicableType).contains(type)
    }

    /**
     * Fixed mode caps the input at the rounded available amount. Percentage mode reads the input
     * as a percent, so 15 becomes 0.15 and 250 is capped at 1. A blank or whitespace-only reason
     * is stored as null.
     */
    fun buildWholeOrderDiscount(
        availableAmount: BigDecimal,
        modeId: String,
        inputValue: BigDecimal,
        reason: String?,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): OrderSettlementDiscount {
        val availableMajor = money.round(availableAmount).max(BigDecimal.ZERO)
        val normalizedInputValue = inputValue.max(BigDecimal.ZERO)
        val normalizedReason = reason?.trim()?.takeIf { it.isNotEmpty() }
        return if (modeId == WHOLE_ORDER_DISCOUNT_MODE_FIXED) {
            OrderSettlementDiscount(
                type = OrderSettlementDiscountType.FIXED_AMOUNT,
                value = money.round(normalizedInputValue.min(availableMajor)),
                label = "手动折扣",
                reason = normalizedReason
            )
        } else {
            OrderSettlementDiscount(
                type = OrderSettlementDiscountType.PERCENTAGE,
                value = normalizedInputValue.movePointLeft(2).max(BigDecimal.ZERO).min(BigDecimal.ONE),
                label = "手动折扣",
                reason = normalizedReason
            )
        }
    }

    /**
     * The stored value is informational: `calculateDiscountAmount` discounts the whole current
     * amount for FREE regardless of this value.
     */
    fun buildFreeOrderDiscount(
        availableAmount: BigDecimal,
        reason: String?,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): OrderSettlementDiscount = OrderSettlementDiscount(
        type = OrderSettlementDiscountType.FREE,
        value = money.round(availableAmount).max(BigDecimal.ZERO),
        label = "Free Order",
        reason = reason?.trim()?.takeIf { it.isNotEmpty() }
    )

    /**
     * Builds a tax base from the tagged item amount after the order discount, plus the full
     * service fee when the tax also covers service.
     */
    internal fun calculateDiscountedProductTagTaxBase(
        taxableItemAmount: BigDecimal,
        effectiveItemAmount: BigDecimal,
        discountedAmount: BigDecimal,
        serviceFeeAmount: BigDecimal,
        serviceTaxable: Boolean,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal {
        // A zero or negative taxable or total item amount yields a zero base before
        // `money.proportion` is reached.
        if (taxableItemAmount.signum() <= 0 || effectiveItemAmount.signum() <= 0) {
            return BigDecimal.ZERO
        }
        // The discounted amount is clamped into the range 0 to `effectiveItemAmount`, then
        // combined with the tagged and total item amounts by `money.proportion`.
        val effectiveDiscountedAmount = discountedAmount.max(BigDecimal.ZERO).min(effectiveItemAmount)
        val taggedItemAmount = money.proportion(taxableItemAmount, effectiveDiscountedAmount, effectiveItemAmount)
        val taggedServiceFeeAmount = if (!serviceTaxable || serviceFeeAmount.signum() <= 0) {
            BigDecimal.ZERO
        } else {
            money.round(serviceFeeAmount)
        }
        return money.sum(taggedItemAmount, taggedServiceFeeAmount)
    }

    /**
     * The result is clamped to the range 0 to `originalAmount` and then rounded, so a fixed
     * discount of 30 on 20 becomes 20, and a negative value becomes 0.
     */
    private fun calculateDiscountAmount(
        originalAmount: BigDecimal,
        discount: OrderSettlementDiscount,
        money: OrderMoneyCalculationContext
    ): BigDecimal {
        val rawDiscount = when (discount.type) {
            OrderSettlementDiscountType.NONE -> BigDecimal.ZERO
            OrderSettlementDiscountType.PERCENTAGE -> money.multiply(
                originalAmount,
                normalizePercentDiscountValue(discount.value)
            )
            OrderSettlementDiscountType.FIXED_AMOUNT -> discount.value
            OrderSettlementDiscountType.FREE -> originalAmount
        }
        return money.round(rawDiscount.max(BigDecimal.ZERO).min(originalAmount))
    }

    /**
     * Values above 1 are read as percents and values up to 1 as ratios: 15 becomes 0.15, 0.2 stays
     * 0.2, and exactly 1 stays 1, which means 100%.
     */
    private fun normalizePercentDiscountValue(value: BigDecimal): BigDecimal {
        val normalized = when {
            value > BigDecimal.ONE -> value.movePointLeft(2)
            else -> value
        }
        return normalized.max(BigDecimal.ZERO).min(BigDecimal.ONE)
    }

    private fun calculateServiceFeeAmount(
        serviceFeeBaseAmount: BigDecimal,
        serviceFee: ShopServiceFeeEntity?,
        money: OrderMoneyCalculationContext
    ): BigDecimal {
        // With no applicable service fee configured, the charge is zero.
        if (serviceFee == null) return BigDecimal.ZERO
        return money.multiply(serviceFeeBaseAmount, serviceFee.rate.normalizeRatioOrPercent())
    }

    /**
     * Fee lines are matched back to their config by rebuilding the "additional_<id>" line id that
     * `calculate` assigned.
     */
    private fun calculateServiceIncludedAdditionalAmount(
        additionalFeeItems: List<OrderSettlementFeeLine>,
        additionalFees: List<ShopAdditionalFeeEntity>,
        money: OrderMoneyCalculationContext
    ): BigDecimal {
        return money.sum(
            additionalFeeItems.map { item ->
                val fee = additionalFees.firstOrNull { "additional_${it.id}" == item.id }
                if (fee?.getServiceFlag() == ShopBinaryFlag.ENABLED) item.amount else BigDecimal.ZERO
            }
        )
    }

    private fun calculateAdditionalFeeAmount(
        fee: ShopAdditionalFeeEntity,
        discountedAmount: BigDecimal,
        orderedItemCount: Int,
        dinerCount: Int,
        manualAmount: BigDecimal?,
        money: OrderMoneyCalculationContext
    ): BigDecimal {
        // A null threshold becomes -1, which fails the non-negative check and so never waives the
        // fee.
        val purchasesOver = fee.purchasesOver ?: BigDecimal.ONE.negate()
        // A CONDITION fee is waived once the subtotal reaches its threshold. For example, a
        // threshold of 50 and a subtotal of 60 give 0.
        if (fee.getChargeTypeEnum() == ShopAdditionalFeeChargeType.CONDITION && purchasesOver.signum() >= 0 && discountedAmount >= purchasesOver) {
            return BigDecimal.ZERO
        }

        val rawAmount = when (fee.getPaymentTypeEnum()) {
            ShopAdditionalFeePaymentType.FIXED_AMOUNT -> fee.paymentValue ?: BigDecimal.ZERO
            ShopAdditionalFeePaymentType.CONSUMPTION_RATIO -> money.multiply(
                discountedAmount,
                fee.paymentValue.normalizeRatioOrPercent()
            )
            // A negative diner count is treated as zero, so per-guest fees never go negative from
            // the count.
            ShopAdditionalFeePaymentType.GUEST_POSITION -> money.multiply(dinerCount.coerceAtLeast(0).toBigDecimal(), fee.paymentValue ?: BigDecimal.ZERO)
            ShopAdditionalFeePaymentType.DISH_QUANTITY -> money.multiply(orderedItemCount.coerceAtLeast(0).toBigDecimal(), fee.paymentValue ?: BigDecimal.ZERO)
            // A manual fee with no entered amount is zero.
            ShopAdditionalFeePaymentType.MANUAL_ENTRY -> manualAmount ?: BigDecimal.ZERO
            // An unrecognized payment type charges nothing.
            null -> BigDecimal.ZERO
        }

        // A null limit becomes -1 and caps nothing. Manual-entry fees are capped only by a
        // positive limit, so a limit of 0 leaves them uncapped, while every other type is capped
        // by a limit of 0 or more, so a limit of 0 charges nothing.
        val feeLimit = fee.feeLimit ?: BigDecimal.ONE.negate()
        val cappedAmount = if (if (fee.getPaymentTypeEnum() == ShopAdditionalFeePaymentType.MANUAL_ENTRY) feeLimit.signum() > 0 else feeLimit.signum() >= 0) {
            rawAmount.min(feeLimit)
        } else {
            rawAmount
        }
        return money.round(cappedAmount)
    }

    /**
     * Keyed by tax id, with blank names replaced by "Tax" and zero taxes left out. Free orders,
     * and shops whose product prices include tax, get no tax at all.
     */
    internal fun calculateTaxFeeDetails(
        items: List<OrderGoodsItemEntity>,
        config: OrderSettlementConfig,
        discountedAmount: BigDecimal,
        serviceFeeAmount: BigDecimal,
        additionalFeeLines: List<OrderSettlementFeeLine>,
        money: OrderMoneyCalculationContext,
        freeOrderApplied: Boolean = false
    ): Map<Long, Pair<String, BigDecimal>> {
        if (freeOrderApplied || config.productPricesIncludeTax) return emptyMap()
        return buildMap {
            config.taxFees
                .filter { it.isEnabled() }
                .forEach { taxFee ->
                    val taxAmount = calculateTaxAmount(
                        taxFee = taxFee,
                        items = items,
                        discountedAmount = discountedAmount,
                        serviceFeeAmount = serviceFeeAmount,
                        additionalFeeItems = additionalFeeLines,
                        additionalFees = config.additionalFees,
                        money = money
                    )
                    if (taxAmount.signum() != 0) {
                        put(taxFee.id, (taxFee.name.orEmpty().ifBlank { "Tax" }) to taxAmount)
                    }
                }
        }
    }

    private fun calculateTaxAmount(
        taxFee: ShopTaxFeeEntity,
        items: List<OrderGoodsItemEntity>,
        discountedAmount: BigDecimal,
        serviceFeeAmount: BigDecimal,
        additionalFeeItems: List<OrderSettlementFeeLine>,
        additionalFees: List<ShopAdditionalFeeEntity>,
        money: OrderMoneyCalculationContext
    ): BigDecimal {

        // GST-flagged additional fees enter only the order-amount base below; the product-tag base
        // does not include them.
        val taxableAdditionalAmount = money.sum(
            additionalFeeItems.map { item ->
                val fee = additionalFees.firstOrNull { "additional_${it.id}" == item.id }
                if (fee?.getGstFlag() == ShopBinaryFlag.ENABLED) item.amount else BigDecimal.ZERO
            }
        )

        // An unrecognized payment method gives a zero base and so zero tax.
        val taxBase = when (taxFee.getPaymentMethodEnum()) {
            ShopTaxFeePaymentMethod.BY_PRODUCT_TAG -> calculateProductTagTaxBase(taxFee, items, discountedAmount, serviceFeeAmount, money)

            ShopTaxFeePaymentMethod.BY_ORDER_AMOUNT -> money.sum(
                discountedAmount,
                taxableAdditionalAmount,
                if (taxFee.getServiceTaxableFlag() == ShopBinaryFlag.ENABLED) serviceFeeAmount else BigDecimal.ZERO
            )
            null -> BigDecimal.ZERO
        }
        return money.multiply(taxBase, taxFee.rate.normalizeRatioOrPercent())
    }

    /**
     * Values of 1 or more are read as percents: 8 becomes 0.08 and 1 becomes 0.01, while 0.08
     * stays 0.08. The result is clamped to 0 to 1, and null counts as 0.
     */
    private fun BigDecimal?.normalizeRatioOrPercent(): BigDecimal {
        val value = this ?: BigDecimal.ZERO
        return (if (value >= BigDecimal.ONE) value.movePointLeft(2) else value)
            .max(BigDecimal.ZERO)
            .min(BigDecimal.ONE)
    }

    /**
     * Sums the line amounts of goods carrying any of the tax's labels, with package lines split by
     * their components, then applies the order discount and service fee through
     * `calculateDiscountedProductTagTaxBase`.
     */
    private fun calculateProductTagTaxBase(
        taxFee: ShopTaxFeeEntity,
        items: List<OrderGoodsItemEntity>,
        discountedAmount: BigDecimal,
        serviceFeeAmount: BigDecimal,
        money: OrderMoneyCalculationContext
    ): BigDecimal {
        val taxLabelIds = taxFee.taxLabelIds()
        // The cache snapshot is read on every call, so the labels used are those cached at
        // calculation time.
        val goodsCacheSnapshot = GoodsInfoManager.cacheSnapshot
        val triggeredProductLabelIdsByGoodsId = goodsCacheSnapshot.labelsByGoodsId
        val effectiveItemAmount = money.sum(
            items.map { OrderGoodsAmountCalculator.lineAmount(it, money = money) }
        )
        // A tax with no labels, or an order whose item total is not positive, gives a zero
        // taggable amount.
        val taxableItemAmount = if (taxLabelIds.isNotEmpty() && effectiveItemAmount.signum() > 0) {
            money.sum(
                items.map { item ->
                    val goodsId = item.goodsId ?: return@map BigDecimal.ZERO
                    val packageRelations = goodsCacheSnapshot.packageGoodsByPackageId[goodsId].orEmpty()
                    // Goods with no package relations are matched by their own labels. Goods with
                    // relations are packages whose line amount is apportioned among their
                    // components.
                    if (packageRelations.isEmpty()) {
                        if (triggeredProductLabelIdsByGoodsId.matchesAnyTaxLabel(goodsId, taxLabelIds)) {
                            OrderGoodsAmountCalculator.lineAmount(item, money = money)
                        } else {
                            BigDecimal.ZERO
                        }
                    } else {
                        calculateTaggedPackageAmount(
                            packageAmount = OrderGoodsAmountCalculator.lineAmount(item, money = money),
                            packageRelations = packageRelations,
                            taxLabelIds = taxLabelIds,
                            money = money
                        )
                    }
                }
            )
        } else {
            BigDecimal.ZERO
        }
        return calculateDiscountedProductTagTaxBase(
            taxableItemAmount = taxableItemAmount,
            effectiveItemAmount = effectiveItemAmount,
            discountedAmount = discountedAmount,
            serviceFeeAmount = serviceFeeAmount,
            serviceTaxable = taxFee.getServiceTaxableFlag() == ShopBinaryFlag.ENABLED,
            money = money
        )
    }

    /**
     * Each component is valued at its relation price, falling back to the cached goods price and
     * then to 0, times its quantity. For example, with tagged component A worth 20 and untagged B
     * worth 10, the package amount is passed to `money.proportion` with 20 out of a total of 30.
     */
    private fun calculateTaggedPackageAmount(
        packageAmount: BigDecimal,
        packageRelations: List<AssPackageGoodsEntity>,
        taxLabelIds: Set<Long>,
        money: OrderMoneyCalculationContext
    ): BigDecimal {
        // Zero and negative package amounts short-circuit to 0.
        if (packageAmount.signum() <= 0) return BigDecimal.ZERO
        val goodsCacheSnapshot = GoodsInfoManager.cacheSnapshot
        val triggeredProductLabelIdsByGoodsId = goodsCacheSnapshot.labelsByGoodsId
        val packageItems = packageRelations.mapNotNull { relation ->
            val productId = relation.goodsId ?: return@mapNotNull null
            // A missing quantity, or one below 1, counts as 1.
            val quantity = relation.quantity?.coerceAtLeast(1) ?: 1
            val unitPrice = relation.price
                ?: goodsCacheSnapshot.goodsById[productId]?.price
                ?: BigDecimal.ZERO
            val productSubtotal = money.multiply(unitPrice.max(BigDecimal.ZERO), quantity.toBigDecimal())
            Triple(
                productId,
                productSubtotal,
                triggeredProductLabelIdsByGoodsId.matchesAnyTaxLabel(productId, taxLabelIds)
            )
        }
        val packageProductTotal = money.sum(packageItems.map { it.second })
        // When all components are valued at zero, nothing of the package is taxed.
        if (packageProductTotal.signum() <= 0) return BigDecimal.ZERO
        val taggedProductTotal = money.sum(packageItems.filter { it.third }.map { it.second })
        return money.proportion(packageAmount, taggedProductTotal, packageProductTotal)
    }

    /**
     * True when the goods has any label whose id is among the tax's label ids; goods absent from
     * the map never match.
     */
    private fun Map<Long, List<AssGoodsLabelEntity>>.matchesAnyTaxLabel(
        goodsId: Long,
        taxLabelIds: Set<Long>
    ): Boolean {
        return this[goodsId].orEmpty().any { it.labelId in taxLabelIds }
    }

    /**
     * Returns a signed adjustment in minor units that brings the amount to a multiple of the
     * precision. With two-decimal minor units, precision 0.10 and 12.34, the remainder is 4: CEIL
     * gives +0.06, FLOOR gives -0.04, and HALF_UP gives -0.04 because 8 < 10. A remainder of 5
     * would round up under HALF_UP.
     */
    fun calculateEraseAmount(
        amountBeforeErase: BigDecimal,
        eraseConfig: ShopEraseConfigEntity?,
        money: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current()
    ): BigDecimal {
        if (eraseConfig == null || !eraseConfig.isEnabled()) return BigDecimal.ZERO
        val amountMinor = money.toMinorUnit(amountBeforeErase)
        if (amountMinor <= 0) return BigDecimal.ZERO

        val precisionMinor = money.toMinorUnit(eraseConfig.precision ?: BigDecimal.ZERO)
        // A missing or zero precision disables rounding, which also keeps the modulo below from
        // dividing by zero.
        if (precisionMinor <= 0) return BigDecimal.ZERO

        val remainder = amountMinor % precisionMinor
        if (remainder == 0L) return BigDecimal.ZERO

        val adjustmentMinor = when (eraseConfig.getRuleType()) {
            ShopEraseRule.CEIL -> precisionMinor - remainder
            ShopEraseRule.FLOOR -> -remainder
            ShopEraseRule.HALF_UP -> if (remainder * 2L < precisionMinor) {
                -remainder
            } else {
                precisionMinor - remainder
            }
            // An unrecognized rule leaves the amount unchanged.
            null -> 0L
        }
        return money.fromMinorUnit(adjustmentMinor)
    }

    /**
     * A selected id of 0 explicitly turns rounding off. Any other id, including null, picks the
     * enabled config with that id, or else falls back to the first enabled config marked
     * auto-enabled.
     */
    private fun List<ShopEraseConfigEntity>.resolveEraseConfig(selectedEraseConfigId: Long?): ShopEraseConfigEntity? {
        val enabledConfigs = filter { it.isEnabled() }
        if (enabledConfigs.isEmpty()) return null
        if (selectedEraseConfigId?.takeIf { it == 0L } != null) return null
        return enabledConfigs.firstOrNull { it.id == selectedEraseConfigId }
            ?: enabledConfigs.firstOrNull { it.isAutoEnabled() }
    }

    private fun ShopAdditionalFeeEntity.getPaymentTypeEnum(): ShopAdditionalFeePaymentType? {
        return ShopAdditionalFeePaymentType.fromValue(paymentType)
    }

    private fun ShopAdditionalFeeEntity.getChargeTypeEnum(): ShopAdditionalFeeChargeType? {
        return ShopAdditionalFeeChargeType.fromValue(chargeType)
    }

    private fun ShopAdditionalFeeEntity.getGstFlag(): ShopBinaryFlag = gst.toShopBinaryFlag()

    private fun ShopAdditionalFeeEntity.getServiceFlag(): ShopBinaryFlag = service.toShopBinaryFlag()

    /**
     * A null status counts as disabled; the other `isEnabled` helpers follow the same rule.
     */
    private fun ShopAdditionalFeeEntity.isEnabled(): Boolean = status == true

    private fun ShopEraseConfigEntity.isEnabled(): Boolean = enabled == true

    private fun ShopEraseConfigEntity.isAutoEnabled(): Boolean = isEnabled() && autoEnabled == true

    private fun ShopEraseConfigEntity.getRuleType(): ShopEraseRule? = ShopEraseRule.fromValue(rule)

    private fun ShopServiceFeeEntity.isEnabled(): Boolean = status == true

    private fun ShopTaxFeeEntity.isEnabled(): Boolean = status == true

    private fun ShopTaxFeeEntity.getPaymentMethodEnum(): ShopTaxFeePaymentMethod? {
        return ShopTaxFeePaymentMethod.fromValue(paymentMethod)
    }

    private fun ShopTaxFeeEntity.getServiceTaxableFlag(): ShopBinaryFlag = serviceTaxable.toShopBinaryFlag()

    /**
     * Reads a JSON array of objects, each carrying a positive "id". Blank text yields no labels. A
     * null parse result, a non-object element or a missing or non-positive id throws
     * `IllegalArgumentException`, which is not caught anywhere in this object and so aborts
     * `calculate`.
     */
    private fun ShopTaxFeeEntity.taxLabelIds(): Set<Long> {
        val rawLabels = labelInfoList
            ?.trim()
            .orEmpty()
        if (rawLabels.isEmpty()) return emptySet()
        val labels = JSON.parseArray(rawLabels)
            ?: throw IllegalArgumentException("税费标签列表无效 taxId=$id raw=$rawLabels")
        return labels.map { item ->
            val label = item as? JSONObject
                ?: throw IllegalArgumentException("税费标签必须为对象 taxId=$id raw=$rawLabels")
            label.getLong("id")
                ?.takeIf { it > 0 }
                ?: throw IllegalArgumentException("税费标签缺少主键 taxId=$id raw=$rawLabels")
        }.toSet()
    }

    /**
     * Both null and false map to `DISABLED`.
     */
    private fun Boolean?.toShopBinaryFlag(): ShopBinaryFlag {
        return if (this == true) ShopBinaryFlag.ENABLED else ShopBinaryFlag.DISABLED
    }
}
