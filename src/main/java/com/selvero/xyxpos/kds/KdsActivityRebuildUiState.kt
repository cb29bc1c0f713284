/*
 * Builds the KDS screen state off the main thread from a source snapshot and the chosen filters,
 * and keeps it only if it is still current. The state is built on the default dispatcher. The
 * result is dropped if a newer build has started. A refresh is requested instead if the shop scope
 * or runtime revision has moved on. Otherwise the state is reconciled with the live selection and
 * dialog state, the activity fields are written back, and timeout speech, the display-window
 * timer, the runtime cache and a perf log follow.
 */
package com.selvero.xyxpos.kds

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsSearchUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsSourceSnapshot
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun KdsActivity.rebuildUiStateAsync(
    buildVersion: Int,
    snapshotShopId: Long,
    snapshotRevision: KdsRuntimeRevision,
    snapshot: KdsSourceSnapshot,
    serviceFilter: KdsServiceFilterType,
    stage: KdsStageTabType,
    view: KdsViewTabType,
    quickFilter: KdsQuickFilterType,
    searchState: KdsSearchUiState,
    timeoutSettings: KdsTimeoutSettings,
    stationSettings: KdsStationSettings,
    workResponsibilities: Set<KdsWorkResponsibility>,
    stationDisplayName: String,
    mergedDishGroupKey: String?
) {
    val buildScreenStartedAt = SystemClock.elapsedRealtime()
    // `runCatching` also catches cancellation, so it is rethrown to keep coroutine cancellation
    // working. Any other failure is logged and this build is abandoned, leaving the previous
    // `uiState` on screen.
    val builtState = runCatching {
        withContext(Dispatchers.Default) {
            KdsUiStateFactory.buildScreenUiState(
                snapshot,
                stage,
                view,
                serviceFilter,
                quickFilter,
                searchState,
                timeoutSettings,
                stationSettings,
                workResponsibilities,
                stationDisplayName,
                mergedDishGroupKey
            )
        }
    }.getOrElse { throwable ->
        if (throwable is CancellationException) {
            throw throwable
        }
        CoreLogger.e("KdsActivity", "KDS页面状态构建失败", throwable)
        return
    }
    // A later build has changed `uiBuildVersion`, so this result is discarded without any refresh.
    if (buildVersion != uiBuildVersion) return
    val staleShopScope = !ShopDataScope.contains(snapshotShopId)
    // The snapshot belongs to a shop scope or revision that is no longer current, so a fresh load
    // is requested instead of showing it.
    if (staleShopScope || snapshotRevision != KdsRuntimeRevision.current()) {
        scheduleRefreshKdsData("ui_revision_changed")
        return
    }
    // Reconciled against the activity's live station settings, not the ones captured for the build.
    val reconciledState = KdsOrderActionStatePolicy.reconcile(
        builtState,
        orderSelectionState,
        quantityDialogState,
        stageCompletionDialogState,
        dishActionRunning,
        this.stationSettings
    ).copy(
        // The built state is what the screen shows now, so its content counts as ready. The
        // selected merged group is read back from the detail panel below.
        contentReady = true
    )
    // These are written back so the next build reconciles against what the screen now shows.
    orderSelectionState = reconciledState.orderSelectionState
    quantityDialogState = reconciledState.quantityDialogState
    stageCompletionDialogState = reconciledState.stageCompletionDialogState
    selectedMergedDishGroupKey = reconciledState.mergedDetailPanel?.groupKey
    uiState = reconciledState
    // The token is captured after the new state is committed and passed to `saveTimeoutSpeech`,
    // which runs on IO together with `buildVersion`.
    val refreshScope = ShopDataScope.captureToken()
    launchIsolated(
        scope = lifecycleScope,
        context = Dispatchers.IO,
        block = { saveTimeoutSpeech(refreshScope, buildVersion, reconciledState) }
    )
    // Fires at the earlier of the two times; for example, a window valid until 60000 and a next
    // timeout at 45000 schedules 45000.
    displayWindowRefresh.schedule(
        minOf(
            reconciledState.displayWindowValidUntilMillis,
            reconciledState.nextTimeoutAtMillis
        )
    )
    // Cached together with the revision and shop the snapshot was built from.
    KdsRuntimeCache.update(
        snapshot,
        reconciledState,
        serviceFilter,
        snapshotRevision,
        snapshotShopId
    )
    // The cost is timed from before the build, so it also covers reconciling and scheduling.
    CoreLogger.perf(
        "RefreshTrace",
        "kds_ui_build finish version=$buildVersion cards=${builtState.orderCards.size} cost=${SystemClock.elapsedRealtime() - buildScreenStartedAt}ms"
    )
}
