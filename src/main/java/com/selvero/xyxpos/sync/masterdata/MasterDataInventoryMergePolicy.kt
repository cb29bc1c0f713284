/*
 * Decides which inventory records from a remote master-data snapshot should be written locally.
 * `remoteItemsToImport` normalises each remote item with `snapshotForTransfer` and validates all
 * of them before it looks at any local data, so one invalid record rejects the whole batch. It
 * then checks that composite keys are unique and matches each item to the local record with the
 * same key. Unmatched items are imported as they are. For matched items,
 * `decideRemoteInventorySnapshot` receives the version, dirty state and content equality, and its
 * result selects apply, skip, throw or a name-only refresh. Quantities are compared with
 * `compareTo`, so a difference in BigDecimal scale alone is never a mismatch.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryMode
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.RemoteInventorySnapshotDecision
import com.selvero.xyxpos.core.data.goods.decideRemoteInventorySnapshot
import com.selvero.xyxpos.core.data.goods.toChangedItem
import java.math.BigDecimal

internal object MasterDataInventoryMergePolicy {

    /**
     * Sentinel for an unlimited count, always compared with `compareTo`, so -1.00 matches as well.
     */
    private val UNLIMITED_COUNT = BigDecimal.ONE.negate()
    /**
     * Includes `deptId`, so equal targets in different shops are different keys. Data-class
     * equality lets `distinct` and `associateBy` work on it.
     */
    private data class InventoryMergeKey(
        val deptId: Long,
        val targetType: String,
        val targetId: Long,
        val specId: Long,
    )

    /**
     * Uses `deductCount` and `remainToday` from `toChangedItem` only where the item's own value is
     * null, but always takes `inventoryMode` from it.
     */
    fun snapshotForTransfer(item: GoodsInventoryEntity): GoodsInventoryEntity {
        val changedItem = item.toChangedItem()
        return item.copy(
            deductCount = item.deductCount ?: changedItem.deductCount,
            remainToday = item.remainToday ?: changedItem.remainToday,
            inventoryMode = changedItem.inventoryMode,
        )
    }

    fun remoteItemsToImport(
        localItems: List<GoodsInventoryEntity>,
        remoteItems: List<GoodsInventoryEntity>,
        localDirtyTargetKeys: Set<String>,
        expectedShopId: Long,
        acceptedVersions: Map<String, Int>? = null,
    ): List<GoodsInventoryEntity> {
        require(expectedShopId > 0L) { "库存主数据缺少有效店铺" }
        val remote = remoteItems.map(::snapshotForTransfer)
        remote.forEach { item -> requireValidRemote(item, expectedShopId) }
        val keys = remote.map(::mergeKey)
        require(keys.distinct().size == keys.size) { "库存主数据包含重复复合主键" }
        // If several local records share a key, `associateBy` keeps the last one.
        val localByKey = localItems.associateBy(::mergeKey)
        return remote.mapNotNull { item ->
            val local = localByKey[mergeKey(item)] ?: return@mapNotNull item
            require(local.deptId == expectedShopId) { "本机库存包含跨店复合主键" }
            val key = "${local.targetType}:${local.targetId}:${local.specId}"
            // A supplied map overrides the local version. With a map that lacks the key, e.g.
            // "type:5:0", the version is 0 even when `local.version` is 7. Only a null map falls
            // back to `local.version`, or 0.
            val lastAcceptedVersion = acceptedVersions?.get(key) ?: if (acceptedVersions == null) local.version ?: 0 else 0
            when (
                decideRemoteInventorySnapshot(
                    true,
                    lastAcceptedVersion,
                    requireNotNull(item.version),
                    dirtyTargetKey(local) in localDirtyTargetKeys,
                    hasSameInventoryContent(local, item),
                    true,
                )
            ) {
                RemoteInventorySnapshotDecision.APPLY -> item
                RemoteInventorySnapshotDecision.IGNORE_SUPERSEDED -> null
                RemoteInventorySnapshotDecision.REJECT_STALE_OR_CONFLICT ->
                    error("主机库存快照版本无效")

                // Keeps the local quantities and takes only the remote names. This yields null,
                // meaning nothing to write, when the names already match.
                RemoteInventorySnapshotDecision.IDENTICAL_REPLAY -> local.copy(
                    goodsName = item.goodsName,
                    specName = item.specName,
                ).takeIf { it != local }
            }
        }
    }

    /**
     * Throws on the first rule the remote item breaks, so the caller's whole import fails.
     */
    private fun requireValidRemote(item: GoodsInventoryEntity, expectedShopId: Long) {
        require(item.warningPercent in 1..100) { "库存主数据预警比例无效" }
        require(item.deptId == expectedShopId) { "库存主数据店铺不匹配" }
        require(item.targetType in GoodsInventoryTargetType.entries.map { it.value }) { "库存主数据目标类型无效" }
        require(item.targetId > 0 && item.specId >= 0) { "库存主数据目标无效" }
        require((item.version ?: 0) > 0) { "库存主数据缺少单调版本" }

        val setCount = requireNotNull(item.count) { "库存主数据缺少设置数量" }
        // The count must be exactly -1 or at least zero, e.g. -2 or -0.5 is rejected.
        require(setCount.compareTo(UNLIMITED_COUNT) == 0 || setCount >= BigDecimal.ZERO) { "库存主数据设置数量无效" }
        val inventoryMode = checkNotNull(GoodsInventoryMode.fromValue(item.inventoryMode)) { "库存主数据模式无效" }
        val deductedCount = item.deductCount
        require(deductedCount == null || deductedCount >= BigDecimal.ZERO) { "库存主数据扣减数量无效" }
        val remainingToday = requireNotNull(item.remainToday) { "库存主数据缺少剩余数量" }
        val limitlessInventory = setCount.compareTo(UNLIMITED_COUNT) == 0
        require(
            when {
                limitlessInventory -> remainingToday.compareTo(UNLIMITED_COUNT) == 0
                else -> remainingToday >= BigDecimal.ZERO
            }
        ) { "库存主数据剩余数量无效" }

        val dailyLimit = item.dailyLimit
        require(dailyLimit == null || dailyLimit >= BigDecimal.ZERO) { "库存主数据周期上限无效" }
        // Unlimited stock must be TOTAL mode with a remainder of -1 and no deductions. The
        // per-mode checks below are skipped.
        if (limitlessInventory) {
            require(inventoryMode == GoodsInventoryMode.TOTAL &&
                remainingToday.compareTo(UNLIMITED_COUNT) == 0 &&
                (deductedCount == null || deductedCount.signum() == 0)
            ) { "无限库存主数据字段不一致" }
            return
        }

        when (inventoryMode) {
            GoodsInventoryMode.TOTAL -> {
                val alreadySold = requireNotNull(deductedCount) { "总量库存主数据缺少累计扣减" }
                require(alreadySold <= setCount && remainingToday <= setCount) {
                    "总量库存主数据超出设置数量"
                }
                // Example: count 10 with 3 deducted needs a remainder of 7, checked after
                // `normalize`.
                val derivedRemaining = GoodsInventoryQuantity.normalize(setCount - alreadySold)
                require(derivedRemaining.compareTo(remainingToday) == 0) {
                    "总量库存主数据累计扣减与余额不一致"
                }
            }

            // Only the remainder against the period limit is checked here. `deductCount` may be
            // null.
            GoodsInventoryMode.PERIOD -> {
                val limit = requireNotNull(dailyLimit) { "周期库存主数据缺少周期上限" }
                require(remainingToday <= limit) { "周期库存主数据余额超限" }
            }

            // Checks bounds only. Unlike TOTAL, there is no check that count minus deductions
            // equals the remainder.
            GoodsInventoryMode.BOTH -> {
                val alreadySold = requireNotNull(deductedCount) { "组合库存主数据缺少累计扣减" }
                val limit = requireNotNull(dailyLimit) { "组合库存主数据缺少周期上限" }
                require(alreadySold <= setCount && remainingToday <= limit) {
                    "组合库存主数据余额超限"
                }
            }
        }
    }

    /**
     * Leaves out names, version and `deptId`, so a remote record that differs only in `goodsName`
     * counts as identical content.
     */
    private fun hasSameInventoryContent(
        item: GoodsInventoryEntity,
        other: GoodsInventoryEntity,
    ): Boolean = item.targetType == other.targetType &&
        item.targetId == other.targetId &&
        item.specId == other.specId &&
        item.isSpec == other.isSpec &&
        hasSameQuantity(item.count, other.count) &&
        hasSameQuantity(item.deductCount, other.deductCount) &&
        hasSameQuantity(item.remainToday, other.remainToday) &&
        normalizeInventoryMode(item).inventoryMode == normalizeInventoryMode(other).inventoryMode &&
        hasSameQuantity(item.dailyLimit, other.dailyLimit) &&
        item.warningEnabled == other.warningEnabled &&
        item.warningPercent == other.warningPercent

    /**
     * 5 and 5.00 are equal, two nulls are equal, and a null never equals a value.
     */
    private fun hasSameQuantity(left: BigDecimal?, right: BigDecimal?): Boolean =
        if (left != null && right != null) left.compareTo(right) == 0 else left == right

    /**
     * A null or blank mode counts as TOTAL for comparison only. The stored entity is not changed.
     */
    private fun normalizeInventoryMode(item: GoodsInventoryEntity): GoodsInventoryEntity =
        if (item.inventoryMode.isNullOrBlank()) {
            item.copy(inventoryMode = GoodsInventoryMode.TOTAL.value)
        } else {
            item
        }

    /**
     * Leaves out `specId`, so every spec of one target shares a single dirty flag.
     */
    private fun dirtyTargetKey(item: GoodsInventoryEntity): String =
        "${item.targetType}_${item.targetId}"

    private fun mergeKey(item: GoodsInventoryEntity): InventoryMergeKey =
        InventoryMergeKey(
            deptId = item.deptId,
            targetType = item.targetType,
            targetId = item.targetId,
            specId = item.specId,
        )

}
