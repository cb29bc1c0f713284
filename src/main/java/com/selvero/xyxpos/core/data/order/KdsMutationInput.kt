/*
 * Describes one KDS item change request; construction throws IllegalArgumentException for a
 * non-positive id or quantity.
 */
package com.selvero.xyxpos.core.data.order

data class KdsMutationInput(
    val itemId: Long,
    val packageItem: Boolean,
    val quantity: Int,
    val sourceProcess: OrderGoodsKdsProcess,
    val rollback: Boolean,
    val operationId: String? = null,
) {
    init {
        require(itemId > 0 && quantity > 0)
        // A null operation id is allowed, but a blank one is rejected.
        require(operationId == null || operationId.isNotBlank())
    }
}
