/*
 * Decides how pickup actions change a PickupFact, which orders stay on the board, and whether a
 * call broadcast may play. change raises version by one on each real change, and returns the same
 * fact when a collect or undo has nothing to do. received clears any incoming deadline, checks it
 * with canPlay, then sets a monotonic deadline that later canPlay calls use instead of wall-clock
 * age.
 */
package com.selvero.xyxpos.core.pickup

object PickupPolicy {
    // 每个字段的合法变化集中在这里。
    fun change(before: PickupFact, action: PickupAction, now: Long): PickupFact = when (action) {
        // 叫号计数溢出时明确抛出异常。
        PickupAction.CALL -> before.copy(
            version = before.version + 1L,
            callCount = Math.addExact(before.callCount, 1),
            lastCalledAt = now,
        )
        // 重复收货按当前事实拒绝，不能覆盖第一次收货时间。
        PickupAction.COLLECT -> if (before.collectedAt > 0L) {
            // Returned unchanged, so version is not raised.
            before
        } else {
            before.copy(version = before.version + 1L, collectedAt = now)
        }
        // 撤销只清当前收货标记；叫号计数和备餐事实保持不变。
        PickupAction.UNDO_COLLECT -> if (before.collectedAt == 0L) {
            before
        } else {
            before.copy(version = before.version + 1L, collectedAt = 0L)
        }
        // 备餐只写入备餐时间，不改变叫号计数。
        PickupAction.READY -> before.copy(version = before.version + 1L, manuallyReadyAt = now)
    }

    // 搜索只做部分匹配，不要求员工输入完整号码。
    fun matches(number: String, query: String): Boolean =
        number.contains(query.trim(), ignoreCase = true)

    // 已取餐的订单不显示；已备餐超过设定分钟数的订单也不再占用操作面板。
    fun visibleOnBoard(order: PickupOrder, minutes: Int, now: Long): Boolean =
        order.fact.collectedAt == 0L &&
            (minutes <= 0 || !order.ready || order.readyAt <= 0L || now - order.readyAt < minutes * 60_000L)

    // 清除外来的截止时间后，按本店和发送时刻校验收到的广播。
    fun received(call: PickupCall, shopId: Long, sentAt: Long, receivedAtNanos: Long): PickupCall? {
        val received = call.copy(playbackDeadlineNanos = null)
        if (!canPlay(received, shopId, sentAt)) return null
        // 从 15 秒播放预算中扣除发送时已耗费的时间，换算为本机单调时钟的截止时间。
        val spentMillis = sentAt - received.createdAt
        // Example: sent 4,000 ms after createdAt leaves 11,000 ms, so the deadline is
        // receivedAtNanos plus 11,000,000,000 ns.
        return received.copy(playbackDeadlineNanos = receivedAtNanos + (15_000L - spentMillis) * 1_000_000L)
    }

    // 播放前同时检查订单身份和餐厅归属，既拒绝不完整快照也拒绝跨店保留项。
    fun canPlay(call: PickupCall, shopId: Long, now: Long, nowNanos: Long = System.nanoTime()): Boolean {
        if (call.shopId != shopId || call.id.isBlank() || call.getCallNumber().isBlank() || call.createdAt <= 0L) {
            return false
        }
        call.playbackDeadlineNanos?.let { deadline ->
            val remaining = deadline - nowNanos
            // More than 15 s remaining also fails.
            return remaining in 0..15_000_000_000L
        }
        // With no deadline, age is measured by wall clock from createdAt; a future createdAt gives
        // negative elapsed and fails.
        val elapsed = now - call.createdAt
        return elapsed in 0..15_000L
    }
}
