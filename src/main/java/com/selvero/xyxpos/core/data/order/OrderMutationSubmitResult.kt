/*
 * Gives the outcome of a submitted mutation: Committed wraps the commit result, and Rejected holds
 * an error code with an optional command id.
 */
package com.selvero.xyxpos.core.data.order

sealed interface OrderMutationSubmitResult {
    data class Committed(
        val result: OrderMutationCommitResult,
    ) : OrderMutationSubmitResult

    data class Rejected(
        val commandId: String? = null,
        val errorCode: String,
    ) : OrderMutationSubmitResult
}
