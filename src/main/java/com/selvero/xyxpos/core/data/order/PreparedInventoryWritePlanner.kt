/*
 * Plans inventory writes. Each before/after pair goes into the shared rows batch, and a backend
 * INVENTORY request is built only when the row changed in more than its version and warning
 * settings. The shop must currently hold serving-master write authority. Dirty markers, replica
 * version rows and backend confirmation markers are then added, each against the value read from
 * the key-value DAO. requestFor turns one row into a request body.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryBackendConfirmationPolicy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryBalancePolicy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.goods.InventoryReplicaVersionStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object PreparedInventoryWritePlanner {
    fun prepare(
        database: CoreRoomDatabase,
        rows: PreparedMutationRows,
        token: ShopDataScopeToken,
        changes: List<Pair<GoodsInventoryEntity?, GoodsInventoryEntity>>,
    ): JSONArray {
        val targets = HashSet<String>()
        val requests = JSONArray()
        val volatileMasterRows = HashSet<GoodsInventoryEntity>()
        if (changes.isNotEmpty()) {
            val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(token.shopId)
            // This block runs only when changes exist, so an empty list returns an empty array
            // without asking the authority registry.
            check(authority is GoodsInventoryWriteAuthority.ServingMaster) {
                "当前库存写权不允许调用无 fence 的库存接口"
            }
            changes.forEach { (before, after) ->
                require(after.deptId == token.shopId)
                // The key joins target type and id, so a second row with the same type and id
                // fails the whole plan.
                require(targets.add("${after.targetType}:${after.targetId}")) { "现有库存接口不能确认同目标的多个规格行" }
                PreparedOrderRows.put(rows, after, before)
                // Copying before with after's version and warning fields isolates real changes. If
                // only those fields differ, the row is recorded as volatile and no request is
                // sent.
                if (
                    before?.copy(
                        version = after.version,
                        warningEnabled = after.warningEnabled,
                        warningPercent = after.warningPercent,
                    ) == after
                ) {
                    volatileMasterRows += after
                } else {
                    requests.add(requestFor(after, token.shopId))
                }
            }
            val dao = database.coreKeyValueDao()
            GoodsInventoryManager.prepareDirtyMarkers(changes.map { it.second }).forEach { marker ->
                PreparedOrderRows.put(rows, marker, dao.getByKey(marker.key))
            }
            changes.forEach { (before, row) ->
                val replica = InventoryReplicaVersionStore.row(row, authority)
                PreparedOrderRows.put(rows, replica, dao.getByKey(replica.key))
                val marker = GoodsInventoryBackendConfirmationPolicy.marker(row)
                val currentMarker = dao.getByKey(marker.key)
                val beforeMarker = before?.let(GoodsInventoryBackendConfirmationPolicy::marker)
                // For a volatile row, a stored marker whose value differs from the one derived
                // from before is kept as is. Otherwise the marker derived from the new row
                // overwrites it.
                val keepCurrentMarker = row in volatileMasterRows && currentMarker?.value != beforeMarker?.value
                if (!keepCurrentMarker) PreparedOrderRows.put(rows, marker, currentMarker)
            }
        }
        return requests
    }

    fun requestFor(
        entity: GoodsInventoryEntity,
        shopId: Long,
    ): JSONObject {
        require(shopId > 0L && entity.deptId == shopId) { "库存请求必须属于当前店铺" }
        // A null count is treated as unlimited before the balance policy works out availability.
        val available =
            GoodsInventoryBalancePolicy.available(
                setCount = entity.count ?: GoodsInventoryQuantity.UNLIMITED,
                mode = entity.inventoryMode,
                dailyLimit = entity.dailyLimit,
                deductCount = entity.deductCount,
                remainToday = entity.remainToday,
            )
        return JSONObject().apply {
            put("kind", "INVENTORY")
            put(
                "body",
                JSONObject().apply {
                    put("deptId", shopId)
                    put("id", entity.targetId)
                    put("type", if (entity.targetType == "SPEC") "SPECIFICATION" else entity.targetType)
                    // A negative available value is sent as UNLIMITED with no count, while zero or
                    // more is sent as NORMAL with that count.
                    put("stockStrategy", if (available.signum() < 0) "UNLIMITED" else "NORMAL")
                    if (available.signum() >= 0) put("count", available)
                },
            )
        }
    }
}
