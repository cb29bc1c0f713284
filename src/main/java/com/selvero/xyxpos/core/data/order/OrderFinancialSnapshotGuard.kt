/*
 * Checks that an incoming order snapshot never moves an order's financial state backwards compared
 * with the local copy. requireNoRegression runs three checks in a fixed order: the lifecycle
 * transition table, then payments, then payment transactions. Each check uses require, so the
 * first violation throws IllegalArgumentException and the later checks are skipped. Payments and
 * transactions are matched by id. A local row in a terminal state must reappear with the same
 * binding, and its status rank may not drop. The object holds no mutable state.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.PaymentTransactionState

object OrderFinancialSnapshotGuard {
    /**
     * A local payment in one of these statuses may not lack an id or be missing from the snapshot.
     */
    private val TERMINAL_PAY_STATUSES = setOf(
        PayStatus.PAID,
        PayStatus.REFUND,
        PayStatus.CANCEL
    )

    /**
     * WAIT and EXPIRED are left out, so local transactions in those states may vanish from the
     * snapshot.
     */
    private val TERMINAL_TRANSACTION_STATES = setOf(
        PaymentTransactionState.PAY,
        PaymentTransactionState.REFUND
    )

    fun requireNoRegression(
        localLifecycle: OrderLifecycleStatus,
        incomingLifecycle: OrderLifecycleStatus,
        localPayments: Collection<OrderPaymentSyncFact>,
        incomingPayments: Collection<OrderPaymentSyncFact>,
        localTransactions: Collection<OrderPaymentTransactionSyncFact>,
        incomingTransactions: Collection<OrderPaymentTransactionSyncFact>
    ) {
        requireLifecycleDoesNotRegress(
            local = localLifecycle,
            incoming = incomingLifecycle,
            localPayments = localPayments,
            incomingPayments = incomingPayments
        )
        requirePaymentIdentityIsStable(localPayments, incomingPayments)
        requireTransactionIdentityIsStable(localTransactions, incomingTransactions)
    }

    private fun requireLifecycleDoesNotRegress(
        local: OrderLifecycleStatus,
        incoming: OrderLifecycleStatus,
        localPayments: Collection<OrderPaymentSyncFact>,
        incomingPayments: Collection<OrderPaymentSyncFact>
    ) {
        // Each local status maps to the set of incoming statuses it accepts. Keeping the same
        // status is always allowed, and VOID is reachable from every status. For example, local
        // SETTLE with incoming PAY is not in the set, so it throws.
        val allowed = when (local) {
            OrderLifecycleStatus.INIT -> setOf(
                OrderLifecycleStatus.INIT,
                OrderLifecycleStatus.PAY,
                OrderLifecycleStatus.SETTLE,
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID
            )
            // PAY is the only status that may fall back to INIT, and only when canReturnToInit
            // agrees.
            OrderLifecycleStatus.PAY -> setOf(
                OrderLifecycleStatus.PAY,
                OrderLifecycleStatus.SETTLE,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.VOID
            ) + if (canReturnToInit(localPayments, incomingPayments)) {
                setOf(OrderLifecycleStatus.INIT)
            } else {
                emptySet()
            }
            OrderLifecycleStatus.SETTLE -> setOf(
                OrderLifecycleStatus.SETTLE,
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID
            )
            OrderLifecycleStatus.REFUSE -> setOf(
                OrderLifecycleStatus.REFUSE,
                OrderLifecycleStatus.VOID
            )
            OrderLifecycleStatus.CANCEL -> setOf(
                OrderLifecycleStatus.CANCEL,
                OrderLifecycleStatus.VOID
            )
            OrderLifecycleStatus.RETURN -> setOf(
                OrderLifecycleStatus.RETURN,
                OrderLifecycleStatus.VOID
            )
            OrderLifecycleStatus.VOID -> setOf(OrderLifecycleStatus.VOID)
        }
        require(incoming in allowed) {
            "订单快照不能回退账务生命周期 local=${local.storageValue}, incoming=${incoming.storageValue}"
        }
    }

    // A paid order may only fall back to INIT while none of its payments is PAID.
    private fun canReturnToInit(
        localPayments: Collection<OrderPaymentSyncFact>,
        incomingPayments: Collection<OrderPaymentSyncFact>
    ): Boolean {
        // associateBy keeps the last entry per key, so incoming wins over local for the same id.
        // All null-id payments collapse into one null-keyed entry. Empty inputs make all() return
        // true, so INIT is allowed.
        val payments = (localPayments + incomingPayments)
            .associateBy(OrderPaymentSyncFact::id)
            .values
        // A status fromValue cannot map (null) counts as not PAID. Example: local id 5 PAID and
        // incoming id 5 UNPAID passes here, but the payment rank check rejects it.
        return payments.all { payment ->
            PayStatus.fromValue(payment.status) != PayStatus.PAID
        }
    }

    private fun requirePaymentIdentityIsStable(
        localPayments: Collection<OrderPaymentSyncFact>,
        incomingPayments: Collection<OrderPaymentSyncFact>
    ) {
        // Duplicates are rejected before toMap, which would otherwise silently keep only the last
        // row. Null ids are excluded from this check.
        requireUniqueIds(incomingPayments.mapNotNull(OrderPaymentSyncFact::id), "paymentId")
        val incomingById = incomingPayments.mapNotNull { payment ->
            payment.id?.let { id -> id to payment }
        }.toMap()
        // Incoming payments with no local counterpart are not checked.
        localPayments.forEach { local ->
            val paymentId = local.id
            val localStatus = PayStatus.fromValue(local.status)
            if (paymentId == null) {
                require(localStatus !in TERMINAL_PAY_STATUSES) {
                    "本机终态支付缺少稳定 paymentId，拒绝快照覆盖"
                }
                return@forEach
            }
            val incoming = incomingById[paymentId]
            if (incoming == null) {
                require(localStatus !in TERMINAL_PAY_STATUSES) {
                    "订单快照缺少本机终态支付 paymentId=$paymentId"
                }
                return@forEach
            }
            // The same paymentId must stay bound to the same order and shop.
            require(local.orderId == incoming.orderId && local.shopId == incoming.shopId) {
                "支付身份绑定冲突 paymentId=$paymentId"
            }
            val incomingStatus = PayStatus.fromValue(incoming.status)
            // Example: PAID (1) to UNPAID (0) throws, while PAID to REFUND (2) passes. REFUND to
            // CANCEL has an equal rank and also passes.
            require(payStatusRank(incomingStatus) >= payStatusRank(localStatus)) {
                "订单快照不能回退支付状态 paymentId=$paymentId, " +
                    "local=${local.status}, incoming=${incoming.status}"
            }
        }
    }

    private fun requireTransactionIdentityIsStable(
        localTransactions: Collection<OrderPaymentTransactionSyncFact>,
        incomingTransactions: Collection<OrderPaymentTransactionSyncFact>
    ) {
        // Null ids are skipped, and duplicate non-null ids throw before toMap.
        requireUniqueIds(incomingTransactions.mapNotNull(OrderPaymentTransactionSyncFact::id), "transactionRowId")
        val incomingById = incomingTransactions.mapNotNull { transaction ->
            transaction.id?.let { id -> id to transaction }
        }.toMap()
        // Incoming transactions with no local counterpart are not checked.
        localTransactions.forEach { local ->
            val transactionRowId = local.id
            val localState = PaymentTransactionState.fromValue(local.status)
            if (transactionRowId == null) {
                require(localState !in TERMINAL_TRANSACTION_STATES) {
                    "本机终态支付流水缺少稳定 transaction row id，拒绝快照覆盖"
                }
                return@forEach
            }
            val incoming = incomingById[transactionRowId]
            if (incoming == null) {
                require(localState !in TERMINAL_TRANSACTION_STATES) {
                    "订单快照缺少本机终态支付流水 transactionRowId=$transactionRowId"
                }
                return@forEach
            }
            // A transaction row must stay bound to the same payment and shop.
            require(local.paymentId == incoming.paymentId && local.shopId == incoming.shopId) {
                "支付流水身份绑定冲突 transactionRowId=$transactionRowId"
            }
            val incomingState = PaymentTransactionState.fromValue(incoming.status)
            // Example: EXPIRED (1) to PAY (2) passes, but PAY to EXPIRED throws.
            require(transactionStateRank(incomingState) >= transactionStateRank(localState)) {
                "订单快照不能回退支付流水状态 transactionRowId=$transactionRowId, " +
                    "local=${local.status}, incoming=${incoming.status}"
            }
            // The transaction's own payStatus field must also not regress, checked separately from
            // its state.
            val localPayStatus = PayStatus.fromValue(local.payStatus)
            val incomingPayStatus = PayStatus.fromValue(incoming.payStatus)
            require(payStatusRank(incomingPayStatus) >= payStatusRank(localPayStatus)) {
                "订单快照不能回退流水支付状态 transactionRowId=$transactionRowId, " +
                    "local=${local.payStatus}, incoming=${incoming.payStatus}"
            }
        }
    }

    // Higher rank means further along; unknown statuses rank lowest.
    private fun payStatusRank(status: PayStatus?): Int = when (status) {
        PayStatus.UNPAID -> 0
        PayStatus.PAID -> 1
        // REFUND and CANCEL share a rank, so switching between them passes.
        PayStatus.REFUND, PayStatus.CANCEL -> 2
        // Null ranks below UNPAID. Any mapped incoming status therefore passes against an unmapped
        // local one, and an unmapped incoming status fails against any mapped local one.
        null -> -1
    }

    /**
     * EXPIRED ranks above WAIT, so WAIT to EXPIRED is allowed but EXPIRED to WAIT is not.
     */
    private fun transactionStateRank(state: PaymentTransactionState?): Int = when (state) {
        PaymentTransactionState.WAIT -> 0
        PaymentTransactionState.EXPIRED -> 1
        PaymentTransactionState.PAY -> 2
        PaymentTransactionState.REFUND -> 3
        null -> -1
    }

    /**
     * Example: [3, 3, 7] has size 3 but only 2 distinct values, so it throws. An empty list
     * passes.
     */
    private fun requireUniqueIds(ids: List<Long>, fieldName: String) {
        require(ids.size == ids.distinct().size) {
            "订单快照包含重复金融身份 field=$fieldName"
        }
    }
}
