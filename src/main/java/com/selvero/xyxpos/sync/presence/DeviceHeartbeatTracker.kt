/*
 * Keeps per-device heartbeat state keyed by sn, with every read and write guarded by one lock.
 * beginProbe records each sent heartbeat id with its send time. It counts a miss only when at
 * least probeTimeoutMillis has passed since the last counted miss. acknowledgeWithTiming and
 * recordInbound both clear the misses and pending ids and mark the device confirmed. Nothing sets
 * confirmation back to false; only remove or retainDevices drop it, along with the rest of the
 * entry.
 */
package com.selvero.xyxpos.sync.presence

/**
 * 只有专用心跳返回 ACK，或收到对端入站消息时，该设备才进入已确认互通状态。
 * 专用心跳超时只累计未确认次数，达到阈值后才标记为疑似需要恢复。
 */
internal class DeviceHeartbeatTracker(
    private val offlineMissThreshold: Int = DEFAULT_OFFLINE_MISS_THRESHOLD,
    private val nowMillisProvider: () -> Long = { System.nanoTime() / NANOS_PER_MILLISECOND },
    private val probeTimeoutMillis: Long = 5_000L
) {
    private val lock = Any()
    // Holds one entry per device. An entry is created on its first probe or inbound message and
    // lives until remove or retainDevices drops it.
    private val stateBySn = LinkedHashMap<String, PeerHeartbeatState>()

    init {
        require(probeTimeoutMillis > 0)
        require(offlineMissThreshold > 0) {
            "offlineMissThreshold must be greater than zero"
        }
    }

    fun beginProbe(
        sn: String,
        heartbeatId: String
    ): DeviceHeartbeatProbeResult {
        if (sn.isBlank() || heartbeatId.isBlank()) {
            return DeviceHeartbeatProbeResult(
                consecutiveMisses = 0,
                shouldMarkOffline = false
            )
        }
        return synchronized(lock) {
            val state = stateBySn.getOrPut(sn) { PeerHeartbeatState() }
            val nowMillis = nowMillisProvider()
            val oldMissCountedAt = state.lastMissCountedAtMillis
            // With a 5000 ms timeout, probes at 0, 3000 and 6000 give misses 0, 0 and 1, because
            // only the 6000 probe is at least 5000 ms past the last counted time of 0. With the
            // default threshold of 3, shouldMarkOffline first becomes true at the probe at 16000
            // or later.
            if (oldMissCountedAt != null &&
                nowMillis - oldMissCountedAt >= probeTimeoutMillis
            ) {
                state.consecutiveMisses += 1
                state.lastMissCountedAtMillis = nowMillis
            }
            // The first probe after a reset only starts the miss clock, so a device needs a full
            // timeout without an acknowledgement before its first miss counts.
            if (state.lastMissCountedAtMillis == null) {
                state.lastMissCountedAtMillis = nowMillis
            }
            state.pendingHeartbeatSentAtMillis[heartbeatId] = nowMillis
            // 只保留最近的若干条待确认心跳，淘汰最早发送的
            while (state.pendingHeartbeatSentAtMillis.size > MAX_PENDING_HEARTBEATS) {
                // The map keeps insertion order, so first() is the oldest sent id. Re-sending an
                // existing id updates its time but keeps its position.
                state.pendingHeartbeatSentAtMillis.remove(
                    state.pendingHeartbeatSentAtMillis.keys.first()
                )
            }
            DeviceHeartbeatProbeResult(
                consecutiveMisses = state.consecutiveMisses,
                shouldMarkOffline = state.consecutiveMisses >= offlineMissThreshold
            )
        }
    }

    fun acknowledge(sn: String, heartbeatId: String): Boolean =
        acknowledgeWithTiming(sn, heartbeatId).acknowledged

    fun acknowledgeWithTiming(
        sn: String,
        heartbeatId: String
    ): DeviceHeartbeatAckResult {
        if (sn.isBlank() || heartbeatId.isBlank()) {
            return DeviceHeartbeatAckResult(
                acknowledged = false,
                roundTripMillis = null
            )
        }
        return synchronized(lock) {
            val state = stateBySn[sn]
                ?: return DeviceHeartbeatAckResult(false, null)
            // Only ids that are still pending count. Evicted ids, and any id left after an earlier
            // acknowledgement cleared the map, return false.
            val sentAtMillis =
                state.pendingHeartbeatSentAtMillis[heartbeatId]
                    ?: return DeviceHeartbeatAckResult(false, null)
            state.pendingHeartbeatSentAtMillis.clear()
            state.consecutiveMisses = 0
            state.lastMissCountedAtMillis = null
            state.communicationConfirmed = true
            DeviceHeartbeatAckResult(
                acknowledged = true,
                roundTripMillis =
                    (nowMillisProvider() - sentAtMillis).coerceAtLeast(0L)
            )
        }
    }

    fun recordInbound(sn: String): Boolean {
        if (sn.isBlank()) return false
        return synchronized(lock) {
            val state = stateBySn.getOrPut(sn) { PeerHeartbeatState() }
            // Returns true only for the first inbound message from a device that was not yet
            // confirmed. Unlike acknowledge, this call creates an entry for a device that was
            // never probed.
            val restored = !state.communicationConfirmed
            state.pendingHeartbeatSentAtMillis.clear()
            state.consecutiveMisses = 0
            state.lastMissCountedAtMillis = null
            state.communicationConfirmed = true
            restored
        }
    }

    fun isCommunicationConfirmed(sn: String): Boolean =
        synchronized(lock) {
            stateBySn[sn]?.communicationConfirmed == true
        }

    fun communicationConfirmedSns(): Set<String> =
        synchronized(lock) {
            stateBySn
                .filterValues { it.communicationConfirmed }
                .keys
                .toSet()
        }

    fun remove(sn: String) {
        synchronized(lock) {
            stateBySn.remove(sn)
        }
    }

    fun retainDevices(sns: Set<String>) {
        synchronized(lock) {
            // Removing keys through the key view also removes their state entries.
            stateBySn.keys.retainAll(sns)
        }
    }

    private data class PeerHeartbeatState(
        val pendingHeartbeatSentAtMillis: LinkedHashMap<String, Long> = LinkedHashMap(),
        var consecutiveMisses: Int = 0,
        var communicationConfirmed: Boolean = false,
        var lastMissCountedAtMillis: Long? = null
    )

    private companion object {
        const val DEFAULT_OFFLINE_MISS_THRESHOLD = 3
        const val MAX_PENDING_HEARTBEATS = 4
        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
