/*
 * Builds everything an order page shows by starting twelve loads at once in the caller's coroutine
 * scope, then awaiting them and putting the results together. Goods and package items go through a
 * pricing pass, and its priced lines become the page's order items. The desk record supplies the
 * desk name, and every other result goes into LoadedOrderPageState unchanged.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadOrderPageState(
    order: OrderInfoEntity,
    committedSnapshot: OrderSyncBundle?,
    orderId: Long
): OrderPageStateFactory.LoadedOrderPageState {
    // Each async starts right away as a child of the receiver scope, so these loads run in
    // parallel. A load that throws passes its failure out when it is awaited.
    val goodsItemsDef = async { loadOrderGoodsItems(orderId, committedSnapshot) }
    val packageItemsDef = async { loadOrderPackageItems(orderId, committedSnapshot) }
    val orderDetailsDef = async { loadOrderDetails(orderId, committedSnapshot) }
    val settlementConfigDef = async { loadSettlementConfig() }
    val paymentPresentationDef = async { loadPaymentPresentation(orderId) }
    val taxRecordsDef = async { loadTaxRecords(committedSnapshot, orderId) }
    val additionalFeeRecordsDef = async { OrderPageStateFactory.loadAdditionalRecords(committedSnapshot, orderId) }
    val manualAdditionalFeeAmountsDef = async { loadManualAdditionalFeeAmounts(orderId) }
    val canSplitOrderDef = async { canSplitOrder(orderId) }
    val canAddDishesDef = async { canAddDishes(orderId) }
    val settlementDiscountDef = async { loadSettlementDiscount(orderId) }
    val deskRecordDef = async { loadDeskRecord(orderId, committedSnapshot) }

    val items = goodsItemsDef.await()
    val packageItems = packageItemsDef.await()
    // Pricing needs both item lists, so those two are awaited first while the other loads keep
    // running.
    val pricingSnapshot = OrderUtil.loadCurrentOrderPricing(
        order = order,
        items = items,
        packages = packageItems
    )
    val packages = pricingSnapshot.packages
    val deskRecord = deskRecordDef.await()
    // Prefer the desk of the desk record, fall back to the order's own desk.
    val resolvedDeskId = deskRecord?.deskId ?: order.deskId
    // If there is no desk id, or the desk info lookup finds nothing, deskName becomes an empty
    // string instead of null.
    val deskName = resolvedDeskId?.let { DeskInfoUtil.loadDeskInfo(it)?.name }.orEmpty()
    // Priced goods come first, followed by the priced packages turned into settlement goods items.
    // orderItems therefore holds both kinds, while packageItems keeps the package form.
    val allItems = pricingSnapshot.items + OrderUtil.packageItemsToSettlementGoodsItems(packageItems = packages)
    val orderDetails = orderDetailsDef.await()
    val settlementConfig = settlementConfigDef.await()
    val receivedPayments = paymentPresentationDef.await().receivedPayments
    // Awaiting the same completed Deferred again returns the same result and does not load it a
    // second time.
    val paymentHistory = paymentPresentationDef.await().history
    val taxRecords = taxRecordsDef.await()
    val additionalFeeRecords = additionalFeeRecordsDef.await()
    val manualAdditionalFeeAmounts = manualAdditionalFeeAmountsDef.await()
    val canSplitOrder = canSplitOrderDef.await()
    val canAddDishes = canAddDishesDef.await()
    val settlementDiscount = settlementDiscountDef.await()

    return OrderPageStateFactory.LoadedOrderPageState(
        orderItems = allItems,
        packageItems = packages,
        orderDetails = orderDetails,
        settlementConfig = settlementConfig,
        settlementReceivedPayments = receivedPayments,
        paymentHistory = paymentHistory,
        taxRecords = taxRecords,
        additionalRecords = additionalFeeRecords,
        manualAdditionalFeeAmounts = manualAdditionalFeeAmounts,
        canSplitOrder = canSplitOrder,
        canAddDishes = canAddDishes,
        settlementDiscount = settlementDiscount,
        deskRecord = deskRecord,
        deskName = deskName
    )
}
