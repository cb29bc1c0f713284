package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.PreparedInventoryWritePlanner
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedMutationRows
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

object GoodsInventoryManager {

    // Prepares the set-counts mutation; the loaded and the rebuilt entities are handed back through the refs.
    private fun prepareSetCountsMutation(
        shopToken: ShopDataScopeToken,
        currentEntitiesByKey: Ref.ObjectRef<Map<String, GoodsInventoryEntity>>,
        database: CoreRoomDatabase,
        normalizedRequests: List<GoodsInventorySetRequest>,
        currentShopId: Long,
        clearConfiguredOnly: Boolean,
        nextEntities: Ref.ObjectRef<List<GoodsInventoryEntity>>,
        writeAuthority: GoodsInventoryWriteAuthority,
        token: ShopDataScopeToken,
        rows: PreparedMutationRows
    ): PreparedLocalMutation<Unit> {
        // Both tokens must be the same token.
        require(token == shopToken)
        ShopDataScope.requireUnchanged(shopToken)
        val dao = database.goodsInventoryDao()
        val existing = dao.getByTargets(
            normalizedRequests.map { it.targetType.value }.distinct(),
            normalizedRequests.map { it.targetId }.distinct(),
            currentShopId
        )
        // If targets share a key, the last loaded row wins.
        currentEntitiesByKey.element = existing.associateBy {
            entityKey(it.targetType, it.targetId, it.specId)
        }
        val selected = if (clearConfiguredOnly) {
            GoodsInventoryClearPolicy.select(
                normalizedRequests,
                currentEntitiesByKey.element.values,
                currentShopId
            )
        } else {
            normalizedRequests
        }
        nextEntities.element = selected.map { request ->
            val key = entityKey(request.targetType.value, request.targetId, request.specId)
            buildCountEntity(request, currentEntitiesByKey.element[key], currentShopId)
        }
        requireCapturedFormalWriteAuthority(writeAuthority)
        val array: JSONArray = PreparedInventoryWritePlanner.prepare(
            database,
            rows,
            token,
            nextEntities.element.map { entity ->
                val key = entityKey(entity.targetType, entity.targetId, entity.specId)
                // Each pair is before and after. The before is null for a target with no stored
                // row.
                currentEntitiesByKey.element[key] to entity
            }
        )
        // Checking the scope again means a shop switch during preparation aborts before the
        // mutation is returned.
        ShopDataScope.requireUnchanged(shopToken)
        return PreparedLocalMutation(rows.build(), array, Unit)
    }

    private fun buildCountEntity(
        request: GoodsInventorySetRequest,
        current: GoodsInventoryEntity?,
        shopId: Long
    ): GoodsInventoryEntity {
        // A warning-only request needs an existing row. It changes just the version and warning
        // fields and keeps the count and mode.
        if (request.warningOnly) {
            requireNotNull(current) { "预警设置对应库存已不存在" }
            return current.copy(
                version = nextGoodsInventoryVersion(current.version),
                warningEnabled = request.warningEnabled ?: current.warningEnabled,
                warningPercent = request.warningPercent ?: current.warningPercent
            )
        }
        // Mode precedence is: the requested mode, then TOTAL when the period config is replaced,
        // then the current mode, then TOTAL.
        val nextMode = request.mode
            ?: if (request.replacePeriodConfig) GoodsInventoryMode.TOTAL.value
            else current?.inventoryMode
            ?: GoodsInventoryMode.TOTAL.value
        // When the period config is replaced, a null daily limit clears the stored one. Otherwise
        // null keeps the current limit.
        val nextDailyLimit = if (request.replacePeriodConfig) request.dailyLimit
        else request.dailyLimit ?: current?.dailyLimit
        val nextRemain = resolveNextRemain(
            count = request.count,
            mode = nextMode,
            dailyLimit = nextDailyLimit,
            requestedRemain = request.remainToday,
            current = current
        )
        // In TOTAL mode, deduct is count minus remain, floored at 0: count 10 with remain 7 gives
        // 3, and remain 12 gives 0. In BOTH mode the current deduct is clamped to 0..count, so 15
        // with count 10 gives 10. A negative count has no deduct.
        val nextDeductCount = when {
            request.count.signum() < 0 -> null
            nextMode == GoodsInventoryMode.TOTAL.value ->
                GoodsInventoryQuantity.normalize((request.count - nextRemain).coerceAtLeast(BigDecimal.ZERO))
            nextMode == GoodsInventoryMode.BOTH.value -> {
                val currentDeduct = current?.let { snapshotDeductCount(it) } ?: BigDecimal.ZERO
                GoodsInventoryQuantity.normalize(currentDeduct.coerceIn(BigDecimal.ZERO, request.count))
            }
            else -> null
        }
        // Warning defaults to enabled at 20 when neither the request nor the current row sets it.
        // The built row is validated as a one-item batch and throws here if invalid.
        return GoodsInventoryEntity(
            shopId = shopId,
            targetType = request.targetType.value,
            targetId = request.targetId,
            specId = request.specId,
            isSpec = request.isSpec,
            goodsName = request.goodsName ?: current?.goodsName,
            specName = request.specName ?: current?.specName,
            count = request.count,
            version = nextGoodsInventoryVersion(current?.version),
            deductCount = nextDeductCount,
            remainToday = nextRemain,
            inventoryMode = nextMode,
            dailyLimit = nextDailyLimit,
            warningEnabled = request.warningEnabled ?: current?.warningEnabled ?: true,
            warningPercent = request.warningPercent ?: current?.warningPercent ?: 20
        ).also { entity ->
            GoodsInventoryRemoteSnapshotPolicy.requireValidBatch(
                listOf(toChangedItem(entity)),
                4
            )
        }
    }

    fun setUnlimited(
        targetType: GoodsInventoryTargetType,
        targetId: Long,
        deptId: Long? = null,
        specId: Long = 0L
    ) {
        setCount(
            targetType = targetType,
            targetId = targetId,
            count = GoodsInventoryQuantity.UNLIMITED,
            deptId = deptId,
            specId = specId,
            isSpec = targetType == GoodsInventoryTargetType.SPEC,
            replacePeriodConfig = true
        )
    }

    fun applyDeltas(
        database: CoreRoomDatabase,
        requests: List<GoodsInventoryDelta>,
        markDirty: Boolean = true,
        traceSource: String = "apply_deltas",
        expectedShopToken: ShopDataScopeToken,
        expectedWriteAuthority: GoodsInventoryWriteAuthority? = null
    ) {
        ShopDataScope.requireUnchanged(expectedShopToken)
        // An empty batch returns after the scope check, without validating, capturing authority or
        // opening a transaction.
        if (requests.isEmpty()) return
        requests.forEach(GoodsInventoryMutationValidationPolicy::requireValidDelta)
        val hasOuterTransaction = database.inTransaction()
        // Capturing write authority here would query the sync manager while Room's write lock is
        // held, so a caller already inside a transaction must pass the authority it captured
        // earlier.
        if (expectedWriteAuthority == null && hasOuterTransaction) {
            error("外层库存/订单事务必须显式传入写权，禁止在 Room 写锁内查询同步 manager")
        }
        val captured = expectedWriteAuthority ?: captureFormalWriteAuthority(expectedShopToken.shopId)
        require(captured.shopId == expectedShopToken.shopId) {
            "库存写权店铺不匹配 expected=${expectedShopToken.shopId} actual=${captured.shopId}"
        }
        // An authority passed in from outside a transaction is checked now. Inside an outer
        // transaction it is checked only at the end of the block below.
        if (expectedWriteAuthority != null && !hasOuterTransaction) requireCapturedFormalWriteAuthority(captured)
        var changedEntities: List<GoodsInventoryEntity> = emptyList()
        ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
            ShopDataScope.requireUnchanged(expectedShopToken)
            changedEntities = applyDeltasInCurrentScope(
                database,
                requests,
                markDirty,
                traceSource,
                expectedShopToken,
                captured
            )
            requireFormalWriteAuthorityInCurrentTransaction(captured)
            ShopDataScope.requireUnchanged(expectedShopToken)
        }
        // This is reached only after the block returns without throwing. When an outer transaction
        // is open, that transaction has not committed yet, so the flag is passed along.
        scheduleCommittedInventoryPublication(
            database = database,
            expectedShopToken = expectedShopToken,
            changedEntities = changedEntities,
            hasOuterTransaction = hasOuterTransaction
        )
    }

    private fun applyDeltasInCurrentScope(
        database: CoreRoomDatabase,
        requests: List<GoodsInventoryDelta>,
        markDirty: Boolean,
        traceSource: String,
        expectedShopToken: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority
    ): List<GoodsInventoryEntity> {
        val changes = prepareDeltas(database, requests, expectedShopToken)
        val entities = changes.map(PreparedGoodsInventoryDelta::after)
        // With nothing to write, the insert, version records, dirty markers and log are all
        // skipped.
        if (entities.isEmpty()) return emptyList()
        database.goodsInventoryDao().insertAll(entities)
        entities.forEach { InventoryReplicaVersionStore.recordInTransaction(database, it, writeAuthority) }
        if (markDirty) writeDirtyMarkersInCurrentTransaction(database, entities)
        // Only the first 12 changes are logged. A null count or remain prints as -1, and a null
        // deduct or version prints as 0.
        val detail = changes.take(12).joinToString(";") { change ->
            "${change.request.targetType.value}:${change.request.targetId} delta=${change.request.count} " +
                "set=${change.after.count ?: -1} deduct=${change.after.deductCount ?: 0} " +
                "remain=${change.after.remainToday ?: -1} version=${change.after.version ?: 0}"
        }
        CoreLogger.i(
            "GoodsInv",
            "inventory delta applied source=$traceSource dirty=$markDirty count=${changes.size} detail=[$detail]"
        )
        return entities
    }
}
