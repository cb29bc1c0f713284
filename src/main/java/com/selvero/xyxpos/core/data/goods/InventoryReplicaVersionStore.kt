/*
 * Keeps the last inventory version written under a serving-master authority as a JSON row in the
 * core key-value table, keyed by shop, target type, target id and spec id. recordInTransaction
 * writes that row through row inside an open transaction, and acceptedVersion reads it back,
 * giving 0 when there is no row or any authority field differs.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal object InventoryReplicaVersionStore {
    fun acceptedVersion(
        database: CoreRoomDatabase,
        shopId: Long,
        type: String,
        id: Long,
        specId: Long,
        authority: GoodsInventoryWriteAuthority,
    ): Int {
        ShopDataScope.requireUnchanged(shopId)
        // Any other authority kind, or a serving master for another shop, throws
        // IllegalArgumentException before anything is read.
        require(
            authority is GoodsInventoryWriteAuthority.ServingMaster &&
                authority.shopId == shopId,
        )
        // A stored version only counts when it was written under the same leader, epoch and lease.
        return database.coreKeyValueDao().getByKey(key(shopId, type, id, specId))
            ?.value
            ?.let(JSON::parseObject)
            ?.takeIf {
                it.getString("leaderSn") == authority.leaderSn &&
                    it.getLongValue("epoch") == authority.revision &&
                    it.getString("leaseId") == authority.proofDigest
            }
            ?.getIntValue("version")
            ?: 0
    }

    fun recordInTransaction(
        db: CoreRoomDatabase,
        entity: GoodsInventoryEntity,
        authority: GoodsInventoryWriteAuthority,
    ) {
        ShopDataScope.requireUnchanged(entity.deptId)
        // Throws IllegalStateException outside a transaction, so the version row commits or rolls
        // back together with the caller's other writes in that transaction.
        check(db.inTransaction())
        // Replace keeps one row per key, so a later write overwrites the earlier version.
        db.coreKeyValueDao().insertOrReplace(row(entity, authority))
    }

    internal fun row(
        entity: GoodsInventoryEntity,
        authority: GoodsInventoryWriteAuthority,
    ): CoreKeyValueEntity {
        val version = requireNotNull(entity.version)
        // Only positive versions are stored, which leaves 0 free as acceptedVersion's "nothing
        // accepted" result.
        require(version > 0)
        require(
            authority is GoodsInventoryWriteAuthority.ServingMaster &&
                authority.shopId == entity.deptId,
        )
        val versionValue = version
        return CoreKeyValueEntity(
            key(entity.deptId, entity.targetType, entity.targetId, entity.specId),
            "${valuePrefix(authority)}$versionValue}",
            0L,
        )
    }

    /**
     * For example, shop 12, GOODS, id 5 and spec 0 give inventory_replica_version:12:GOODS:5:0.
     */
    private fun key(shopId: Long, type: String, id: Long, specId: Long): String =
        "inventory_replica_version:$shopId:$type:$id:$specId"

    // Builds the JSON object without its closing brace, ending in the "version" field name.
    fun valuePrefix(
        authority: GoodsInventoryWriteAuthority.ServingMaster,
    ): String =
        JSONObject()
            .fluentPut("leaderSn", authority.leaderSn)
            .fluentPut("epoch", authority.revision)
            .fluentPut("leaseId", authority.proofDigest)
            .toJSONString()
            .dropLast(1) + ",\"version\":"
}
