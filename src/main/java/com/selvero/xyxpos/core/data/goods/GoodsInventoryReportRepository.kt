/*
 * Validates a batch of inventory versions and pushes each target's count to the backend, giving
 * CONFIRMED, RETRY, WAITING or FAILED. batchReport splits a batch that spans several targets into
 * single-target batches and merges their outcomes. A single-target batch is checked, held back
 * while a local mutation is pending or this device is not the current serving master, and then
 * sent by reportConfiguredInventory. That step runs inside a per-target network gate, compares the
 * stored row with the reported version, skips versions already recorded as confirmed, and after
 * setInventory stores a confirmation key. Authority is read again after the call, and any change
 * turns the result into WAITING.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.BusinessObjectNetworkGate
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

/**
 * 库存上报仓库：按目标校验并上报库存批次。
 */
object GoodsInventoryReportRepository {
    private const val TAG = "GoodsInv"
    private const val TRACE_TAG = "GoodsInvTrace"

    /**
     * 上报一批最新库存。
     *
     * @param report 库存状态批次
     * @return 上报结果
     */
    fun batchReport(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        report: GoodsInventoryReportRequest,
    ): InventoryReportOutcome {
        val shopId = expectedShopToken.shopId
        ShopDataScope.requireUnchanged(expectedShopToken)
        // A batch for a different shop throws IllegalArgumentException before anything is grouped
        // or sent.
        require(report.shopId == shopId) {
            "库存上报批次不属于当前店铺：expected=$shopId, actual=${report.shopId}"
        }

        // Items are grouped by (targetType, targetId), so several specIds of one target form a
        // single group and are not split.
        val targetGroups = report.items.groupBy { it.targetType to it.targetId }
        // With two or more targets, each group is reported through a recursive call that takes the
        // single-target path below.
        if (targetGroups.size > 1) {
            // 多个目标时按目标拆分，各自使用独立的幂等键上报，单个目标失败不影响其他目标。
            var outcome = InventoryReportOutcome.CONFIRMED
            targetGroups.forEach { (target, items) ->
                try {
                    // Starts from CONFIRMED and merges each target's outcome; the key becomes the
                    // parent key plus ":type:id", such as "k:goods:7" for target ("goods", 7).
                    outcome = outcome.merge(
                        batchReport(
                            database,
                            expectedShopToken,
                            report.copy(
                                idempotencyKey = "${report.idempotencyKey}:${target.first}:${target.second}",
                                items = items,
                            ),
                        ),
                    )
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so it is never counted as one target's failure.
                    throw error
                } catch (error: Exception) {
                    // A shop switch is thrown here rather than being recorded as a target failure.
                    ShopDataScope.requireUnchanged(expectedShopToken)
                    outcome = outcome.merge(
                        if (canRetryBackendProjectionFailure(error)) {
                            InventoryReportOutcome.RETRY
                        } else {
                            InventoryReportOutcome.FAILED
                        },
                    )
                    CoreLogger.e(
                        TAG,
                        "库存独立目标失败 shopId=$shopId target=$target items=$items",
                        error,
                    )
                }
            }
            return outcome
        }
        // These checks run only for single-target batches; a multi-target batch is checked group
        // by group inside the recursive calls.
        require(report.schemaVersion > 0) { "库存上报模型版本无效" }
        require(report.idempotencyKey.isNotBlank()) { "库存上报幂等键不能为空" }
        require(report.items.isNotEmpty()) { "库存上报批次不能为空" }
        require(
            report.items.all {
                // specId may be 0, while targetId and version must be positive.
                it.targetType.isNotBlank() && it.targetId > 0L && it.specId >= 0L && it.version > 0
            },
        ) { "库存上报包含无效目标或非正版本" }
        // Each (targetType, targetId, specId) may appear once; a repeated triple fails even if the
        // versions differ.
        require(
            report.items.map { Triple(it.targetType, it.targetId, it.specId) }.distinct().size == report.items.size,
        ) { "库存上报包含重复目标版本" }

        // A pending local mutation on the target holds the report as WAITING before write
        // authority is consulted.
        val blockedTargets = ConfirmedLocalMutation.blockedInventoryReportTargets(
            database = database,
            token = expectedShopToken,
            targets = report.items.mapTo(hashSetOf()) { it.targetType to it.targetId },
        )
        if (blockedTargets.isNotEmpty()) return InventoryReportOutcome.WAITING

        val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)
        // Here a missing host provider counts as a host; only an explicit false holds the batch.
        val shouldReportLocally = OrderSyncBridge.isHostProvider?.invoke() != false
        // A reason is logged only for Unavailable authority; a non-host device logs an empty
        // reason.
        if (
            !shouldReportLocally
            || authority !is GoodsInventoryWriteAuthority.ServingMaster
        ) {
            CoreLogger.w(
                TAG,
                "库存批次保留待上报 trigger=${report.trigger} shopId=$shopId " +
                    "reason=${(authority as? GoodsInventoryWriteAuthority.Unavailable)?.reason.orEmpty()}",
            )
            return InventoryReportOutcome.WAITING
        }
        // The registry is read again, so an authority replaced since the read above holds the
        // batch as WAITING.
        if (!isLocallyCurrent(authority)) {
            CoreLogger.w(
                TAG,
                "库存批次保留待上报 trigger=${report.trigger} shopId=$shopId " +
                    "reason=transaction_fence_not_current",
            )
            return InventoryReportOutcome.WAITING
        }

        val authorizedReport = GoodsInventoryAuthorizedReportRequest(
            report = report,
            authority = authority,
        )
        CoreLogger.i(
            TRACE_TAG,
            "stage=backend_inventory_report_gateway trigger=${report.trigger} " +
                "shopId=$shopId schema=${report.schemaVersion} batch=${report.idempotencyKey} " +
                "items=${report.items.size} authority=${authority.javaClass.simpleName} " +
                "gateway=current_master_inventory",
        )
        val result = reportConfiguredInventory(
            database = database,
            expectedShopToken = expectedShopToken,
            request = authorizedReport,
        )
        ShopDataScope.requireUnchanged(expectedShopToken)
        val outcome = when (result) {
            is GoodsInventoryReportGatewayResult.Accepted -> {
                // Epoch is checked before acceptance, so an authority change during the call gives
                // WAITING even when the receipt would not be accepted.
                val accepted = GoodsInventoryReportAcceptancePolicy.isAccepted(authorizedReport, result.receipt)
                val verifiedAuthority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(shopId)
                val acceptedInCurrentEpoch = OrderSyncBridge.isHostProvider?.invoke() != false &&
                    verifiedAuthority == authority &&
                    isLocallyCurrent(authority)
                when {
                    !acceptedInCurrentEpoch -> InventoryReportOutcome.WAITING
                    !accepted -> InventoryReportOutcome.FAILED
                    else -> InventoryReportOutcome.CONFIRMED
                }
            }
            is GoodsInventoryReportGatewayResult.Rejected -> {
                CoreLogger.w(
                    TAG,
                    "库存批次被网关拒绝 trigger=${report.trigger} " +
                        "code=${result.code} retryable=${result.retryable}",
                )
                when {
                    // A pending mutation waits for the next trigger instead of retrying; other
                    // retryable codes, such as INVENTORY_SNAPSHOT_CHANGED, give RETRY, and
                    // UNKNOWN_INVENTORY_TARGET_TYPE gives FAILED.
                    result.code == "INVENTORY_MUTATION_PENDING" -> InventoryReportOutcome.WAITING
                    result.retryable -> InventoryReportOutcome.RETRY
                    else -> InventoryReportOutcome.FAILED
                }
            }
        }
        CoreLogger.i(
            TAG,
            "库存批次上报结束 trigger=${report.trigger} items=${report.items.size} success=$outcome",
        )
        return outcome
    }

    /**
     * Current means equal to the registry's present value for that shop; Unavailable is never
     * current.
     */
    private fun isLocallyCurrent(authority: GoodsInventoryWriteAuthority): Boolean {
        return when (authority) {
            is GoodsInventoryWriteAuthority.ServingMaster ->
                GoodsInventoryWriteAuthorityRegistry.currentAuthority(authority.shopId) == authority
            is GoodsInventoryWriteAuthority.Unavailable -> false
        }
    }

    private fun reportConfiguredInventory(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken,
        request: GoodsInventoryAuthorizedReportRequest,
    ): GoodsInventoryReportGatewayResult {
        val report = request.report
        val shopId = report.shopId
        val reports = report.items.groupBy { it.targetType to it.targetId }
        // For example, a target with rows for specId 1 and specId 2 is refused with a
        // non-retryable code, which batchReport maps to FAILED.
        if (reports.values.any { it.size != 1 }) {
            // 一个目标拥有多个规格行时无法逐行确认，因此直接拒绝。
            return GoodsInventoryReportGatewayResult.Rejected(
                code = "INVENTORY_GATEWAY_CANNOT_ACK_MULTIPLE_TARGET_ROWS",
                retryable = false,
            )
        }
        val targets = reports.values.map { it.single() }
        // Coming from batchReport's single-target path, there is one target; any rejection returns
        // at once.
        targets.forEach { target ->
            ShopDataScope.requireUnchanged(expectedShopToken)
            // The stored type string must match an enum value exactly; an unknown string is
            // refused as non-retryable.
            val type = GoodsInventoryTargetType.entries.firstOrNull { it.value == target.targetType }
            if (type == null) {
                CoreLogger.w(TAG, "库存上报跳过未知类型 type=${target.targetType} id=${target.targetId}")
                return GoodsInventoryReportGatewayResult.Rejected(
                    code = "UNKNOWN_INVENTORY_TARGET_TYPE",
                    retryable = false,
                )
            }
            val reportCount = target.backendAvailableCount()
            CoreLogger.i(
                TRACE_TAG,
                "stage=backend_inventory_report_request trigger=${report.trigger} " +
                    "shopId=$shopId type=${target.targetType} id=${target.targetId} " +
                    "set=${target.setCount} todayRemain=${target.todayRemainingCount} " +
                    "version=${target.version} reportCount=$reportCount",
            )
            // 网络请求在数据库事务之外执行，确认凭据在请求成功后单独提交。
            val rejectionReason = BusinessObjectNetworkGate.run(
                "inventory:$shopId:${target.targetType}:${target.targetId}",
            ) {
                ConfirmedLocalMutation.withBusinessLifecycle {
                    ShopDataScope.requireUnchanged(expectedShopToken)
                    // Checked again inside the gate, because a mutation may have started after the
                    // first check in batchReport.
                    if (
                        ConfirmedLocalMutation.blockedInventoryReportTargets(
                            database = database,
                            token = expectedShopToken,
                            targets = setOf(target.targetType to target.targetId),
                        ).isNotEmpty()
                    ) {
                        return@withBusinessLifecycle "INVENTORY_MUTATION_PENDING"
                    }
                    val currentEntity = database.goodsInventoryDao().getBySpecId(
                        targetType = target.targetType,
                        targetId = target.targetId,
                        specId = target.specId,
                        shopId = shopId,
                    )
                    // The stored row is turned into a report item through the same factory, so
                    // equality compares like with like; a missing row gives null and counts as
                    // changed.
                    val current = currentEntity?.let {
                        GoodsInventoryReportRequestFactory
                            .create(shopId = shopId, trigger = report.trigger, entities = listOf(it))
                            .items.single()
                    }
                    if (current != target) {
                        // 当前库存快照与待上报版本不一致时放弃本次上报，保留新版本。
                        CoreLogger.i(
                            TAG,
                            "库存补报快照已更新，保留新版本 trigger=${report.trigger} " +
                                "shopId=$shopId sent=$target current=$current",
                        )
                        return@withBusinessLifecycle "INVENTORY_SNAPSHOT_CHANGED"
                    }
                    val confirmationKey = GoodsInventoryBackendConfirmationPolicy
                        .key(shopId, target)
                    val confirmedVersion = database.coreKeyValueDao()
                        .getByKey(confirmationKey)
                        ?.value
                    // A version already recorded as confirmed returns null, which counts as
                    // success without a network call.
                    if (
                        GoodsInventoryBackendConfirmationPolicy
                            .matches(confirmedVersion, shopId, target)
                    ) {
                        CoreLogger.i(
                            TAG,
                            "库存版本后台已确认 trigger=${report.trigger} shopId=$shopId " +
                                "item=$target",
                        )
                        return@withBusinessLifecycle null
                    }
                    // Only this call reaches the backend; if it throws, no confirmation key is
                    // written.
                    ConfirmedLocalMutation.executeNetwork {
                        GoodsManageRepository.setInventory(
                            database = database,
                            expectedShopToken = expectedShopToken,
                            id = target.targetId,
                            targetType = type,
                            count = reportCount,
                        )
                    }
                    // Rechecked after the network call so the confirmation is not written into
                    // another shop's data.
                    ShopDataScope.requireUnchanged(expectedShopToken)
                    // 记录该版本已被后端确认，后续相同版本可跳过上报。
                    ShopScopedDatabaseTransaction.run(database, expectedShopToken, {}) {
                        database.coreKeyValueDao().insertOrReplace(
                            CoreKeyValueEntity(
                                key = confirmationKey,
                                value = GoodsInventoryReportRequestFactory
                                    .buildIdempotencyKey(shopId, listOf(target)),
                            ),
                        )
                    }
                    // Null signals success for this target; a non-null string is a rejection code.
                    null
                }
            }
            if (rejectionReason != null) {
                CoreLogger.w(
                    TAG,
                    "库存批次上报中断 trigger=${report.trigger} type=${target.targetType} " +
                        "id=${target.targetId} count=$reportCount reason=$rejectionReason",
                )
                return GoodsInventoryReportGatewayResult.Rejected(
                    code = rejectionReason,
                    retryable = rejectionReason != "INVENTORY_MUTATION_PENDING",
                )
            }
        }
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Acceptance carries the authority captured before the call, which batchReport compares
        // with the registry afterwards.
        return GoodsInventoryReportGatewayResult.Accepted(
            GoodsInventoryReportAcceptance(
                shopId = shopId,
                idempotencyKey = report.idempotencyKey,
                authority = request.authority,
                acceptedItems = targets.map { target ->
                    GoodsInventoryAcceptedItemVersion(
                        targetType = target.targetType,
                        targetId = target.targetId,
                        specId = target.specId,
                        version = target.version,
                    )
                },
            ),
        )
    }
}
