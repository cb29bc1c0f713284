/*
 * Completes an order's settlement. It first checks the coroutine, the caller's condition and the
 * shop scope, then loads the order and picks the settling identity. It then submits one
 * COMPLETE_SETTLEMENT mutation built on the order's stored revision and desk record. The same
 * checks are handed to the submit as a callback, and the payment session is released only after
 * the submit returns. A missing order gives false, and failed checks or a failed submit throw.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderMutationRequest
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.order.OrderSettlementCompletionInput
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementIdentityPolicy
import com.selvero.xyxpos.core.data.order.OrderSettlementIdentityResolver
import com.selvero.xyxpos.core.data.order.OrderSettlementMutationInput
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import com.selvero.xyxpos.core.data.shop.ShopDataScope

/**
 * Returns true once the settlement was submitted and the session release call has run.
 */
internal suspend fun completeOrderSettlementSuccess(
    repository: LocalTableOrderRepository,
    orderId: Long,
    paymentSource: PaymentRequestSource?,
    paymentDatabase: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
    settlementSummary: OrderSettlementSummary?,
    requireTableClear: Boolean,
    enteredChangeAmount: BigDecimal?,
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    expectedShopToken: ShopDataScopeToken?,
    settlementDiscount: OrderSettlementDiscount?,
    deskRecord: DeskRecordEntity?,
    selectedEraseConfigId: Long?,
    manualAdditionalFeeAmounts: Map<Long, BigDecimal>?
): Boolean {
    // Runs before any read, so a cancelled or rescoped call loads nothing.
    validate(execution, validateExecution, expectedShopToken)
    // An unknown order ends here with false, before any identity lookup or submission.
    val order = repository.loadOrderInfoById(orderId) ?: return false
    // An automatic payment source fixes the identity by policy; without one, the local identity is
    // resolved from the database.
    val identity = paymentSource?.let(OrderSettlementIdentityPolicy::forAutomaticPayment)
        ?: OrderSettlementIdentityResolver.resolveLocal(paymentDatabase, shopToken)
    // A null stored revision is sent as 0, a null takeNo as an empty table name and a null source
    // as "cashier"; no items are sent.
    OrderUtil.submitAuthoritativeOrder(
        database = paymentDatabase,
        request = OrderMutationRequest(
            type = OrderMutationType.COMPLETE_SETTLEMENT,
            orderId = orderId,
            baseOrderRevision = order.revision ?: 0,
            expectedDeskRecordId = order.deskRecordId,
            tableName = order.takeNo.orEmpty(),
            items = emptyList(),
            orderSource = order.orderSource ?: "cashier",
            settlementInput = settlementSummary?.let {
                // Built only when a settlement summary is given. A passed discount or fee map wins
                // over the one loaded from the repository, and a missing desk record counts 0
                // diners.
                OrderSettlementMutationInput(
                    discount = settlementDiscount ?: repository.loadOrderDiscount(orderId),
                    dinerCount = deskRecord?.dinerNumber ?: 0,
                    receivedPayments = it.receivedRows,
                    selectedEraseConfigId = selectedEraseConfigId,
                    manualAdditionalFeeAmounts = manualAdditionalFeeAmounts ?: repository.loadManualAdditionalFeeAmounts(orderId)
                )
            },
            completionInput = OrderSettlementCompletionInput(
                requireTableClear = requireTableClear,
                enteredChangeAmount = enteredChangeAmount,
                source = identity.settleSource,
                automatic = identity.autoSettle
            ),
            processOperatorId = identity.settleUserId,
            processOperatorName = identity.settleUserName
        ),
        expectedShopToken = shopToken
    ) {
        // Passed to the submit, which may call it later to repeat the same three checks at that
        // point.
        validate(execution, validateExecution, expectedShopToken)
    }
    // Reached only when the submit returned without throwing, so a failed settlement keeps the
    // session.
    OrderUtil.releasePaymentSessionIfOwned(paymentDatabase, orderId, shopToken)
    return true
}

/**
 * Cancellation first, then the caller's own check, then the shop scope when a token was given.
 * The first failure throws.
 */
private fun validate(
    execution: CoroutineContext,
    validateExecution: () -> Unit,
    expectedShopToken: ShopDataScopeToken?
) {
    execution.ensureActive()
    validateExecution()
    expectedShopToken?.let { ShopDataScope.requireUnchanged(it) }
}
