/*
 * Packs an order's loaded records into one call to OrderUtil.resolveExcludedItemPricingCorrection,
 * renaming the parameters. It returns the nullable OrderSettlementSummary unchanged. Most of its
 * input types match what the suspend loaders in this package return.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderAdditionalRecordEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * Only dinerNumber is taken from the desk record, so a null deskRecord becomes a null dinerCount.
 * previewOpenOrder is fixed to false, so callers cannot set it.
 */
internal fun correctedPricing(
    orderInfo: OrderInfoEntity,
    goodsItems: List<OrderGoodsItemEntity>,
    packageItems: List<OrderPackageItemEntity>,
    orderDetails: List<OrderInfoDetailEntity>,
    deskRecord: DeskRecordEntity?,
    discount: OrderSettlementDiscount,
    additionalRecords: List<OrderAdditionalRecordEntity>
): OrderSettlementSummary? = OrderUtil.resolveExcludedItemPricingCorrection(
    order = orderInfo,
    goodsItems = goodsItems,
    packageItems = packageItems,
    details = orderDetails,
    dinerCount = deskRecord?.dinerNumber,
    discount = discount,
    additionalRecords = additionalRecords,
    previewOpenOrder = false,
)
