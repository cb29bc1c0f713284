/*
 * Starts two independent coroutines in the given scope that keep the pickup activity's display
 * current. One collects each PickupRuntime snapshot, stores it on the activity and remaps the
 * page, and remaps the scan view too while the scan dialog is open. The other calls the runtime
 * refresh hook in a loop and remaps the same views after each success. Both coroutines write the
 * same activity fields.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class PickupOnCreateCoroutine(
    private val activity: PickupActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        scope.launchIsolated {
            PickupRuntime.snapshot.collectIsolated { snapshot ->
                activity.source = snapshot
                activity.mapPage()
                if (activity.scanDialog) {
                    activity.mapScan()
                }
            }
        }

        // Polls the host queue every 5 seconds; on failure the current display is kept.
        scope.launchIsolated {
            while (isActive) {
                try {
                    // requireNotNull throws IllegalArgumentException when no refresh hook is set,
                    // so a missing hook is logged below and retried on the next cycle.
                    requireNotNull(PickupRuntime.refresh).invoke()
                    activity.mapPage()
                    if (activity.scanDialog) activity.mapScan()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e("PickupPage", "主机队列读取失败，保留现有展示", e)
                    // Clears the loading flag, so a failed poll shows no error.
                    activity.page = activity.page.copy(loading = false)
                }
                // The pause comes after the attempt, so the first refresh runs at once.
                delay(5000)
            }
        }
    }
}
