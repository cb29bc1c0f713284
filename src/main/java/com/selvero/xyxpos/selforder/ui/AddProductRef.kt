/*
 * Exposes SelfOrderActivity.addProduct, bound to one activity instance, as a function taking a
 * SelfOrderProductUiState.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity of 1 matches Function1 and the single parameter in the descriptor string.
 */
private class AddProductRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "addProduct",
    "addProduct(Lcom/selvero/xyxpos/selforder/bean/SelfOrderProductUiState;)V",
    0
), Function1<SelfOrderProductUiState, Any?> {
    override fun invoke(product: SelfOrderProductUiState) {
        (receiver as SelfOrderActivity).addProduct(product)
    }
}
