/*
 * Assembles a complete sample OrderPageUiState for previews from fixed data. previewOrderPageState
 * builds goods items, shop and platform payment channels, an empty payment list and a settlement
 * config, then runs them with a fixed manual discount through OrderSettlementCalculator. It
 * formats the resulting summary into the bill, received and amount texts. Dish rows and discount
 * options are separate hand-written UI values, and the dish list is grouped into batches by
 * toOrderDishBatchUiStateList. The private helpers share no state; the only ordering need is that
 * both channel lists exist before the settlement config, which embeds them.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementCalculator
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.discountedGoodsAmount
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeApplicableType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeChargeType
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopAdditionalFeePaymentType
import com.selvero.xyxpos.core.data.shop.ShopEraseConfigEntity
import com.selvero.xyxpos.core.data.shop.ShopEraseRule
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelType
import com.selvero.xyxpos.core.data.shop.ShopServiceFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeeEntity
import com.selvero.xyxpos.core.data.shop.ShopTaxFeePaymentMethod
import com.selvero.xyxpos.pos.bean.order.OrderDiscountOptionUiState
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.order.toOrderDishBatchUiStateList

import java.math.BigDecimal

/**
 * Entry point for the preview. Every call builds new objects, and all money figures in the
 * returned state come from one OrderSettlementCalculator run rather than being typed in.
 */
internal fun previewOrderPageState(): OrderPageUiState {
    // The four sample goods are priced 50.0, 70.0, 70.0 and 80.0, which is 270.0 before any fee,
    // tax or discount. The same list is both the calculator input and settlementItems.
    val previewItems = previewOrderItems()
    // The shop channels (nine) and platform channels (eight) are built first because
    // previewSettlementConfig needs both. The same list instances then go into the page state, so
    // the config and the UI show identical channels.
    val paymentMethods = previewShopPayChannels()
    val payChannels = previewPayChannels()
    // This list is empty, so the sample starts with nothing paid. The same list goes to the
    // calculator and to settlementReceivedPayments.
    val previewReceivedPayments = previewReceivedPayments()
    val settlementConfig = previewSettlementConfig(paymentMethods, payChannels)
    // A fixed 12.13 off the whole order, kept in a val so that the calculator and
    // settlementDiscount receive the same object.
    val previewManualDiscount = OrderSettlementDiscount(
        type = OrderSettlementDiscountType.FIXED_AMOUNT,
        value = BigDecimal("12.13"),
        reason = "手动折扣"
    )
    // One calculation yields the summary behind every bill, received, total, remaining and count
    // text below. The dinerCount of 2 and the dine-in apiValue here are repeated as
    // settlementDinerCount and orderType, and must stay equal for the stored inputs to match the
    // figures shown.
    val previewSummary = OrderSettlementCalculator.calculate(
        OrderSettlementCalculationInput(
            items = previewItems,
            dinerCount = 2,
            config = settlementConfig,
            discount = previewManualDiscount,
            receivedPayments = previewReceivedPayments,
            orderType = OrderType.DINE_IN.apiValue
        )
    )
    // Dish rows are hand-written UI data, not derived from previewItems. Building the list once
    // keeps dishes and dishBatches in step.
    val previewDishList = previewDishes()
    // orderId 5001L matches the literal that previewOrderGoodsItem passes into every
    // OrderGoodsItemEntity.
    return OrderPageUiState(
        orderId = 5001L,
        orderRemarkText = "No cilantro, serve drinks first",
        memberId = 90001L,
        memberTitle = "Member Info",
        waiterName = "preview",
        dishes = previewDishList,
        dishBatches = previewDishList.toOrderDishBatchUiStateList(),
        discountOptions = previewDiscountOptions(),
        paymentMethods = paymentMethods,
        payChannels = payChannels,
        billRows = previewSummary.toBillRows(),
        receivedRows = previewSummary.receivedRows.toReceivedRows(),
        totalDueText = previewSummary.toTotalDueText(),
        receivedAmountText = previewSummary.toReceivedAmountText(),
        remainingAmountText = previewSummary.toRemainingAmountText(),
        orderedCountText = previewSummary.toOrderedCountText(),
        totalAmountText = previewSummary.toTotalAmountText(),
        orderedItemCount = previewSummary.orderedItemCount,
        orderedItemAmount = previewSummary.discountedGoodsAmount,
        originalTotalAmountText = previewSummary.toOriginalTotalAmountText(),
        settlementItems = previewItems,
        settlementConfig = settlementConfig,
        settlementDiscount = previewManualDiscount,
        settlementReceivedPayments = previewReceivedPayments,
        settlementDinerCount = 2,
        orderType = OrderType.DINE_IN.apiValue
    )
}

/**
 * The two items in category 11 are the same soup in two specs, with identical practice, add-on and
 * remark text. The two items in category 21 have different names, and the last one has no spec, so
 * its spec flag in the entity ends up false.
 */
private fun previewOrderItems(): List<OrderGoodsItemEntity> {
    return listOf(
        previewOrderGoodsItem(
            id = 101,
            shopCategoryId = 11,
            goodsName = "Beef Tofu Soup",
            price = BigDecimal("50.0"),
            specName = "Small",
            practiceTexts = "Mild",
            norm = "Beef x4, Corn x4",
            remark = "No cilantro, no scallion"
        ),
        previewOrderGoodsItem(
            id = 102,
            shopCategoryId = 11,
            goodsName = "Beef Tofu Soup",
            price = BigDecimal("70.0"),
            specName = "Medium",
            practiceTexts = "Mild",
            norm = "Beef x4, Corn x4",
            remark = "No cilantro, no scallion"
        ),
        previewOrderGoodsItem(
            id = 201,
            shopCategoryId = 21,
            goodsName = "Fried Pork",
            price = BigDecimal("70.0"),
            specName = "Medium"
        ),
        previewOrderGoodsItem(
            id = 202,
            shopCategoryId = 21,
            goodsName = "Kung Pao Chicken",
            price = BigDecimal("80.0"),
            remark = "Order remark: No cilantro, no scallion"
        )
    )
}

/**
 * Fills the many positional arguments of OrderGoodsItemEntity from a few inputs. The id is reused
 * at three positions and the price at three. Three Boolean positions are true only when specName,
 * norm or practiceTexts, respectively, is non-blank.
 */
private fun previewOrderGoodsItem(
    id: Long,
    shopCategoryId: Long,
    goodsName: String,
    price: BigDecimal,
    specName: String? = null,
    practiceTexts: String? = null,
    norm: String? = null,
    remark: String? = null
): OrderGoodsItemEntity {
    // Every argument is positional except specName, so inserting or reordering a constructor
    // parameter of the same type would shift values without a compile error.
    return OrderGoodsItemEntity(
        id,
        5001001L,
        id,
        goodsName,
        shopCategoryId,
        id.toString(),
        price,
        price,
        price,
        false,
        null,
        null,
        null,
        !specName.isNullOrBlank(),
        !norm.isNullOrBlank(),
        null,
        !practiceTexts.isNullOrBlank(),
        false,
        false,
        false,
        false,
        norm,
        practiceTexts,
        remark,
        null,
        null,
        null,
        null,
        null,
        false,
        false,
        1,
        1,
        null,
        5001L,
        null,
        null,
        false,
        null,
        null,
        BigDecimal.ONE,
        BigDecimal.ZERO,
        BigDecimal.ZERO,
        1L,
        "preview",
        null,
        "preview",
        null,
        specName = specName
    )
}

/**
 * The first two rows share goodsId, batchId and batchTime, and so do the last
 * two. The sample therefore holds two distinct groups of rows.
 */
private fun previewDishes(): List<OrderDishUiState> {
    // Only dish_1 sets metaText and sourceText, so the other rows show the OrderDishUiState
    // defaults there. Every row is x1 with refundableQuantity 1 and batchNumber 1, and each
    // priceText repeats the matching item price as a preformatted dollar string.
    return listOf(
        OrderDishUiState(
            id = "dish_1",
            goodsId = 5001001L,
            batchId = 1L,
            batchTime = "2026-07-16 10:53:00",
            name = "Beef Tofu Soup",
            quantityText = "x1",
            priceText = "$50.00",
            detailLines = listOf("Spec: Small", "Flavor: Mild", "Add-ons: Beef x4, Corn x4"),
            batchNumber = 1,
            remarkText = "Remark: No cilantro, no scallion",
            metaText = "02/04 10:53 | Zhang San | 12 min",
            sourceText = "Front POS",
            refundableQuantity = 1
        ),
        OrderDishUiState(
            id = "dish_2",
            goodsId = 5001001L,
            batchId = 1L,
            batchTime = "2026-07-16 10:53:00",
            name = "Beef Tofu Soup",
            quantityText = "x1",
            priceText = "$70.00",
            detailLines = listOf("Spec: Medium", "Flavor: Mild", "Add-ons: Beef x4, Corn x4"),
            batchNumber = 1,
            refundableQuantity = 1,
            remarkText = "Remark: No cilantro, no scallion"
        ),
        OrderDishUiState(
            id = "dish_3",
            goodsId = 5001002L,
            batchId = 2L,
            batchTime = "2026-07-16 11:12:00",
            name = "Fried Pork",
            quantityText = "x1",
            priceText = "$70.00",
            detailLines = listOf("Spec: Medium"),
            batchNumber = 1,
            refundableQuantity = 1
        ),
        OrderDishUiState(
            id = "dish_4",
            goodsId = 5001002L,
            batchId = 2L,
            batchTime = "2026-07-16 11:12:00",
            name = "Kung Pao Chicken",
            quantityText = "x1",
            priceText = "$80.00",
            detailLines = emptyList(),
            batchNumber = 1,
            refundableQuantity = 1,
            remarkText = "Order remark: No cilantro, no scallion"
        )
    )
}

/**
 * Returns two options keyed by the ids manual_discount and free_order; the labels are display text
 * only.
 */
private fun previewDiscountOptions(): List<OrderDiscountOptionUiState> {
    return listOf(
        OrderDiscountOptionUiState(id = "manual_discount", label = "整单手动打折"),
        OrderDiscountOptionUiState(id = "free_order", label = "免单")
    )
}

/**
 * Nothing has been received yet, so the calculator is given no payment lines.
 */
private fun previewReceivedPayments(): List<OrderSettlementPaymentLine> {
    return emptyList()
}

/**
 * Receives the channel lists rather than building its own, so the config refers to the same
 * channels the page lists. Because applicableType is built from
 * ShopAdditionalFeeApplicableType.entries, a new enum entry is included without editing this code.
 */
private fun previewSettlementConfig(
    paymentMethods: List<ShopPayChannelEntity>,
    payChannels: List<PayChannelEntity>
): OrderSettlementConfig {
    // The additional fee is a fixed 2.13 and covers every ShopAdditionalFeeApplicableType, whose
    // apiValues are joined into one comma-separated string. Its purchasesOver of -1 lies below any
    // non-negative amount. Erasing uses the FLOOR rule with 0.05. Tax is 0.01 by order amount and
    // is not service-taxable. The service fee has status true but take false, with a rate of 1.
    return OrderSettlementConfig(
        additionalFees = listOf(
            ShopAdditionalFeeEntity(
                id = 1,
                name = "附加费",
                paymentType = ShopAdditionalFeePaymentType.FIXED_AMOUNT.value,
                paymentValue = "2.13".toBigDecimal(),
                applicableType = ShopAdditionalFeeApplicableType.entries.joinToString(",") { it.apiValue },
                status = true,
                feeLimit = null,
                chargeType = ShopAdditionalFeeChargeType.ALL.value,
                purchasesOver = BigDecimal.ONE.negate(),
                gst = false,
                service = false,
                deptId = 1L,
                createBy = "preview",
                createTime = "2026-04-22 10:00:00",
                updateBy = null,
                updateTime = null,
                费用 = null
            )
        ),
        eraseConfigs = listOf(
            ShopEraseConfigEntity(
                id = 1,
                enabled = true,
                rule = ShopEraseRule.FLOOR.value,
                name = "抹零",
                precision = "0.05".toBigDecimal(),
                autoEnabled = true,
                deptId = 1L,
                createBy = "preview",
                createTime = "2026-04-22 10:00:00"
            )
        ),
        payChannels = payChannels,
        shopPayChannels = paymentMethods,
        serviceFees = listOf(
            ShopServiceFeeEntity(
                id = 1,
                status = true,
                rate = BigDecimal.ONE,
                take = false,
                deptId = 1L,
                createBy = "preview",
                createTime = "2026-04-22 10:00:00",
                updateBy = null,
                updateTime = null,
                amount = null
            )
        ),
        taxFees = listOf(
            ShopTaxFeeEntity(
                id = 1,
                status = true,
                name = "Tax",
                paymentMethod = ShopTaxFeePaymentMethod.BY_ORDER_AMOUNT.value,
                rate = "0.01".toBigDecimal(),
                serviceTaxable = false,
                deptId = 1L,
                createBy = "preview",
                createTime = "2026-04-22 10:00:00",
                updateBy = null,
                updateTime = null,
                labelInfoList = "[]",
                amount = null
            )
        )
    )
}

/**
 * Returns nine shop channels. Ids 1 to 8 are SYS entries whose channelId equals the id of a
 * PayChannelEntity in previewPayChannels, and entry 8 has status false. Entry 9 is CUSTOM, with a
 * null channelId and no platform counterpart.
 */
private fun previewShopPayChannels(): List<ShopPayChannelEntity> {
    return listOf(
        ShopPayChannelEntity(
            id = 1,
            channelId = 1,
            name = "Cash",
            icon = null,
            status = true,
            type = ShopPayChannelType.SYS.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        ),
        ShopPayChannelEntity(
            id = 2,
            channelId = 2,
            name = "Bank Transfer",
            icon = null,
            status = true,
            type = ShopPayChannelType.SYS.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        ),
        ShopPayChannelEntity(
            id = 3,
            channelId = 3,
            name = "QR Code",
            icon = null,
            status = true,
            type = ShopPayChannelType.SYS.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        ),
        ShopPayChannelEntity(
            id = 4,
            channelId = 4,
            name = "RMB Cash",
            icon = null,
            status = true,
            type = ShopPayChannelType.SYS.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        ),
        ShopPayChannelEntity(
            id = 5,
            channelId = 5,
            name = "Bank Card",
            icon = null,
            status = true,
            type = ShopPayChannelType.SYS.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        ),
        ShopPayChannelEntity(
            id = 6,
            channelId = 6,
            name = "Member Balance",
            icon = null,
            status = true,
            type = ShopPayChannelType.SYS.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        ),
        ShopPayChannelEntity(
            id = 7,
            channelId = 7,
            name = "QRIS",
            icon = null,
            status = true,
            type = ShopPayChannelType.SYS.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        ),
        ShopPayChannelEntity(
            id = 8,
            channelId = 8,
            name = "EDC",
            icon = null,
            status = false,
            type = ShopPayChannelType.SYS.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        ),
        ShopPayChannelEntity(
            id = 9,
            channelId = null,
            name = "Custom Voucher",
            icon = null,
            status = true,
            type = ShopPayChannelType.CUSTOM.value,
            deptId = 1L,
            createBy = "preview",
            createTime = "2026-04-22 10:00:00"
        )
    )
}

/**
 * Returns eight platform channels that mirror ids 1 to 8 of previewShopPayChannels, each with a
 * lowercase code. EDC is the only one with status false, which matches its shop entry.
 */
private fun previewPayChannels(): List<PayChannelEntity> {
    return listOf(
        PayChannelEntity(id = 1, name = "Cash", icon = null, status = true, code = "cash", createBy = "preview", createTime = "2026-04-22 10:00:00"),
        PayChannelEntity(id = 2, name = "Bank Transfer", icon = null, status = true, code = "bank_transfer", createBy = "preview", createTime = "2026-04-22 10:00:00"),
        PayChannelEntity(id = 3, name = "QR Code", icon = null, status = true, code = "qr_code", createBy = "preview", createTime = "2026-04-22 10:00:00"),
        PayChannelEntity(id = 4, name = "RMB Cash", icon = null, status = true, code = "cash_rmb", createBy = "preview", createTime = "2026-04-22 10:00:00"),
        PayChannelEntity(id = 5, name = "Bank Card", icon = null, status = true, code = "bank_card", createBy = "preview", createTime = "2026-04-22 10:00:00"),
        PayChannelEntity(id = 6, name = "Member Balance", icon = null, status = true, code = "member_balance", createBy = "preview", createTime = "2026-04-22 10:00:00"),
        PayChannelEntity(id = 7, name = "QRIS", icon = null, status = true, code = "qris", createBy = "preview", createTime = "2026-04-22 10:00:00"),
        PayChannelEntity(id = 8, name = "EDC", icon = null, status = false, code = "edc", createBy = "preview", createTime = "2026-04-22 10:00:00")
    )
}
