/*
 * Stores one payment session lease per shop and order as an encoded string in the core key-value
 * table. Both load and persistIfNewer first check the ids against the scope token. Writes run in a
 * shop-scoped transaction that checks local order authority and the captured inventory write
 * authority before and after the work. A write succeeds only if its version is not older than the
 * stored one and the mutation barrier accepts its projection.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal object RoomOrderPaymentSessionLeasePersistence : OrderPaymentSessionLeasePersistence {
    /**
     * A key is this prefix, then shopId, a dot and orderId, so shop 7 and order 42 give
     * "order.payment.session.lease.v1.7.42".
     */
    private const val KEY_PREFIX = "order.payment.session.lease.v1."

    override fun load(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long
    ): OrderPaymentSessionLeaseState? {
        requireScope(token, shopId, orderId)
        // A missing key yields null, and a stored record is decoded and must match the requested
        // shop and order. The scope is checked again after the read, so a scope change during the
        // lookup throws instead of returning the lease.
        return database.coreKeyValueDao()
            .getByKey(key(shopId, orderId))
            ?.value
            ?.let { decode(it, shopId, orderId) }
            .also { ShopDataScope.requireUnchanged(token) }
    }

    override fun persistIfNewer(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        state: OrderPaymentSessionLeaseState
    ): Boolean {
        requireScope(token, state.shopId, state.orderId)
        // The authority is captured before the transaction so that requireMaster throws if it
        // changes at any point up to the last check.
        val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(state.shopId)
        return ShopScopedDatabaseTransaction.run(
            database,
            token,
            {
                requireMaster(token, state, authority)
            }
        ) {
            requireMaster(token, state, authority)
            val dao = database.coreKeyValueDao()
            val storageKey = key(state.shopId, state.orderId)
            val current = dao.getByKey(storageKey)
                ?.value
                ?.let { decode(it, state.shopId, state.orderId) }
            // If version 5 is stored, then 4 is rejected, 5 with different content is rejected, an
            // identical 5 only persists the barrier again, and 6 replaces the record.
            if (current != null && state.version < current.version) {
                return@run false
            }
            if (current != null && state.version == current.version && state != current) {
                return@run false
            }
            // If the barrier refuses, the method returns false before the lease key is written.
            if (!OrderPaymentMutationBarrierStore.persistInCurrentTransaction(
                    database,
                    token,
                    state.toMutationBarrierProjection()
                )
            ) {
                return@run false
            }
            if (current == null || state.version > current.version) {
                dao.insertOrReplace(CoreKeyValueEntity(storageKey, encode(state)))
            }
            // The final check makes a change in authority during the transaction throw instead of
            // returning true.
            requireMaster(token, state, authority)
            true
        }
    }

    /**
     * Throws if the token's scope changed, if local order authority is lost, or if the shop's
     * inventory write authority differs from the captured one.
     */
    private fun requireMaster(
        token: ShopDataScopeToken,
        state: OrderPaymentSessionLeaseState,
        authority: GoodsInventoryWriteAuthority
    ) {
        ShopDataScope.requireUnchanged(token)
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) {
            error("PAYMENT_MASTER_CHANGED")
        }
        if (GoodsInventoryWriteAuthorityRegistry.currentAuthority(state.shopId) != authority) {
            error("PAYMENT_MASTER_CHANGED")
        }
        GoodsInventoryWriteAuthorityRegistry.requireCurrent(authority)
    }

    private fun encode(state: OrderPaymentSessionLeaseState): String =
        OrderPaymentSessionMessageCodec.encodeState(
            OrderPaymentSessionStatePayload(null, null, state)
        )

    /**
     * Throws IllegalArgumentException when the decoded record names a shop or order other than the
     * one the key was built from.
     */
    private fun decode(raw: String, shopId: Long, orderId: Long): OrderPaymentSessionLeaseState {
        val state = OrderPaymentSessionMessageCodec.decodeState(
            raw,
            shopId
        ).state
        require(state.shopId == shopId && state.orderId == orderId) { "支付租约持久记录订单不匹配" }
        return state
    }

    /**
     * Both ids must be positive, and the shop must be the token's shop.
     */
    private fun requireScope(token: ShopDataScopeToken, shopId: Long, orderId: Long) {
        require(shopId > 0L) { "支付租约缺少有效店铺 ID" }
        require(orderId > 0L) { "支付租约缺少有效订单 ID" }
        require(shopId == token.shopId) { "支付租约与原店铺绑定不匹配" }
        ShopDataScope.requireUnchanged(token)
    }

    private fun prefix(shopId: Long): String = "$KEY_PREFIX$shopId."

    private fun key(shopId: Long, orderId: Long): String = "${prefix(shopId)}$orderId"
}
