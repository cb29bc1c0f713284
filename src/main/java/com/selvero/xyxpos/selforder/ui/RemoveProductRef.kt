package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same argument type and owner as AddProductRef; only the target name removeProduct differs.
 */
private class RemoveProductRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    SelfOrderActivity::class.java,
    "removeProduct",
    "removeProduct(Lcom/selvero/xyxpos/selforder/bean/SelfOrderProductUiState;)V",
    0
), Function1<SelfOrderProductUiState, Any?> {
    override fun invoke(product: SelfOrderProductUiState) {
        (receiver as SelfOrderActivity).removeProduct(product)
    }
}
