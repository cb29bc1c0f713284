/*
 * Gives each local order-creation input a stable reserved order id kept in core_key_value, so the
 * same input for the same shop and device reuses one id. reserve reads or creates the entry, and
 * complete deletes it; both run inside a shop-scoped transaction.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import java.security.MessageDigest

internal object PendingOrderCreationStore {
    fun reserve(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        input: String,
    ): PendingOrderCreationIdentity {
        ShopDataScope.requireUnchanged(token)
        val localSn = OrderSyncBridge.currentLocalSn()
        require(localSn.isNotBlank()) { "下单请求缺少来源设备" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .toHexString()
        // The key combines shop, local device serial and the SHA-256 hex of the input, so
        // identical input from another shop or device gets its own id.
        val key = "pending_order_creation:${token.shopId}:$localSn:$digest"
        return ShopScopedDatabaseTransaction.run(database, token, { ShopDataScope.requireUnchanged(token) }) {
            val existing = database.coreKeyValueDao().getByKey(key)
            // A stored positive number is reused. No entry means a new id is generated and stored.
            // An entry that is not a positive number throws rather than being overwritten.
            val orderId = existing?.value?.toLongOrNull()?.takeIf { it > 0 }
                ?: if (existing == null) {
                    GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn()).also { generated ->
                        database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key, generated.toString()))
                    }
                } else {
                    throw IllegalArgumentException("下单请求身份损坏 key=$key value=${existing.value}")
                }
            PendingOrderCreationIdentity(key, orderId)
        }
    }

    fun complete(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        identity: PendingOrderCreationIdentity,
    ) {
        ShopScopedDatabaseTransaction.run(database, token, { ShopDataScope.requireUnchanged(token) }) {
            // Matching the value as well as the key leaves the row in place if it no longer holds
            // this identity's order id.
            database.openHelper.writableDatabase.execSQL(
                "DELETE FROM core_key_value WHERE `key` = ? AND value = ?",
                arrayOf(identity.key, identity.orderId.toString()),
            )
        }
    }
}
