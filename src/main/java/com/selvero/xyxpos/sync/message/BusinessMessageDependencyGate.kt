/*
 * Runs a message's handling under locks from a keyed suspend gate, so messages that touch the same
 * order, table or source are handled one at a time. Credentials messages lock on the shop and
 * token generation instead.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate

class BusinessMessageDependencyGate {
    private val gate = KeyedSuspendOperationGate<String>()

    suspend fun <T> runExclusive(message: BusinessMessage, block: suspend () -> T): T {
        if (message.type == BusinessMessageType.SHOP_SYNC_CREDENTIALS) {
            // Throws if a credentials message carries no received shop-scope token.
            val token = requireNotNull(message.receivedShopScopeToken)
            return gate.runExclusive("${token.shopId}:credentials:${token.generation}", block)
        }
        val keys = buildList {
            message.orderId?.takeIf { it > 0L }?.let { add("${message.shopId}:order:$it") }
            message.tableId?.takeIf { it > 0L }?.let { add("${message.shopId}:table:$it") }
            if (isEmpty()) add("${message.shopId}:source:${message.sourceSn}:${message.type.name}:${message.businessKey.orEmpty()}")
        }.sorted()
        return runExclusiveAcquire(keys, block, 0)
    }

    // Acquires the keys one by one in sorted order, then runs the block while holding all of them.
    private suspend fun <T> runExclusiveAcquire(
        keys: List<String>,
        block: suspend () -> T,
        index: Int
    ): T {
        if (index == keys.size) return block()
        return gate.runExclusive(keys[index]) {
            runExclusiveAcquire(keys, block, index + 1)
        }
    }
}
