/*
 * Keeps one payment mutation barrier per shop and order as a JSON record in the Core Room
 * key-value table, and checks order changes and payment commits against it. Callers supply the
 * Room transaction: persisting, the mutability check and commit authorization refuse to run
 * outside one, while captureOrderSnapshot opens its own. An active barrier carries a frozen order
 * snapshot (revision plus canonical remaining amount), and persisting it recomputes that snapshot
 * from the live order and payment rows, rejecting the write on mismatch. Stored records are
 * ordered by stateVersion, and each entry point validates the shop scope before touching the
 * database.
 */
package com.selvero.xyxpos.core.data.payment

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMoneyCalculationContext
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.CoreMoneyFormatter

import java.math.BigDecimal

/**
 * Holds no state of its own; every barrier lives in the key-value table under a key built from
 * shop and order id.
 */
internal object OrderPaymentMutationBarrierStore {
    /**
     * The scope check runs again after the transaction returns, so the snapshot is handed back
     * only once the binding has been re-checked.
     */
    fun captureOrderSnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long
    ): OrderPaymentMutationSnapshot {
        requireScope(token, orderId)
        return database.runInTransaction<OrderPaymentMutationSnapshot> {
            captureOrderSnapshotInCurrentTransaction(database, token, orderId)
        }.also { requireScope(token, orderId) }
    }

    /**
     * Reads inside the caller's transaction. Passing scale and calculation pins the currency rule
     * a barrier froze; when they are null, the order's own money context supplies them.
     */
    internal fun captureOrderSnapshotInCurrentTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        currencyScale: Int? = null,
        currencyCalculation: ShopCurrencyCalculation? = null
    ): OrderPaymentMutationSnapshot {
        requireScope(token, orderId)
        val shopId = token.shopId
        check(database.inTransaction()) {
            "支付屏障订单快照必须在原 Core Room 事务内读取"
        }
        val order = database.orderInfoDao().getByIdForShop(orderId, shopId)
            ?: error("支付屏障订单不存在 orderId=$orderId")
        val moneyContext = OrderMoneyCalculationContext.fromOrder(order)
        val scale = currencyScale ?: moneyContext.decimalPlaces
        val calculation = currencyCalculation ?: moneyContext.calculation
        // Payable amount falls back from payAmount to settleAmount to discountAmount minus
        // discountDiffAmount, floored at zero. Example: both first fields null, discount 100, diff
        // 120 gives -20, which becomes 0.
        val payAmount = order.payAmount
            ?: order.settleAmount
            ?: ((order.discountAmount ?: BigDecimal.ZERO) -
                (order.discountDiffAmount ?: BigDecimal.ZERO))
                .coerceAtLeast(BigDecimal.ZERO)
        // Only payments whose status maps to PAID count toward the amount already paid.
        val paid = sumPaidAfterRefunds(database.orderPaymentDao().getByOrderId(orderId, shopId))
        requireScope(token, orderId)
        // Floored so overpayment cannot go negative: payable 50 and paid 60 give a remaining
        // amount of 0.
        val remaining = (payAmount - paid).coerceAtLeast(BigDecimal.ZERO)
        // Round-tripping through minor units with the chosen scale and rounding rule gives one
        // canonical string, so snapshots taken with the same rule compare as plain strings.
        val remainingMinorUnit = CoreMoneyFormatter.toMinorUnit(remaining, scale, calculation)
        return OrderPaymentMutationSnapshot(
            orderRevision = (order.revision ?: 0).coerceAtLeast(0),
            canonicalRemainingAmount = canonicalAmountFromMinorUnit(remainingMinorUnit, scale)
        )
    }

    /**
     * Returns false when the projection is rejected and true when it is written or already stored
     * identically. Scope, shop mismatch or a missing transaction throw instead of returning false.
     */
    fun persistInCurrentTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        projection: OrderPaymentMutationBarrierProjection,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        requireScope(token, projection.orderId)
        require(projection.shopId == token.shopId) {
            "支付屏障投影不属于原店铺"
        }
        check(database.inTransaction()) {
            "支付屏障必须与租约状态在同一 Room 事务持久化"
        }

        val dao = database.coreKeyValueDao()
        val storageKey = key(projection.shopId, projection.orderId)
        // load throws on a corrupt or mismatched stored record, so a persist over such a record
        // fails instead of overwriting it.
        val current = load(database, token, projection.orderId)
        // Only a projection that blocks at nowMillis is checked against the live order; a
        // non-blocking one goes straight to the version rules.
        if (projection.blocksMutationAt(nowMillis)) {
            // An active risk hold on the same remote payment keeps its frozen request without re-checking the order.
            val riskHoldContinuation = current != null &&
                current.blocksMutationAt(nowMillis) &&
                current.riskHoldActive &&
                current.riskRemotePaymentId != null &&
                projection.riskHoldActive &&
                projection.riskRemotePaymentId == current.riskRemotePaymentId &&
                current.riskClientRequestId == projection.riskClientRequestId &&
                current.riskRequestFingerprint == projection.riskRequestFingerprint &&
                current.sameFrozenPaymentRequest(projection)
            // A missing order rejects the barrier rather than throwing.
            val order = database.orderInfoDao()
                .getByIdForShop(projection.orderId, token.shopId) ?: return false
            val moneyContext = OrderMoneyCalculationContext.fromOrder(order)
            // When the projection pins a currency scale, both scale and calculation must still
            // match the order's current money context.
            if (!riskHoldContinuation && projection.currencyScale != null) {
                if (projection.currencyScale != moneyContext.decimalPlaces ||
                    projection.currencyCalculation != moneyContext.calculation
                ) {
                    return false
                }
            }
            if (!riskHoldContinuation) {
                // An active barrier without a frozen snapshot is a broken projection and throws
                // rather than returning false.
                val frozenOrder = requireNotNull(projection.frozenOrder) {
                    "有效支付屏障缺少订单快照"
                }
                // Recomputes with the projection's own currency rule when both parts are set. Any
                // exception here, such as an invalid scale or a missing order, turns into a false
                // result.
                val expectedSnapshot = runCatching {
                    val scale = projection.currencyScale
                    val calculation = projection.currencyCalculation
                    if (scale != null && calculation != null) {
                        captureOrderSnapshotInCurrentTransaction(
                            database = database,
                            token = token,
                            orderId = projection.orderId,
                            currencyScale = scale,
                            currencyCalculation = calculation
                        )
                    } else {
                        captureOrderSnapshotInCurrentTransaction(
                            database = database,
                            token = token,
                            orderId = projection.orderId
                        )
                    }
                }.getOrNull() ?: return false
                // Same request means the stored barrier is still blocking and every frozen request
                // field matches; lease expiry, version and risk fields may differ.
                val sameInFlightRequest = current != null &&
                    current.blocksMutationAt(nowMillis) &&
                    current.sameFrozenPaymentRequest(projection)
                // Lets a live request survive unrelated order edits: frozen revision 3 with
                // remaining 10, current revision 5 with remaining 10.0 passes because compareTo
                // ignores scale, while remaining 8 fails.
                val highWatermarkAdvance = sameInFlightRequest &&
                    expectedSnapshot.orderRevision >= frozenOrder.orderRevision &&
                    BigDecimal(expectedSnapshot.canonicalRemainingAmount).compareTo(
                        BigDecimal(frozenOrder.canonicalRemainingAmount)
                    ) == 0
                // Either an exact snapshot match or an accepted revision advance is required to
                // continue.
                if (expectedSnapshot != frozenOrder && !highWatermarkAdvance) {
                    return false
                }
            }
        }
        // Rejects stale writes. With stored version 4, version 3 returns false, version 4 succeeds
        // only when identical and writes nothing, and version 5 is written.
        if (current != null && projection.stateVersion < current.stateVersion) {
            return false
        }
        if (current != null && projection.stateVersion == current.stateVersion) {
            return projection == current
        }
        // Replaces the single row for this shop and order.
        dao.insertOrReplace(
            CoreKeyValueEntity(
                key = storageKey,
                value = encode(projection)
            )
        )
        // A scope failure here throws after the write, so the caller's transaction must not commit
        // it.
        requireScope(token, projection.orderId)
        return true
    }

    /**
     * Throws OrderPaymentMutationBlockedException only while a stored barrier blocks at nowMillis.
     * A missing or expired barrier lets the mutation proceed.
     */
    fun requireMutableInCurrentTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        requireScope(token, orderId)
        check(database.inTransaction()) {
            "订单支付屏障必须在原订单 Room 事务内校验"
        }
        load(database, token, orderId)?.let { barrier ->
            if (barrier.blocksMutationAt(nowMillis)) {
                throw OrderPaymentMutationBlockedException(orderId)
            }
        }
    }

    /**
     * Authorizes only when a barrier exists, the binding policy matches the source device and
     * input, the current minor-unit rule allows the request for the order's money context, and a
     * fresh snapshot satisfies the snapshot policy. A missing barrier, a missing order or a failed
     * snapshot returns false, while a blank sourceSn throws.
     */
    fun isPaymentCommitAuthorizedInCurrentTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sourceSn: String,
        input: OrderPaymentCommitInput,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        requireScope(token, input.payment.orderId)
        require(sourceSn.isNotBlank()) {
            "支付提交缺少来源设备"
        }
        check(database.inTransaction()) {
            "支付提交授权必须在正式支付 Room 事务内校验"
        }
        val barrier = load(database, token, input.payment.orderId) ?: return false
        val paymentRequest = input.paymentRequest
        if (!OrderPaymentCommitBindingPolicy.matches(
                projection = barrier,
                sourceSn = sourceSn,
                input = input,
                nowMillis = nowMillis
            )
        ) {
            return false
        }
        // The order is read again here, so a deleted order returns false before any snapshot is
        // taken.
        if (!OrderPaymentMinorUnitPolicy.currentRuleAllowsCommit(
                request = paymentRequest,
                factOrigin = input.factOrigin,
                money = database.orderInfoDao()
                    .getByIdForShop(input.payment.orderId, token.shopId)
                    ?.let(OrderMoneyCalculationContext::fromOrder)
                    ?: return false
            )
        ) {
            return false
        }
        // Uses the request's frozen currency rule, so the fresh snapshot is comparable to
        // paymentRequest.frozenOrder.
        val current = runCatching {
            captureOrderSnapshotInCurrentTransaction(
                database = database,
                token = token,
                orderId = input.payment.orderId,
                currencyScale = paymentRequest.currencyScale,
                currencyCalculation = paymentRequest.currencyCalculation
            )
        }.getOrNull() ?: return false
        return OrderPaymentMinorUnitPolicy.orderSnapshotAllowsCommit(
            factOrigin = input.factOrigin,
            frozen = paymentRequest.frozenOrder,
            current = current
        )
    }

    /**
     * Returns null when no row exists. It throws when the stored text cannot be decoded or names
     * another shop or order.
     */
    fun load(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        orderId: Long
    ): OrderPaymentMutationBarrierProjection? {
        requireScope(token, orderId)
        return database.coreKeyValueDao().getByKey(key(token.shopId, orderId))?.value
            ?.let { raw ->
                decode(raw) ?: error("支付屏障持久记录损坏")
            }?.also { projection ->
                require(projection.shopId == token.shopId && projection.orderId == orderId) {
                    "支付屏障持久记录归属与原请求不匹配"
                }
            }.also { requireScope(token, orderId) }
    }

    /**
     * An empty list gives zero, and a null totalAmount counts as zero.
     */
    private fun sumPaidAfterRefunds(payments: List<OrderPaymentEntity>): BigDecimal {
        return payments
            .filter { PayStatus.fromValue(it.payStatus) == PayStatus.PAID }
            .fold(BigDecimal.ZERO) { total, payment ->
                total + (payment.totalAmount ?: BigDecimal.ZERO)
            }
    }

    /**
     * Example: 1050 minor units at scale 2 becomes 10.50 and then "10.5"; 1000 at scale 2 becomes
     * "10". Scale must lie in 0..3.
     */
    private fun canonicalAmountFromMinorUnit(
        amountMinorUnit: Long,
        currencyScale: Int
    ): String {
        require(amountMinorUnit >= 0 && currencyScale in 0..3) {
            "订单应付最小货币单位无效"
        }
        return BigDecimal.valueOf(amountMinorUnit, currencyScale)
            .stripTrailingZeros()
            .toPlainString()
    }

    /**
     * Compares the frozen request fields and leaves out stateVersion, lease expiry and the risk
     * fields.
     */
    private fun OrderPaymentMutationBarrierProjection.sameFrozenPaymentRequest(
        other: OrderPaymentMutationBarrierProjection
    ): Boolean {
        return shopId == other.shopId &&
            orderId == other.orderId &&
            holderSn == other.holderSn &&
            sessionId == other.sessionId &&
            frozenOrder == other.frozenOrder &&
            requestedAmount == other.requestedAmount &&
            amountMode == other.amountMode &&
            currencyScale == other.currencyScale &&
            currencyCalculation == other.currencyCalculation &&
            requestedMinorUnit == other.requestedMinorUnit &&
            remainingMinorUnit == other.remainingMinorUnit
    }

    private fun encode(value: OrderPaymentMutationBarrierProjection): String {
        // The ordered JSONObject keeps keys in insertion order. fastjson's default serialization
        // drops null values, and decode reads absent keys back as null.
        return JSONObject(true)
            .fluentPut(KEY_SHOP_ID, value.shopId)
            .fluentPut(KEY_ORDER_ID, value.orderId)
            .fluentPut(KEY_STATE_VERSION, value.stateVersion)
            .fluentPut(KEY_HOLDER_SN, value.holderSn)
            .fluentPut(KEY_SESSION_ID, value.sessionId)
            .fluentPut(KEY_LEASE_EXPIRES_AT, value.leaseExpiresAtMillis)
            .fluentPut(KEY_ORDER_REVISION, value.frozenOrder?.orderRevision)
            .fluentPut(
                KEY_CANONICAL_REMAINING_AMOUNT,
                value.frozenOrder?.canonicalRemainingAmount
            )
            .fluentPut(KEY_RISK_HOLD_ACTIVE, value.riskHoldActive)
            .fluentPut(KEY_RISK_FINGERPRINT, value.riskRequestFingerprint)
            .fluentPut(KEY_RISK_CLIENT_REQUEST_ID, value.riskClientRequestId)
            .fluentPut(KEY_REQUESTED_AMOUNT, value.requestedAmount)
            .fluentPut(KEY_AMOUNT_MODE, value.amountMode?.name)
            .fluentPut(KEY_CURRENCY_SCALE, value.currencyScale)
            .fluentPut(KEY_CURRENCY_CALCULATION, value.currencyCalculation?.name)
            .fluentPut(KEY_REQUESTED_MINOR_UNIT, value.requestedMinorUnit)
            .fluentPut(KEY_REMAINING_MINOR_UNIT, value.remainingMinorUnit)
            .fluentPut(KEY_RISK_REMOTE_PAYMENT_ID, value.riskRemotePaymentId)
            .toJSONString()
    }

    /**
     * Returns null on any failure, including unparsable text, a missing risk-hold flag, a
     * half-present snapshot or an unknown enum name. load turns that null into an error.
     */
    private fun decode(raw: String): OrderPaymentMutationBarrierProjection? {
        return runCatching {
            val value = JSON.parseObject(raw)
            // riskHoldActive is always written by encode, so its absence marks a record this code
            // did not produce.
            require(value.containsKey(KEY_RISK_HOLD_ACTIVE)) {
                "支付屏障缺少风险锁状态"
            }
            val revision = value.getInteger(KEY_ORDER_REVISION)
            val remaining = value.getString(KEY_CANONICAL_REMAINING_AMOUNT)
            // Revision and remaining amount must be both present or both absent, so frozenOrder is
            // either whole or null.
            require((revision == null) == (remaining == null)) {
                "支付屏障订单快照不完整"
            }
            OrderPaymentMutationBarrierProjection(
                shopId = value.getLongValue(KEY_SHOP_ID),
                orderId = value.getLongValue(KEY_ORDER_ID),
                stateVersion = value.getLongValue(KEY_STATE_VERSION),
                holderSn = value.getString(KEY_HOLDER_SN),
                sessionId = value.getString(KEY_SESSION_ID),
                leaseExpiresAtMillis = value.getLong(KEY_LEASE_EXPIRES_AT),
                frozenOrder = revision?.let {
                    OrderPaymentMutationSnapshot(
                        orderRevision = it,
                        canonicalRemainingAmount = requireNotNull(remaining)
                    )
                },
                riskHoldActive = value.getBooleanValue(KEY_RISK_HOLD_ACTIVE),
                riskRequestFingerprint = value.getString(KEY_RISK_FINGERPRINT),
                riskClientRequestId = value.getString(KEY_RISK_CLIENT_REQUEST_ID),
                requestedAmount = value.getString(KEY_REQUESTED_AMOUNT),
                amountMode = value.getString(KEY_AMOUNT_MODE)?.let(
                    OrderPaymentRequestAmountMode::valueOf
                ),
                currencyScale = value.getInteger(KEY_CURRENCY_SCALE),
                currencyCalculation = value.getString(KEY_CURRENCY_CALCULATION)?.let(
                    ShopCurrencyCalculation::valueOf
                ),
                requestedMinorUnit = value.getLong(KEY_REQUESTED_MINOR_UNIT),
                remainingMinorUnit = value.getLong(KEY_REMAINING_MINOR_UNIT),
                riskRemotePaymentId = value.getLong(KEY_RISK_REMOTE_PAYMENT_ID)
            )
        }.getOrNull()
    }

    /**
     * Rejects non-positive shop and order ids before checking the published scope binding.
     */
    private fun requireScope(token: ShopDataScopeToken, orderId: Long) {
        require(token.shopId > 0) { "支付屏障缺少有效店铺" }
        require(orderId > 0) { "支付屏障缺少有效订单" }
        ShopDataScope.requirePublishedBinding(token)
    }

    /**
     * Example: shop 7 and order 42 produce the prefix followed by "7.42".
     */
    private fun key(shopId: Long, orderId: Long): String {
        return "$KEY_PREFIX${shopId}.$orderId"
    }

    /**
     * The prefix namespaces barrier rows within the shared key-value table.
     */
    private const val KEY_PREFIX = "order.payment.mutation.barrier.v1."
    private const val KEY_SHOP_ID = "shopId"
    private const val KEY_ORDER_ID = "orderId"
    private const val KEY_STATE_VERSION = "stateVersion"
    private const val KEY_HOLDER_SN = "holderSn"
    private const val KEY_SESSION_ID = "sessionId"
    private const val KEY_LEASE_EXPIRES_AT = "leaseExpiresAtMillis"
    private const val KEY_ORDER_REVISION = "orderRevision"
    private const val KEY_CANONICAL_REMAINING_AMOUNT = "canonicalRemainingAmount"
    private const val KEY_RISK_HOLD_ACTIVE = "riskHoldActive"
    private const val KEY_RISK_FINGERPRINT = "riskRequestFingerprint"
    private const val KEY_RISK_CLIENT_REQUEST_ID = "riskClientRequestId"
    private const val KEY_REQUESTED_AMOUNT = "requestedAmount"
    private const val KEY_AMOUNT_MODE = "amountMode"
    private const val KEY_CURRENCY_SCALE = "currencyScale"
    private const val KEY_CURRENCY_CALCULATION = "currencyCalculation"
    private const val KEY_REQUESTED_MINOR_UNIT = "requestedMinorUnit"
    private const val KEY_REMAINING_MINOR_UNIT = "remainingMinorUnit"
    private const val KEY_RISK_REMOTE_PAYMENT_ID = "riskRemotePaymentId"
}
