/*
 * Holds the in-process state that payment-creation calls share. Every collection is backed by
 * ConcurrentHashMap, so threads can add, remove and look up keys without extra locking.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.util.KeyedBlockingOperationGate
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * 支付创建的本进程执行状态。
 *
 * 管理按订单加锁的操作门、正在执行的 HTTP 尝试与操作，以及已确认的远端支付结果。
 */
class PaymentCreationExecutionState {
    val orderGate: KeyedBlockingOperationGate<Pair<Long, Long>> = KeyedBlockingOperationGate()
    /**
     * This is a set view over a ConcurrentHashMap, so add returns false when the string is already
     * present.
     */
    val activeHttpAttempts: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())
    val activeOperations: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())
    val confirmedRemoteResults: ConcurrentHashMap<String, RemotePaymentResult> =
        ConcurrentHashMap()
}
