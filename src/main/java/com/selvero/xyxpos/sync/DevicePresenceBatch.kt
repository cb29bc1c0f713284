/*
 * Launches one IO coroutine per peer to check whether that device is reachable. The coroutines
 * share the manager's presenceInFlight set and presenceSlots, so overlapping batches skip a device
 * already being probed and probes wait their turn for a slot. Each probe is traced, timed and
 * logged, and its failures go to the failure log.
 */
package com.selvero.xyxpos.sync

import android.os.Trace

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncPeer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Probes each distinct peer once; peers whose probe is already running are skipped.
internal fun CoroutineScope.refreshDevicePresenceBatch(
    peers: List<SyncPeer>,
    manager: MasterSlaveSyncManager
) {
    // Peers are deduplicated by sn, keeping the first occurrence; for example, sns A, B, A launch
    // two coroutines.
    peers.distinctBy { it.profile.sn }.forEach { peer ->
        launch(Dispatchers.IO) {
            val sn = peer.profile.sn
            // add returns false when sn is already present, so a probe already running elsewhere
            // wins and this coroutine exits before taking a slot.
            if (!manager.presenceInFlight.add(sn)) return@launch
            try {
                // This is inside the outer try, so the in-flight entry is removed even if
                // acquiring throws.
                manager.presenceSlots.acquire()
                try {
                    // The time is captured before the trace starts, so the logged cost covers the
                    // probe and its error handling.
                    val startedAt = manager.elapsedRealtimeMillis()
                    Trace.beginSection("device_presence:$sn")
                    CoreLogger.perf("DevicePresenceTrace", "probe_start sn=$sn")
                    try {
                        manager.probeDevicePresence(sn)
                    } catch (error: Exception) {
                        // The error is recorded with shop, sn and address, and it is not rethrown
                        // out of this coroutine.
                        manager.devicePresenceFailureLog.failed(
                            sn,
                            "shopId=${peer.profile.shopId} sn=$sn address=${peer.location}",
                            error
                        )
                    } finally {
                        // The section is ended in finally, so begin and end stay paired whether
                        // the probe succeeds or throws.
                        Trace.endSection()
                        // online is read from the manager's reachable set after the probe, so it
                        // reflects the probe's outcome.
                        CoreLogger.perf(
                            "DevicePresenceTrace",
                            "probe_end sn=$sn online=${manager.directlyReachableDeviceSns().contains(sn)} cost=${manager.elapsedRealtimeMillis() - startedAt}ms"
                        )
                    }
                } finally {
                    manager.presenceSlots.release()
                }
            } finally {
                manager.presenceInFlight.remove(sn)
            }
        }
    }
}
