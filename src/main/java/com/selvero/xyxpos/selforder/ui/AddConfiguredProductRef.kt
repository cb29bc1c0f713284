/*
 * Adapts a bound SelfOrderActivity into a one-argument function that passes a
 * SelfOrderCartItemUiState to addConfiguredProduct.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import kotlin.jvm.internal.FunctionReferenceImpl

private class AddConfiguredProductRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "addConfiguredProduct",
    "addConfiguredProduct(Lcom/selvero/xyxpos/selforder/bean/SelfOrderCartItemUiState;)V",
    0
), Function1<SelfOrderCartItemUiState, Any?> {
    /**
     * The receiver is stored as Any, so this cast throws ClassCastException if it is not a
     * SelfOrderActivity.
     */
    override fun invoke(item: SelfOrderCartItemUiState) {
        (receiver as SelfOrderActivity).addConfiguredProduct(item)
    }
}
