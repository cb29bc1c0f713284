package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Mirrors IncrementCartItemRef with target decrementCartItem; the arity and argument type are
 * otherwise identical.
 */
private class DecrementCartItemRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "decrementCartItem",
    "decrementCartItem(Lcom/selvero/xyxpos/selforder/bean/SelfOrderCartItemUiState;)V",
    0
), Function1<SelfOrderCartItemUiState, Any?> {
    override fun invoke(item: SelfOrderCartItemUiState) {
        (receiver as SelfOrderActivity).decrementCartItem(item)
    }
}
