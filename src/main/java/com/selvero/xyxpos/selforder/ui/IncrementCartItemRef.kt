/*
 * Forwards a SelfOrderCartItemUiState to incrementCartItem on the SelfOrderActivity given at
 * construction, exposing that call as a Function1.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The owner class, name and descriptor name the same method that invoke calls.
 */
private class IncrementCartItemRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "incrementCartItem",
    "incrementCartItem(Lcom/selvero/xyxpos/selforder/bean/SelfOrderCartItemUiState;)V",
    0
), Function1<SelfOrderCartItemUiState, Any?> {
    override fun invoke(item: SelfOrderCartItemUiState) {
        (receiver as SelfOrderActivity).incrementCartItem(item)
    }
}
