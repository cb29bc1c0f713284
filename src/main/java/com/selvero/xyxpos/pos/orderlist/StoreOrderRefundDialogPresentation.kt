/*
 * Immutable state for the refund dialog: each method returns a new presentation. show opens the
 * dialog, startSubmitting marks it busy, and finishSubmitting either closes it or reopens it for
 * another try. The shop token captured at show time guards submission against a shop switch.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundDialogUiState

internal data class StoreOrderRefundDialogPresentation(
    val target: StoreOrderOperationTarget? = null,
    val submitting: Boolean = false,
    val shopToken: ShopDataScopeToken? = null,
    val uiState: StoreOrderRefundDialogUiState? = null,
) {
    fun show(
        target: StoreOrderOperationTarget,
        shopToken: ShopDataScopeToken,
        uiState: StoreOrderRefundDialogUiState = StoreOrderRefundDialogUiState(target.amountText),
    ): StoreOrderRefundDialogPresentation =
        copy(
            target = target,
            submitting = false,
            shopToken = shopToken,
            uiState = uiState,
        )

    /**
     * Submission is allowed only while idle and while the token from show still equals the current
     * token, so a null current token always blocks it.
     */
    fun canSubmit(currentToken: ShopDataScopeToken?): Boolean =
        target != null &&
            !submitting &&
            shopToken != null &&
            shopToken == currentToken

    /**
     * A dialog that is submitting cannot be dismissed; only finishSubmitting or clear can reset
     * it.
     */
    fun dismissIfIdle(): StoreOrderRefundDialogPresentation =
        if (submitting) this else StoreOrderRefundDialogPresentation()

    fun startSubmitting(target: StoreOrderOperationTarget): StoreOrderRefundDialogPresentation =
        if (this.target === target && !submitting) {
            copy(submitting = true)
        } else {
            this
        }

    fun finishSubmitting(
        target: StoreOrderOperationTarget,
        success: Boolean,
    ): StoreOrderRefundDialogPresentation =
        if (this.target === target && submitting) {
            // Success resets the whole state, while failure keeps the target and token so the user
            // can retry.
            if (success) StoreOrderRefundDialogPresentation() else copy(submitting = false)
        } else {
            this
        }

    fun clear(): StoreOrderRefundDialogPresentation = StoreOrderRefundDialogPresentation()
}
