/*
 * Throttles publication of the online-device set. Each round it trims the names and drops blank
 * ones. It returns the result only when that differs from the last published set or the keep-alive
 * interval has elapsed, and otherwise returns null. A publish records the set and the time, and
 * reset forces the next round to publish.
 */
package com.selvero.xyxpos.sync.presence

/**
 * 设备在线表快照发布节流器。按集合变化发布，并默认约每 15 秒补发一次保活快照。
 */
internal class DevicePresenceSnapshotPublisher(
    private val keepAliveIntervalMillis: Long = DEFAULT_KEEP_ALIVE_INTERVAL_MILLIS
) {
    private val lock = Any()
    private var lastPublishedSns: Set<String>? = null
    private var lastPublishedAtMillis: Long = 0L

    init {
        require(keepAliveIntervalMillis > 0) {
            "keepAliveIntervalMillis must be greater than zero"
        }
    }

    fun snapshotForRound(
        onlineSns: Set<String>,
        nowMillis: Long
    ): Set<String>? = synchronized(lock) {
        val normalized = onlineSns
            .asSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .toSet()
        val changed = normalized != lastPublishedSns
        val dueAsKeepAlive =
            lastPublishedAtMillis <= 0L ||
                nowMillis - lastPublishedAtMillis >= keepAliveIntervalMillis
        if (!changed && !dueAsKeepAlive) return null

        lastPublishedSns = normalized
        lastPublishedAtMillis = nowMillis
        normalized
    }

    fun reset() = synchronized(lock) {
        lastPublishedSns = null
        lastPublishedAtMillis = 0L
    }

    private companion object {
        const val DEFAULT_KEEP_ALIVE_INTERVAL_MILLIS = 15_000L
    }
}
