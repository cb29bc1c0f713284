/*
 * Holds one immutable snapshot of the order page, covering order identity, member and staff,
 * dishes and their batches, payment choices, money totals and settlement inputs. Callers derive
 * new states with copy. When dish display data changes, withUpdatedDishPresentation replaces the
 * dishes and swaps the matching entries inside every batch, so that both lists keep the same dish
 * objects.
 */
package com.selvero.xyxpos.pos.bean.order

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementPaymentLine
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import java.math.BigDecimal

/**
 * Parameters without defaults must be supplied by the caller. Amounts are kept both as display
 * text and as BigDecimal values. The settlementMoney default calls
 * OrderMoneyCalculationContext.current() only when a state is built without that argument, because
 * copy carries the existing value forward.
 */
data class OrderPageUiState(
    val orderId: Long? = null,
    val orderRevision: Int = 0,
    val lifecycleStatus: OrderLifecycleStatus = OrderLifecycleStatus.INIT,
    val takeNo: String? = null,
    val displayTitle: String = "",
    val orderRemarkText: String = "",
    val memberId: Long? = null,
    val memberTitle: String,
    val memberTitleNeedsRefresh: Boolean = false,
    val serviceStaffId: Long? = null,
    val waiterName: String,
    val quickOrderDeskRecordId: Long? = null,
    val dishes: List<OrderDishUiState>,
    val dishBatches: List<OrderDishBatchUiState> = emptyList(),
    val discountOptions: List<OrderDiscountOptionUiState>,
    val paymentMethods: List<ShopPayChannelEntity>,
    val payChannels: List<PayChannelEntity>,
    val selectedPaymentMethodId: Long? = null,
    val billRows: List<OrderBillRowUiState>,
    val receivedRows: List<OrderReceivedPaymentUiState>,
    val revokedRows: List<OrderReceivedPaymentUiState> = emptyList(),
    val totalDueText: String,
    val receivedAmountText: String,
    val remainingAmountText: String,
    val remainingAmount: BigDecimal = BigDecimal.ZERO,
    val receivedAmount: BigDecimal = BigDecimal.ZERO,
    val confirmedChangeAmount: BigDecimal = BigDecimal.ZERO,
    val orderedCountText: String,
    val totalAmountText: String,
    val orderedItemCount: Int = 0,
    val orderedItemAmount: BigDecimal = BigDecimal.ZERO,
    val originalTotalAmountText: String? = null,
    val printCheckoutTicket: Boolean = true,
    val settlementItems: List<OrderGoodsItemEntity> = emptyList(),
    val settlementPackageItems: List<OrderPackageItemEntity> = emptyList(),
    val settlementPackageChildrenByItemId: Map<Long, List<OrderPackageChildUiState>> = emptyMap(),
    val settlementConfig: OrderSettlementConfig = OrderSettlementConfig(),
    val settlementDiscount: OrderSettlementDiscount = OrderSettlementDiscount(),
    val recordedSettlementSummary: OrderSettlementSummary? = null,
    val settlementMoney: OrderMoneyCalculationContext = OrderMoneyCalculationContext.current(),
    val settlementReceivedPayments: List<OrderSettlementPaymentLine> = emptyList(),
    val manualAdditionalFeeAmounts: Map<Long, BigDecimal> = emptyMap(),
    val canSplitOrder: Boolean = false,
    val canAddDishes: Boolean = false,
    val settlementDinerCount: Int = 0,
    val orderType: String? = null,
) {
    // Takes both a known order id and at least one dish. An order with an id but no dishes still
    // returns false.
    val hasDisplayableOrderContent: Boolean
        get() = orderId != null && dishes.isNotEmpty()

    fun withUpdatedDishPresentation(updatedDishes: List<OrderDishUiState>): OrderPageUiState {
        // If two updated dishes share an id, associateBy keeps the later one.
        val updatedDishesById = updatedDishes.associateBy { it.id }
        // Only the sets of ids are compared, so order and duplicates are ignored. For example,
        // existing ids {1,2} with updated ids {2,1} pass, while {1,3} throws
        // IllegalArgumentException.
        require(updatedDishesById.keys == dishes.map { it.id }.toSet())
        return copy(
            dishes = updatedDishes,
            dishBatches = dishBatches.map { batch ->
                val batchDishes = batch.dishes.map { dish -> updatedDishesById.getValue(dish.id) }
                // getValue throws if a batch holds a dish id that is missing from dishes. An
                // unchanged batch keeps its existing instance when its rebuilt list compares
                // equal.
                if (batchDishes == batch.dishes) batch else batch.copy(dishes = batchDishes)
            },
        )
    }
}
