/*
 * Reloads the playlist, replaces uiState items only when they differ, and re-arms one job that
 * awaits the next schedule boundary. Each refresh is logged with its source, outcome and duration;
 * non-cancellation failures are logged and the old state is kept.
 */
package com.selvero.xyxpos.ad.ui

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal suspend fun AdMainActivity.refreshAdvertisements(source: String) {
    val start = SystemClock.elapsedRealtime()
    CoreLogger.perf("RefreshTrace", "ad_playlist_refresh start source=$source current=${uiState.items.size}")
    // The backend is forced only for an on_create refresh when ad_fixed_device_purpose is false,
    // and only by the call that wins compareAndSet; later calls pass false.
    val forceBackend = !resources.getBoolean(R.bool.ad_fixed_device_purpose) &&
        source == "on_create" &&
        AdMainActivity.startupBackendRefreshAttempted.compareAndSet(false, true)
    runCatching { repository.loadPlaylist(forceBackend) }
        .onSuccess { items ->
            val changed = uiState.items != items
            uiState = uiState.copy(items = if (changed) items else uiState.items)
            if (changed) AdRuntimePlaylistCache.update(items)
            // Cancelling first leaves at most one boundary job, and it is only relaunched while
            // RESUMED.
            scheduleJob?.cancel()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                scheduleJob = lifecycleScope.launchIsolated {
                    awaitScheduleBoundaryRefresh()
                }
            }
            CoreLogger.perf("RefreshTrace", "ad_playlist_refresh finish source=$source result=success items=${items.size} cost=${SystemClock.elapsedRealtime() - start}ms")
        }
        .onFailure {
            // Rethrown so that coroutine cancellation is not swallowed by runCatching.
            if (it is CancellationException) throw it
            CoreLogger.e("AdMainActivity", "广告列表刷新失败", it)
            CoreLogger.perf("RefreshTrace", "ad_playlist_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - start}ms")
        }
}
