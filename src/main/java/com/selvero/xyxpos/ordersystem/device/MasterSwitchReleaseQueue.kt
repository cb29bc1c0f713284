/*
 * Records master-switch preparations and runs one background loop that releases the outstanding
 * entries kept by MasterSwitchReleaseStore. prepare marks an id as active in this process and
 * enqueues it. The Preparation it returns clears that mark on finish and then calls resume. resume
 * stores the newest request and bumps a counter, and start keeps at most one loop running. Each
 * round calls recover, skipping active ids, and repeats while the counter changed during the
 * round.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class MasterSwitchReleaseQueue(
    private val reservations: MasterSwitchReservationStore
) {

    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("MasterSwitchRelease")
    )
    /**
     * Ids whose preparation is still in progress here; recover receives active::contains so it
     * skips these.
     */
    private val active = ConcurrentHashMap.newKeySet<String>()
    /**
     * True while a loop coroutine exists; set only by compareAndSet in start and cleared in its
     * finally.
     */
    private val running = AtomicBoolean()
    private val requested = AtomicLong()
    @Volatile
    private var latestRequest: DeviceControlRequestContext? = null

    fun prepare(
        database: CoreRoomDatabase,
        request: DeviceControlRequestContext,
        id: String,
        sourceSn: String,
        targets: List<String>
    ): Preparation {
        request.requireCurrent()
        // Captured before enqueuing; finish passes this context to resume.
        val publication = request.forBackgroundPublication()
        // A second prepare for a live id fails here, before anything is enqueued.
        check(active.add(id)) { "切主准备已在本进程执行 id=$id" }
        try {
            MasterSwitchReleaseStore.enqueue(database, request.token, id, sourceSn, targets)
        } catch (error: Exception) {
            // Unmarking on a failed enqueue lets a retry with the same id pass the check.
            active.remove(id)
            throw error
        }
        return Preparation {
            // Removed before resume so the recover it triggers no longer skips this id; a failing
            // resume is only logged, leaving the stored record for a later resume.
            active.remove(id)
            try {
                resume(publication)
            } catch (error: Exception) {
                CoreLogger.e(
                    TAG,
                    "准备结束时原运行实例已失效，责任保留待重连 id=$id token=${request.token}",
                    error
                )
            }
        }
    }

    fun resume(request: DeviceControlRequestContext) {
        request.requireCurrent()
        // Written before the increment, so a loop that sees the new count also reads this request.
        latestRequest = request
        requested.incrementAndGet()
        start()
    }

    private fun start() {
        // A call made while a loop runs only relies on the bumped counter, which that loop checks
        // after its round.
        if (!running.compareAndSet(false, true)) return
        scope.launch {
            // Request counter seen at the start of the latest round; a change means another pass is needed.
            var observedEpoch = -1L
            try {
                while (true) {
                    observedEpoch = requested.get()
                    val current = latestRequest ?: break
                    try {
                        current.requireCurrent()
                        val database = CoreDatabaseManager.getDatabase()
                        // With no published role the coroutine exits at once; finally still clears
                        // running.
                        val role = current.readPublishedRole()?.localProfile?.sn
                            ?: return@launch
                        MasterSwitchReleaseStore.recover(
                            database,
                            current.token,
                            role,
                            active::contains,
                            current::requireCurrent
                        ) { id, target ->
                            if (target == role) {
                                // The target is this device's own serial, so the reservation is
                                // released locally.
                                reservations.release(current.token.shopId, id, role)
                            } else {
                                // Any other target is asked over device control, and its
                                // "released" flag becomes the result.
                                OrderSyncTaskService.requestDeviceControl(
                                    target,
                                    "RELEASE_MASTER",
                                    JSONObject().put("id", id),
                                    current
                                ).getBoolean("released")
                            }
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown to stop the loop; other failures are logged and
                        // leave the records stored.
                        throw error
                    } catch (error: Exception) {
                        CoreLogger.e(
                            TAG,
                            "原准备释放本轮失败，保留责任 token=${current.token}",
                            error
                        )
                    }
                    // If the count was 3 at the start of the round and is still 3, the loop stops;
                    // 4 means a resume arrived, so another round runs.
                    if (requested.get() == observedEpoch) break
                }
            } finally {
                running.set(false)
                // This catches a resume that bumped the count after the check above but returned
                // because running was still true.
                if (isActive && requested.get() != observedEpoch) {
                    start()
                }
            }
        }
    }

    class Preparation internal constructor(private val finishAction: () -> Unit) {
        fun finish() = finishAction()
    }

    private companion object {
        const val TAG = "MasterSwitchRelease"
    }
}
