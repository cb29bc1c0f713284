/*
 * Keeps one whole-order refund audit snapshot per shop and order in the core key-value table.
 * prepare reads the order and its payments inside a transaction. It asks OrderRefundAuditPolicy
 * for a snapshot and stores it only when it differs from the one already held. Later,
 * requireCompletedPayments and prepareCompletion check that stored snapshot against the current
 * payments and build the old and new rows that mark it used by a process id. loadCompletedForPrint
 * returns only snapshots that carry such an id.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.UUID

internal object OrderRefundAuditStore {
    private val database get() = CoreDatabaseManager.database

    internal fun prepare(
        orderId: Long,
        token: ShopDataScopeToken
    ): OrderRefundAuditSnapshot? = ShopDataScope.withUnchanged(token) {
        database.runInTransaction<OrderRefundAuditSnapshot?> {
            val order = requireNotNull(database.orderInfoDao().getByIdForShop(orderId, token.shopId))
            val existing = load(token.shopId, orderId)
            // An order already in RETURN gets its stored snapshot back as is, which may be null,
            // without reading payments or writing anything.
            if (OrderLifecycleStatus.fromStorageValue(order.orderStatus) == OrderLifecycleStatus.RETURN) {
                return@runInTransaction existing
            }
            val payments = database.orderPaymentDao().getByOrderId(orderId, token.shopId)
            requirePaymentScope(payments, orderId, token.shopId)
            // Every payment recorded in a previous snapshot must still exist, be terminal, and
            // keep its amount and cash flag. Otherwise IllegalStateException is thrown.
            existing?.let { requireOriginalPaymentsPresent(it, payments) }
            OrderRefundAuditPolicy.prepare(
                previous = existing,
                shopId = token.shopId,
                orderId = orderId,
                activePayments = activePayments(payments),
                recordedChangeAmount = OrderPaymentAmountFacts.confirmedChange(payments),
                attemptId = UUID.randomUUID().toString(),
                now = System.currentTimeMillis(),
                observedPaymentIds = payments.mapNotNull { it.id }
            ).also { if (it != existing) write(it) }
        }
    }

    internal fun requireCompletedPayments(snapshot: OrderRefundAuditSnapshot, payments: List<OrderPaymentEntity>) {
        ShopDataScope.requireUnchanged(snapshot.shopId)
        val current = load(snapshot.shopId, snapshot.orderId)
        // The caller's snapshot must match the stored one exactly and must not be completed yet,
        // so each snapshot can be used at most once.
        check(current == snapshot && snapshot.completedProcessId == null) { "整单退款凭据已消费或发生变化" }
        requirePaymentScope(payments, snapshot.orderId, snapshot.shopId)
        requireOriginalPaymentsPresent(snapshot, payments)
        // All PAID payments must have been withdrawn. Every current payment id must also be among
        // those seen when the snapshot was taken.
        check(activePayments(payments).isEmpty()) { "整单退款仍有未撤回支付，不能消费原金额凭据" }
        payments.forEach { payment ->
            check(payment.id in snapshot.observedPaymentIds) { "整单退款期间产生新支付，原金额凭据无法覆盖本次操作" }
        }
    }

    internal fun prepareCompletion(
        snapshot: OrderRefundAuditSnapshot,
        payments: List<OrderPaymentEntity>,
        processId: Long
    ): Pair<CoreKeyValueEntity, CoreKeyValueEntity> {
        require(processId > 0L)
        requireCompletedPayments(snapshot, payments)
        val key = activeKey(snapshot.shopId, snapshot.orderId)
        // The raw row is read again so that the returned pair is (stored row, copy with
        // completedProcessId set). Nothing is written here.
        val expected = requireNotNull(database.coreKeyValueDao().getByKey(key))
        check(decodeSnapshot(expected.value) == snapshot) { "整单退款凭据在准备期间发生变化" }
        return expected to CoreKeyValueEntity(key, encodeSnapshot(snapshot.copy(completedProcessId = processId)))
    }

    fun decodeSnapshot(value: String): OrderRefundAuditSnapshot? = OrderRefundAuditPolicy.decode(value)

    fun encodeSnapshot(snapshot: OrderRefundAuditSnapshot): String = OrderRefundAuditPolicy.encode(snapshot)

    internal fun loadCompletedForPrint(shopId: Long, orderId: Long): OrderRefundAuditSnapshot? {
        ShopDataScope.requireUnchanged(shopId)
        return load(shopId, orderId)?.takeIf { it.completedProcessId != null }
    }

    private fun load(shopId: Long, orderId: Long): OrderRefundAuditSnapshot? {
        // A missing row gives null, and so does a value the policy cannot decode.
        val value = database.coreKeyValueDao().getByKey(activeKey(shopId, orderId))?.value ?: return null
        return OrderRefundAuditPolicy.decode(value)?.also {
            // A decoded snapshot naming a different shop or order than its key throws
            // IllegalArgumentException.
            require(it.shopId == shopId && it.orderId == orderId)
        }
    }

    // Stores the active snapshot together with a copy keyed by its attempt id.
    private fun write(snapshot: OrderRefundAuditSnapshot) {
        val encoded = OrderRefundAuditPolicy.encode(snapshot)
        val key = activeKey(snapshot.shopId, snapshot.orderId)
        // Both rows go in one call. The attempt-suffixed row keeps each attempt's snapshot after
        // the active row is replaced.
        database.coreKeyValueDao().insertOrReplaceAll(
            listOf(
                CoreKeyValueEntity(key, encoded),
                CoreKeyValueEntity("$key:${snapshot.attemptId}", encoded)
            )
        )
    }

    /**
     * For example, shop 3 and order 42 give "order.refund.audit.v1:3:42".
     */
    private fun activeKey(shopId: Long, orderId: Long) = "order.refund.audit.v1:$shopId:$orderId"

    private fun requirePaymentScope(payments: List<OrderPaymentEntity>, orderId: Long, shopId: Long) {
        payments.forEach { payment ->
            require(payment.orderId == orderId && payment.deptId == shopId) { "整单退款支付不属于当前订单店铺" }
        }
    }

    private fun requireOriginalPaymentsPresent(
        snapshot: OrderRefundAuditSnapshot,
        payments: List<OrderPaymentEntity>
    ) {
        val current = payments.associateBy { it.id }
        snapshot.payments.forEach { original ->
            val record = current[original.paymentId]
            // A null totalAmount fails the check. The CASH comparison ignores case, as it does in
            // activePayments.
            check(
                record != null &&
                    PayStatus.fromValue(record.payStatus)?.isTerminal == true &&
                    record.totalAmount?.compareTo(original.paidAmount) == 0 &&
                    record.payType.equals("CASH", true) == original.isCash
            ) { "整单退款原始支付事实缺失或被改变" }
        }
    }

    /**
     * Only PAID records count as active. A PAID record with a null id or amount throws
     * IllegalArgumentException.
     */
    private fun activePayments(payments: List<OrderPaymentEntity>) = payments.filter { it.isPaidRecord() }.map { payment ->
        PaymentRefundAmountPolicy.PaymentSnapshot(
            id = requireNotNull(payment.id),
            amount = requireNotNull(payment.totalAmount),
            isCash = payment.payType.equals("CASH", true)
        )
    }

    private fun OrderPaymentEntity.isPaidRecord() = PayStatus.fromValue(payStatus) == PayStatus.PAID
}
