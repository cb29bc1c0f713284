/*
 * Checks a remote inventory lock request and turns it into a validated batch: the node id, owner
 * id, trigger and every lock are tested with require, so any failure throws
 * IllegalArgumentException.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/** 远端库存锁请求校验：来源节点、ownerId、触发值与锁目标。 */
internal object GoodsInventoryRemoteLockPolicy {

    private const val MAX_SOURCE_SN_LENGTH = 256
    private val OWNER_ID_PATTERN = Regex("[A-Za-z0-9._-]{1,128}")
    private val RENEW_TRIGGERS = setOf(
        "start_order_renew",
        "add_dish_renew"
    )
    private val ALLOWED_TRIGGERS = RENEW_TRIGGERS + setOf(
        "start_order_enter",
        "start_order_dispose",
        "start_order_sync",
        "add_dish_sync",
        "add_dish_dispose",
        "create_order_submit_sync",
        "create_order_pending_approval",
        "create_order_submitted",
        "append_items_submit_sync",
        "append_items_pending_approval",
        "append_items_submitted"
    )

    fun validate(
        sourceSn: String,
        payload: GoodsInventoryLockSyncPayload
    ): ValidatedRemoteInventoryLockBatch {
        val nodeId = sourceSn.trim()
        // The trimmed node id must be non-blank, at most 256 characters long and free of control
        // characters.
        require(nodeId.isNotBlank() && nodeId.length <= MAX_SOURCE_SN_LENGTH && nodeId.all { !it.isISOControl() }) {
            "库存锁来源节点无效"
        }
        val owner = payload.ownerId.trim()
        require(owner.matches(OWNER_ID_PATTERN)) { "库存锁 ownerId 无效" }
        require(payload.trigger in ALLOWED_TRIGGERS) { "库存锁 trigger 无效" }
        val targets = payload.locks.mapIndexed { index, lock ->
            require(lock.targetId > 0L) { "库存锁目标无效 index=$index" }
            require(lock.count >= BigDecimal.ZERO) { "库存锁数量无效 index=$index" }
            lock.targetType to lock.targetId
        }
        // Locks are compared as (targetType, targetId) pairs, and a repeated pair rejects the
        // whole batch.
        require(targets.distinct().size == targets.size) { "库存锁包含重复目标" }
        // The key joins the trimmed node id and owner id with a colon, e.g. "n1:o1", and renew
        // triggers set the last flag.
        return ValidatedRemoteInventoryLockBatch(
            "$nodeId:$owner",
            payload.locks.toList(),
            payload.trigger in RENEW_TRIGGERS
        )
    }
}
