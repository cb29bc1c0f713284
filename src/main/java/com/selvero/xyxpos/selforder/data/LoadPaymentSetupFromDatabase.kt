package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderPaymentSummaryPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.util.OrderUtil
import java.math.BigDecimal

/**
 * Reads the order, its payments and the shop's pay methods under one shop token and builds the
 * payment page setup. The amount is what is still to pay; a settled or fully paid order is marked
 * alreadyPaid, a cancelled or refused one alreadyCancelled, and an order bound to a member gets
 * that member preloaded.
 */
internal suspend fun SelfPaymentRepository.loadPaymentSetupFromDatabase(
    shopToken: ShopDataScopeToken,
    orderId: Long,
    database: CoreRoomDatabase,
): SelfPaymentSetup {
    val order = OrderUtil.loadOrderById(orderId) ?: error("订单不存在")
    ShopDataScope.requireUnchanged(shopToken)
    val lifecycleStatus = OrderLifecycleStatus.fromStorageValue(order.orderStatus)
    val payable = order.payAmount ?: order.settleAmount ?: order.totalAmount ?: BigDecimal.ZERO
    val paymentSummary = OrderPaymentSummaryPolicy.summarize(
        payments = database.orderPaymentDao().getByOrderId(
            orderId = orderId,
            shopId = shopToken.shopId,
        ),
        payableAmount = payable,
    )
    val remainingAmount = SelfPaymentLifecyclePolicy.remainingAmount(payable, paymentSummary)
    val config = OrderUtil.loadSettlementConfig()
    ShopDataScope.requireUnchanged(shopToken)
    val options = buildPayOptions(
        methods = config.shopPayChannels,
        payChannelMap = config.payChannels.associateBy { it.id },
    )
    val boundMember = order.vipMemId
        ?.takeIf { it > 0L }
        ?.let { memberId -> buildBoundMemberPaymentState(memberId, remainingAmount) }
    val alreadyPaid = SelfPaymentLifecyclePolicy.isAlreadyPaid(lifecycleStatus, paymentSummary)
    return SelfPaymentSetup(
        takeNo = order.takeNo.orEmpty(),
        orderSn = order.orderSn.orEmpty(),
        orderTimeText = order.createTime.orEmpty(),
        amount = remainingAmount,
        amountText = remainingAmount.toCurrencyText(),
        shopName = ShopInfoManager.loadShopInfo()?.name.orEmpty(),
        options = options,
        boundMember = boundMember,
        alreadyPaid = alreadyPaid,
        alreadyCancelled = SelfPaymentLifecyclePolicy.isClosedWithoutSettlement(lifecycleStatus),
        settlementCompleted = lifecycleStatus == OrderLifecycleStatus.SETTLE,
    )
}
