package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object GoodsInventoryManager {

    fun loadPackageAvailableCount(
        packageId: Long,
        packageShopId: Long?,
        relations: Collection<AssPackageGoodsEntity>
    ): BigDecimal {
        // A package whose shop is not the current shop, including a null shop, is never limited
        // here, so no snapshot is read.
        if (packageShopId != ShopDataScope.currentShopIdOrNull()) {
            return GoodsInventoryQuantity.UNLIMITED
        }
        val packageSnapshot = loadSnapshot(GoodsInventoryTargetType.PACKAGE, packageId)
        return GoodsPackageAvailabilityPolicy.resolve(
            packageId,
            packageShopId,
            relations,
            packageSnapshot?.availableCount
        ) { packageGoodsId ->
            loadAvailableCount(GoodsInventoryTargetType.GOODS, packageGoodsId)
        }
    }

    fun loadOwnerLocks(
        ownerId: String,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): List<GoodsInventoryLockRequest> =
        ShopDataScope.withUnchanged(expectedShopToken) {
        // Lock rows whose stored target type matches no known GoodsInventoryTargetType are
        // dropped, not reported.
        lockDao.getByOwner(ownerId, expectedShopToken.shopId).mapNotNull { entity ->
            GoodsInventoryTargetType.entries
                .firstOrNull { it.value == entity.targetType }
                ?.let { GoodsInventoryLockRequest(it, entity.targetId, entity.lockedCount) }
        }
    }

    /**
     * With no stored snapshot the target counts as unlimited.
     */
    fun loadSetCount(targetType: GoodsInventoryTargetType, targetId: Long): BigDecimal =
        loadSnapshot(targetType, targetId)?.setCount ?: GoodsInventoryQuantity.UNLIMITED

    fun setCount(
        targetType: GoodsInventoryTargetType,
        targetId: Long,
        count: BigDecimal,
        deptId: Long? = null,
        specId: Long = 0L,
        isSpec: Boolean = false,
        goodsName: String? = null,
        specName: String? = null,
        mode: String? = null,
        dailyLimit: BigDecimal? = null,
        remainToday: BigDecimal? = null,
        replacePeriodConfig: Boolean = false,
        warningEnabled: Boolean? = null,
        warningPercent: Int? = null,
        warningOnly: Boolean = false
    ) {
        setCounts(listOf(GoodsInventorySetRequest(
            targetType = targetType,
            targetId = targetId,
            count = count,
            deptId = deptId,
            specId = specId,
            isSpec = isSpec,
            goodsName = goodsName,
            specName = specName,
            mode = mode,
            dailyLimit = dailyLimit,
            remainToday = remainToday,
            replacePeriodConfig = replacePeriodConfig,
            warningEnabled = warningEnabled,
            warningPercent = warningPercent,
            warningOnly = warningOnly
        )))
    }

    fun setCounts(requests: List<GoodsInventorySetRequest>) {
        CoreFlowTrace.sync("inventory.set_counts", "targets=${requests.map { "${it.targetType}:${it.targetId}:${it.specId}" }}") {
            setCountsTraced(requests)
        }
    }

    fun clearCounts(
        requests: List<GoodsInventorySetRequest>,
        expectedShopToken: ShopDataScopeToken
    ): Boolean = CoreFlowTrace.sync(
        "inventory.clear_counts",
        "candidates=${requests.size} targets=${requests.map { "${it.targetType}:${it.targetId}:${it.specId}" }}"
    ) {
        // True only when at least one inventory row was actually written.
        setCountsTraced(requests, clearConfiguredOnly = true, expectedShopToken = expectedShopToken) > 0
    }

    fun configureReceived(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        requests: List<GoodsInventorySetRequest>,
        clearOnly: Boolean,
        validateExecution: () -> Unit
    ): Int = setCountsTraced(requests, clearOnly, token, database, validateExecution)

    private fun setCountsTraced(
        requests: List<GoodsInventorySetRequest>,
        clearConfiguredOnly: Boolean = false,
        expectedShopToken: ShopDataScopeToken? = null,
        receivedDatabase: CoreRoomDatabase? = null,
        validateExecution: () -> Unit = {}
    ): Int {
        // An empty list returns before validateExecution runs, so that validator is not called for
        // empty input.
        if (requests.isEmpty()) return 0
        validateExecution()
        val requestContextToken = expectedShopToken ?: ShopDataScope.captureToken()

        // 非主机端：库存配置交由协调器处理
        if (OrderSyncBridge.isHostProvider?.invoke() == false) {
            // A received database only belongs to the host path, so reaching the coordinator
            // branch with one means the host role changed mid-request.
            check(receivedDatabase == null) {
                "库存配置受理主机已变化"
            }
            val coordinator = requireNotNull(InventoryConfigurationCoordinatorRegistry.coordinator) {
                "库存设置同步服务未就绪"
            }
            // Blocks the calling thread until the coordinator answers.
            return runBlocking(Dispatchers.IO) {
                coordinator.configure(requests, clearConfiguredOnly, requestContextToken)
            }
        }

        // Groups by target type and id, keeping the original order. Requests that differ only in
        // specId stay in one group and are saved together.
        val requestsByTarget = linkedMapOf<Pair<GoodsInventoryTargetType, Long>, MutableList<GoodsInventorySetRequest>>()
        requests.forEach { request ->
            requestsByTarget
                .getOrPut(request.targetType to request.targetId) { mutableListOf() }
                .add(request)
        }
        // 多目标保存按目标隔离，一个目标失败不中止后续目标。
        if (requestsByTarget.size > 1) {
            // One token is shared by every target, so each recursive call checks against the same
            // shop.
            val perTargetToken = expectedShopToken ?: ShopDataScope.captureToken()
            val failures = mutableListOf<Exception>()
            val updatedRows = requestsByTarget.values.mapNotNull { targetRequests ->
                try {
                    setCountsTraced(
                        targetRequests,
                        clearConfiguredOnly,
                        perTargetToken,
                        receivedDatabase,
                        validateExecution
                    )
                } catch (e: CancellationException) {
                    // Cancellation must propagate instead of being recorded as one target's
                    // failure.
                    throw e
                } catch (e: Exception) {
                    failures += e
                    CoreLogger.e("GoodsInv", "独立库存设置失败 shopId=${perTargetToken.shopId} requests=$targetRequests", e)
                    // If the shop changed, this throws and the remaining targets are not
                    // attempted.
                    ShopDataScope.requireUnchanged(perTargetToken)
                    null
                }
            }.sum()
            // Rows were already committed for the targets that succeeded, and any recorded failure
            // is still raised here.
            SyncFailureIsolation.requireComplete(failures)
            return updatedRows
        }
        // Reached only with a single target group, which may still hold several spec rows.
        GoodsInventoryMutationValidationPolicy.requireUniqueSetTargets(requests)
        val activeToken = ShopDataScope.captureToken()
        // When a caller supplied a token, a shop switch since then rejects the whole save.
        require(expectedShopToken == null || activeToken == expectedShopToken) {
            "清除库存期间店铺已切换"
        }
        val shopId = activeToken.shopId
        val formalAuthority = captureFormalWriteAuthority(shopId)
        val normalizedRequests = requests.map { request ->
            GoodsInventoryMutationValidationPolicy.requireValidSetRequest(request)
            // deptId may be omitted or must match the current shop. It is then overwritten with
            // shopId below.
            require(request.deptId == null || request.deptId == shopId) {
                "库存设置不属于当前店铺"
            }
            request.mode?.let { mode ->
                require(GoodsInventoryMode.fromValue(mode) != null) { "未知库存模式: $mode" }
            }
            request.copy(
                count = GoodsInventoryQuantity.normalize(request.count),
                deptId = shopId,
                dailyLimit = request.dailyLimit?.let(GoodsInventoryQuantity::normalize),
                remainToday = request.remainToday?.let(GoodsInventoryQuantity::normalize)
            )
        }
        val lockDatabase = receivedDatabase ?: CoreDatabaseManager.database
        // Both are filled by callbacks inside the prepared mutation and are read only after it
        // returns.
        var beforeRows: Map<String, GoodsInventoryEntity> = emptyMap()
        var afterRows = emptyList<GoodsInventoryEntity>()
        ConfirmedLocalMutation.runPrepared(
            lockDatabase,
            activeToken,
            executionValidator = validateExecution
        ) { context, mutationBatch ->
        setCountsTracedPrepared(
            activeToken,
            { beforeRows = it },
            lockDatabase,
            normalizedRequests,
            shopId,
            clearConfiguredOnly,
            { afterRows = it },
            formalAuthority,
            context,
            mutationBatch
        )
        }
        // Nothing changed, for example clearConfiguredOnly with no configured rows. The result is
        // 0, so clearCounts returns false.
        if (afterRows.isEmpty()) {
            CoreLogger.i(
                "GoodsInvTrace",
                "stage=inventory_clear_no_changes shopId=$shopId candidates=${requests.size}"
            )
            return 0
        }
        // The rows are already committed. A failure while building the log detail is logged and
        // does not turn the save into an error.
        try {
            val afterDetails = afterRows.joinToString(";") { row ->
                val before = beforeRows[entityKey(row.targetType, row.targetId, row.specId)]
                val availableAfter = GoodsInventoryTargetType.entries
                    .firstOrNull { it.value == row.targetType }
                    ?.let { loadAvailableCount(it, row.targetId) }
                    ?: GoodsInventoryQuantity.UNLIMITED
                "${row.targetType}:${row.targetId} name=${row.goodsName.orEmpty()} beforeSet=${before?.count ?: -1} beforeRemain=${before?.remainToday ?: -1} beforeDeduct=${before?.deductCount ?: 0} nextSet=${row.count ?: -1} nextRemain=${row.remainToday ?: -1} nextDeduct=${row.deductCount ?: 0} availableAfter=$availableAfter mode=${row.inventoryMode.orEmpty()} daily=${row.dailyLimit ?: -1} version=${row.version ?: 0}"
            }
            CoreLogger.i(
                "GoodsInvTrace",
                "stage=local_inventory_saved shopId=$shopId count=${afterRows.size} detail=[$afterDetails]"
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            CoreLogger.e(
                "GoodsInv",
                "库存已提交，诊断读取失败 shopId=$shopId before=$beforeRows after=$afterRows",
                e
            )
        }
        // The count of rows written. Callers such as clearCounts treat a value above zero as a
        // change.
        return afterRows.size
    }

}
