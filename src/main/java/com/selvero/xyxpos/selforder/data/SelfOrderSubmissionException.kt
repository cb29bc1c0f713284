/*
 * Typed submission failures, each carrying a fixed identifier string as its message;
 * InsufficientStock also carries availableCount for the caller.
 */
package com.selvero.xyxpos.selforder.data

sealed class SelfOrderSubmissionException(message: String) : IllegalStateException(message) {
    class ProductUnavailable : SelfOrderSubmissionException("self_order_product_unavailable")

    class SoldOut : SelfOrderSubmissionException("self_order_product_sold_out")

    class InsufficientStock(val availableCount: Int) :
        SelfOrderSubmissionException("self_order_product_insufficient_stock")
}
