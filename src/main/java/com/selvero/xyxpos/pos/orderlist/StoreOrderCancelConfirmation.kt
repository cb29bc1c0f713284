/*
 * Handles the confirm action of the cancel-reason dialog for a store order. It rechecks the shop
 * token, refuses orders that already have completed payments, and then submits the cancellation
 * through the operation coordinator. It reads the same kind of token and target pair that
 * ValidateSplitOrderCancellation fills in, and it clears the pending target on each refusal and on
 * a successful submission. operationInFlight stays true from submission until onFinished runs, and
 * cancelConfirmationInFlight is cleared on every exit.
 */
package com.selvero.xyxpos.pos.orderlist

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.OrderUtil

import kotlinx.coroutines.CoroutineScope

/**
 * This function never sets cancelConfirmationInFlight to true; it only clears it in the finally
 * block, so whatever raised that flag must happen before the call.
 */
private suspend fun StoreOrderCancelConfirmation(
    context: Context,
    reason: String,
    returnInventory: Boolean,
    reasonTarget: StoreOrderOperationTarget,
    scope: CoroutineScope,
    coordinator: StoreOrderOperationCoordinator,
    cancelPrintKitchen: Boolean,
    onStoreOrderOperationResult: (StoreOrderOperationTarget, Boolean) -> Unit,
    cancelReasonShopToken: MutableState<ShopDataScopeToken?>,
    cancelReasonTarget: MutableState<StoreOrderOperationTarget?>,
    operationInFlight: MutableState<Boolean>,
    cancelConfirmationInFlight: MutableState<Boolean>
) {
                                                    // The try/finally releases
                                                    // cancelConfirmationInFlight on every exit,
                                                    // including both early returns and any exception
                                                    // thrown by the payment lookup or the submission.
                                                    try {
                                                        // A null stored token is treated the same as a token
                                                        // that differs from the one captured now, so both
                                                        // cases end in the same error path.
                                                        val currentShopToken =
                                                            cancelReasonShopToken.value
                                                        // The shop may have changed since the dialog was opened
                                                        if (currentShopToken == null ||
                                                            currentShopToken != ShopDataScope.captureTokenOrNull()
                                                        ) {
                                                            // Clearing the target discards the pending
                                                            // cancellation before the load-failure notice is
                                                            // shown, so the stale target is not kept for a later
                                                            // confirm.
                                                            cancelReasonTarget.value =
                                                                null
                                                            CoreProminentNoticeManager.showError(
                                                                context.getString(
                                                                    com.selvero.xyxpos.pos.R.string.pos_failed_to_load_order_list
                                                                )
                                                            )
                                                            return
                                                        }
                                                        // Only the number of completed payment lines matters
                                                        // here; for example, a single completed payment line
                                                        // gives a size of 1, and that is enough to block the
                                                        // cancel.
                                                        val completedPaymentCount =
                                                            OrderUtil.loadCompletedPaymentLines(
                                                                reasonTarget.orderId
                                                            ).size
                                                        if (completedPaymentCount > 0) {
                                                            // This refusal clears the target just like the
                                                            // shop-mismatch path, but it shows the has-payment
                                                            // message instead of the load-failure one.
                                                            cancelReasonTarget.value = null
                                                            CoreProminentNoticeManager.showError(
                                                                context.getString(
                                                                    com.selvero.xyxpos.pos.R.string.pos_action_cancel_has_payment
                                                                )
                                                            )
                                                            return
                                                        }
                                                        // The token checked above against the live capture
                                                        // is passed as the expected refund shop token, so
                                                        // the submission receives the same shop this check
                                                        // accepted.
                                                        if (submitStoreOrderOperation(
                                                                coroutineScope = scope,
                                                                target = reasonTarget,
                                                                operationCoordinator = coordinator,
                                                                expectedRefundShopToken = currentShopToken,
                                                                cancelReason = reason,
                                                                cancelPrintKitchenTicket = cancelPrintKitchen,
                                                                returnInventory = returnInventory,
                                                                onResult = onStoreOrderOperationResult,
                                                                onFinished = {
                                                                    operationInFlight.value =
                                                                        false
                                                                }
                                                            )
                                                        ) {
                                                            // This runs only when submitStoreOrderOperation
                                                            // returns true; on false the target stays set and
                                                            // operationInFlight is left unchanged.
                                                            operationInFlight.value = true
                                                            cancelReasonTarget.value = null
                                                        }
                                                    } finally {
                                                        cancelConfirmationInFlight.value =
                                                            false
                                                    }
}
