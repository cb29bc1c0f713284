/*
 * Sends are serialised per target sn by a ReentrantLock, created on first use and then kept in a
 * concurrent map. runExclusive waits up to 250 ms and returns false on timeout, so false can mean
 * a timeout or the block's own false. tryRunExclusive takes its own wait, where zero means no
 * wait, and returns null when the lock stays busy.
 */
package com.selvero.xyxpos.sync.order

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

class OrderSyncTargetSendGate {
    private val locksByTarget = ConcurrentHashMap<String, ReentrantLock>()

    fun runExclusive(targetSn: String, block: () -> Boolean): Boolean {
        val lock = lockFor(targetSn)
        if (!lock.tryLock(SEND_LOCK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) return false
        return try {
            block()
        } finally {
            lock.unlock()
        }
    }

    fun tryRunExclusive(targetSn: String, waitMillis: Long, block: () -> Boolean): Boolean? {
        require(waitMillis >= 0L) { "发送锁等待时间不能为负数" }
        val lock = lockFor(targetSn)
        val acquired = when {
            waitMillis == 0L -> lock.tryLock()
            else -> lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)
        }
        if (!acquired) return null
        return try {
            block()
        } finally {
            lock.unlock()
        }
    }

    private fun lockFor(targetSn: String): ReentrantLock {
        require(targetSn.isNotBlank()) { "目标节点不能为空" }
        return locksByTarget.getOrPut(targetSn) { ReentrantLock() }
    }

    private companion object {
        const val SEND_LOCK_TIMEOUT_MILLIS = 250L
    }
}
