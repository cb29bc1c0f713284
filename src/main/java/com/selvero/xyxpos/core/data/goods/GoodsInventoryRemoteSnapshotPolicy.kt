/*
 * Checks a batch of absolute inventory snapshot items before they are used: the schema version
 * must match the current constant, each item must pass its field checks, and no two items may
 * share a target identity. Identity uses resolvedSpecId, so a spec item without a specId is keyed
 * by its own targetId. Each failure throws IllegalArgumentException, with the item index for item
 * checks, so one bad item rejects the whole batch.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/** 远端库存绝对快照校验：协议版本、目标身份、单调版本与数量字段一致性。 */
internal object GoodsInventoryRemoteSnapshotPolicy {

    fun requireValidBatch(items: List<GoodsInventoryChangedItem>, schemaVersion: Int) {
        require(schemaVersion == CURRENT_INVENTORY_SYNC_SCHEMA_VERSION) {
            "库存绝对快照协议版本无效 " +
                "expected=$CURRENT_INVENTORY_SYNC_SCHEMA_VERSION actual=$schemaVersion"
        }
        // Items are checked in order before the duplicate test, so the first invalid item's
        // message is the one reported.
        items.forEachIndexed { index, item -> requireValidItem(item, index) }
        val identities = items.map { item ->
            InventoryIdentity(
                targetType = item.targetType,
                targetId = item.targetId,
                specId = resolvedSpecId(item)
            )
        }
        require(identities.distinct().size == identities.size) { "库存绝对快照包含重复目标" }
    }

    /** 未带 specId 时，规格商品以 targetId 作为规格身份。 */
    fun resolvedSpecId(item: GoodsInventoryChangedItem): Long {
        // A positive specId wins; otherwise a spec item uses its targetId and anything else gets
        // 0, e.g. specId 0, targetId 7 and isSpec true give 7.
        return item.specId.takeIf { it > 0L } ?: item.targetId.takeIf { item.isSpec } ?: 0L
    }

    private fun requireValidItem(item: GoodsInventoryChangedItem, index: Int) {
        require(item.warningPercent in 1..100) { "库存预警比例无效 index=$index" }
        val target = GoodsInventoryTargetType.entries.firstOrNull { it.value == item.targetType }
            ?: throw IllegalArgumentException("库存绝对快照目标类型无效 index=$index")
        require(item.targetId > 0L && item.specId >= 0L) {
            "库存绝对快照目标身份无效 index=$index"
        }
        // SPEC targets and isSpec items need a positive resolved spec id, while other items pass
        // this check.
        require((target != GoodsInventoryTargetType.SPEC && !item.isSpec) || resolvedSpecId(item) > 0L) {
            "规格库存快照缺少规格身份 index=$index"
        }
        // A missing version counts as 0 and fails.
        require((item.version ?: 0) > 0) { "库存绝对快照缺少单调版本 index=$index" }
        val mode = requireNotNull(GoodsInventoryMode.fromValue(item.inventoryMode)) {
            "库存绝对快照模式无效 index=$index"
        }
        val limit = item.setCount
        val remain = requireNotNull(item.remainToday) { "库存绝对快照缺少余额 index=$index" }
        // compareTo ignores scale, so a value such as -1.00 still matches the unlimited marker.
        require(limit.compareTo(UNLIMITED_COUNT) == 0 || limit >= BigDecimal.ZERO) {
            "库存绝对快照设置数量无效 index=$index"
        }
        item.deductCount?.let { require(it >= BigDecimal.ZERO) { "库存绝对快照扣减数量无效 index=$index" } }
        item.dailyLimit?.let { require(it >= BigDecimal.ZERO) { "库存绝对快照周期上限无效 index=$index" } }
        // Unlimited stock is valid only in TOTAL mode, with an unlimited remainder and a deduction
        // that is absent or zero.
        if (limit.compareTo(UNLIMITED_COUNT) == 0) {
            require(
                mode == GoodsInventoryMode.TOTAL &&
                    remain.compareTo(UNLIMITED_COUNT) == 0 &&
                    (item.deductCount == null || item.deductCount.signum() == 0)
            ) { "无限库存快照字段不一致 index=$index" }
        } else {
            require(remain >= BigDecimal.ZERO) { "库存绝对快照余额不能为负 index=$index" }
            when (mode) {
                GoodsInventoryMode.TOTAL -> {
                    val deducted = requireNotNull(item.deductCount) {
                        "总量库存快照缺少累计扣减 index=$index"
                    }
                    require(deducted <= limit && remain <= limit) {
                        "总量库存快照超出设置数量 index=$index"
                    }
                    // The remainder must equal the limit minus the deduction after normalization,
                    // e.g. limit 10 with 3 deducted needs a remainder of 7.
                    require(GoodsInventoryQuantity.normalize(limit - deducted).compareTo(remain) == 0) {
                        "总量库存快照累计扣减与余额不一致 index=$index"
                    }
                }

                // PERIOD mode checks only the remainder against the required dailyLimit and does
                // not check deductCount.
                GoodsInventoryMode.PERIOD -> require(
                    remain <= requireNotNull(item.dailyLimit) {
                        "周期库存快照缺少周期上限 index=$index"
                    }
                ) { "周期库存快照余额超限 index=$index" }

                GoodsInventoryMode.BOTH -> {
                    val deducted = requireNotNull(item.deductCount) {
                        "组合库存快照缺少累计扣减 index=$index"
                    }
                    val periodLimit = requireNotNull(item.dailyLimit) {
                        "组合库存快照缺少周期上限 index=$index"
                    }
                    // BOTH mode bounds the deduction by setCount but the remainder by the period
                    // limit, with no equality between them.
                    require(deducted <= limit && remain <= periodLimit) {
                        "组合库存快照余额超限 index=$index"
                    }
                }
            }
        }
    }

    private data class InventoryIdentity(
        val targetType: String,
        val targetId: Long,
        val specId: Long
    )

    /**
     * Minus one marks an unlimited setCount and remainToday in the checks above.
     */
    private val UNLIMITED_COUNT = BigDecimal.ONE.negate()
}
