package com.selvero.xyxpos.selforder.ui

import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfPayResultStatus
import com.selvero.xyxpos.selforder.bean.SelfPayResultUiState
import com.selvero.xyxpos.selforder.bean.SelfSubmittedOrderUiState
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

class SelfOrderActivity : SelfBaseActivity() {
    private var confirmationRefreshJob: Job? = null
    private var appliedSettlementConfigRevision: Long = 0L

    internal fun closeOrderConfirmation() {
        // While a submit is in flight, closing is ignored so the confirmation stays in place.
        if (submitting) return
        val pendingOrder = submittedOrderPendingPayment
        // An order already submitted but not yet paid must not be abandoned, so closing reopens
        // payment instead of clearing the confirmation.
        if (pendingOrder != null) {
            openPayTypePage(pendingOrder)
            return
        }
        orderConfirmation = null
        errorMessage = null
    }

    internal fun refreshOrderConfirmationForSettlementConfig(expectedRevision: Long) {
        // With no confirmation open there is nothing to rebuild, so the revision counts as applied
        // at once.
        if (orderConfirmation == null) {
            appliedSettlementConfigRevision = expectedRevision
            return
        }
        // A confirmation that is being submitted or already submitted is never replaced by a
        // rebuilt one.
        if (submitting || submittedOrderPendingPayment != null) return
        // Only the newest refresh may finish, so an older config revision cannot overwrite a newer
        // one.
        confirmationRefreshJob?.cancel()
        confirmationRefreshJob = lifecycleScope.launchIsolated {
            val currentState = buildUiState()
            // Cancellation is passed on; any other failure becomes a failed result.
            val result: Result<SelfOrderConfirmUiState> = try {
                Result.success(repository.buildOrderConfirmation(mode, currentState.cartItems, allProducts))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { confirmation ->
                if (orderConfirmation != null && !submitting) {
                    orderConfirmation = confirmation
                    errorMessage = null
                    appliedSettlementConfigRevision = expectedRevision
                }
            }.onFailure { throwable ->
                CoreLogger.e(
                    "SelfOrderActivity",
                    "\u7ed3\u7b97\u914d\u7f6e\u53d8\u5316\u540e\u5237\u65b0\u81ea\u52a9\u8ba2\u5355\u786e\u8ba4\u9875\u5931\u8d25",
                    throwable
                )
            }
            confirmationRefreshJob = null
        }
    }

    internal fun submitOrder() {
        if (submitting) return
        val pendingOrder = submittedOrderPendingPayment
        if (pendingOrder != null) {
            openPayTypePage(pendingOrder)
            return
        }
        val currentState = buildUiState()
        if (!currentState.canSubmit) {
            errorMessage = getString(
                if (currentState.hasInsufficientStock) R.string.self_insufficient_stock
                else R.string.self_please_select_a_dish_first
            )
            return
        }
        // This is set before launching so a second tap is rejected at once. The finally below
        // clears it even on failure or cancellation.
        submitting = true
        errorMessage = null
        lifecycleScope.launchIsolated {
            val result: Result<SelfSubmittedOrderUiState> = try {
                // Cancellation is passed on; any other failure becomes a failed result.
                try {
                    Result.success(
                        repository.submitOrder(mode, currentState.member, currentState.cartItems, allProducts)
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            } finally {
                submitting = false
            }
            val submittedOrder = result.getOrNull()
            if (submittedOrder == null) {
                CoreLogger.e(
                    "SelfOrderSubmit",
                    "\u81ea\u52a9\u4e0b\u5355\u5931\u8d25 mode=$mode cartItems=${currentState.cartItems}",
                    result.exceptionOrNull()
                )
                errorMessage = resolveOrderFailureMessage(result.exceptionOrNull())
                return@launchIsolated
            }
            val syncIssue = submittedOrder.syncIssue
            // The order itself exists, so the flow continues and only warns.
            if (syncIssue != null) {
                CoreLogger.e(
                    "SelfOrderSubmit",
                    "\u8ba2\u5355\u5df2\u63d0\u4ea4\u4f46\u540e\u7eed\u901a\u77e5\u672a\u5b8c\u6210 orderId=" +
                        "${submittedOrder.orderId} issue=$syncIssue"
                )
                CoreProminentNoticeManager.showWarning(
                    getString(CoreR.string.core_order_submitted_notification_failed)
                )
            }
            // An order awaiting approval skips payment, and the cart and confirmation are cleared.
            if (submittedOrder.awaitingApproval) {
                orderConfirmation = null
                errorMessage = null
                updateCartItems(emptyList())
                pendingApprovalResult = SelfPayResultUiState(
                    getString(CoreR.string.core_common_submitted_awaiting_approval),
                    getString(R.string.self_contact_staff),
                    submittedOrder.takeNo,
                    SelfPayResultStatus.SUCCESS,
                    submittedOrder.totalAmountText,
                    CoreTimeManager.currentShopDateTime(),
                    submittedOrder.orderId.toString(),
                    getString(CoreR.string.core_common_submitted_awaiting_approval),
                    5,
                    getString(CoreR.string.core_ui_order_submitted)
                )
                return@launchIsolated
            }
            // Remembering the order makes a later submit or close reopen payment rather than
            // submit it again.
            submittedOrderPendingPayment = submittedOrder
            openPayTypePage(submittedOrder)
        }
    }

    companion object {
        private fun simpleCartLineId(productId: Long) = "p:$productId|simple"
    }
}
