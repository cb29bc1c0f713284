/*
 * Keeps member recharge publications as entries in the key-value table, one entry per shop and
 * record id under a shared prefix. commit stores a record's encoded sync payload, inserting the
 * record first if it is absent. pending and current read entries back for the token's shop.
 * persistIfPending applies a received body, then removes the entry only while it still holds that
 * body.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object MemberRechargePublicationStore {
    private const val PREFIX = "member_recharge_publication:"

    internal fun commit(
        database: CoreRoomDatabase,
        record: MemberRechargeRecordEntity,
        token: ShopDataScopeToken
    ): CoreKeyValueEntity {
        // A record from another shop fails here, before any write.
        require(record.deptId == token.shopId) { "充值记录门店不匹配" }
        return ShopScopedDatabaseTransaction.run(database, token, {}) {
            // A record that is already stored takes precedence over the passed one, so the payload
            // reflects the first posting.
            val posted = database.memberRechargeRecordDao().getById(record.id, token.shopId) ?: run {
                database.memberRechargeRecordDao().insert(record)
                record
            }
            val key = key(token.shopId, record.id)
            // An existing entry is returned as is, so a repeated commit never rewrites its
            // payload.
            database.coreKeyValueDao().getByKey(key) ?: CoreKeyValueEntity(
                key = key,
                value = MemberRechargeSyncPayload.fromEntity(posted.copy()).encode()
            ).also(database.coreKeyValueDao()::insertOrReplace)
        }
    }

    internal fun pending(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        afterKey: String,
        limit: Int
    ): List<CoreKeyValueEntity> {
        ShopDataScope.requirePublishedBinding(token)
        // The binding is checked before and after the read, so a page read across a binding change
        // is not returned.
        return database.coreKeyValueDao()
            .getByKeyPrefixPage("$PREFIX${token.shopId}:", afterKey, limit)
            .also { ShopDataScope.requirePublishedBinding(token) }
    }

    internal fun current(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        id: Long
    ): CoreKeyValueEntity? {
        ShopDataScope.requirePublishedBinding(token)
        return database.coreKeyValueDao().getByKey(key(token.shopId, id))
            .also { ShopDataScope.requirePublishedBinding(token) }
    }

    fun persistIfPending(
        database: CoreRoomDatabase,
        body: String,
        token: ShopDataScopeToken,
        persist: (CoreRoomDatabase) -> Unit
    ): Boolean {
        val payload = MemberRechargeSyncPayload.decode(body)
        require(payload.shopId == token.shopId) { "充值发布门店不匹配" }
        return ShopScopedDatabaseTransaction.run(database, token, {}) {
            val key = key(token.shopId, payload.id)
            // The whole body is compared, so a stale or already applied payload returns false
            // without calling persist.
            if (database.coreKeyValueDao().getByKey(key)?.value != body) {
                return@run false
            }
            persist(database)
            database.coreKeyValueDao().deleteByKeyAndValue(key, body)
            true
        }
    }

    private fun key(shopId: Long, id: Long): String = "$PREFIX$shopId:$id"
}
