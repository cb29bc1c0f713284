/*
 * Shows an order-change dialog for the first pending kitchen notice, but only while the host is
 * enabled and the lifecycle is at least RESUMED. An effect restarts whenever the recent notices,
 * token, settings or active flag change. It refreshes the notices on the Default dispatcher and
 * publishes the first one. It then sleeps until the earliest item batch leaves the display window,
 * and refreshes again. Each stage rechecks that the captured shop data scope token still matches,
 * so a scope change ends the loop.
 */
package com.selvero.xyxpos.kds

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.kds.dialog.KdsOrderChangeNoticeDialog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Composable
fun KdsPendingNoticeHost(
    token: ShopDataScopeToken?,
    settings: KdsStationSettings,
    enabled: Boolean,
) {
    val recentNotices by KdsNoticeCenter.dialogs.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val active = enabled && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Keying on token, settings and active drops a stale pending notice as soon as any of them
    // changes, before the effect reruns.
    val pendingNoticeState = remember(token, settings, active) { mutableStateOf<KdsPendingNotice?>(null) }

    CoreLaunchedEffect(recentNotices, token, settings, active) {
        if (!active) {
            return@CoreLaunchedEffect
        }
        val currentToken = token ?: return@CoreLaunchedEffect
        // Captured here so the check lambda, running on another dispatcher, can still see this
        // effect's cancellation.
        val execution = currentCoroutineContext()
        // Read before the refresh so the check lambda can spot a settings change made during
        // selection.
        val settingsRevision = KdsStationSettingsStore.currentRevision()
        if (ShopDataScope.captureTokenOrNull() != currentToken) {
            return@CoreLaunchedEffect
        }
        var nowMillis = System.currentTimeMillis()
        var visibleNotices = withContext(Dispatchers.Default) {
            KdsNoticeCenter.refreshDialogs(
                token = currentToken,
                settings = settings,
                nowMillis = nowMillis,
            ) {
                execution.ensureActive()
                // Abort the selection once the station settings have been changed meanwhile.
                if (settingsRevision != KdsStationSettingsStore.currentRevision()) {
                    throw CancellationException("厨房弹框筛选配置已变化")
                }
            }
        }
        // A Long.MAX_VALUE deadline means no item carries a batch time, so nothing can expire and
        // the loop stops.
        while (true) {
            if (ShopDataScope.captureTokenOrNull() != currentToken) {
                return@CoreLaunchedEffect
            }
            pendingNoticeState.value = visibleNotices.firstOrNull()
            val validUntil = KdsPendingNoticePolicy.validUntil(visibleNotices, settings)
            if (validUntil == Long.MAX_VALUE) {
                break
            }
            // The extra millisecond lands the wake-up just past the boundary, and the floor keeps
            // the delay positive once the deadline has passed; validUntil 10_000 at now 9_400
            // gives 601.
            delay((validUntil - System.currentTimeMillis() + 1L).coerceAtLeast(1L))
            if (ShopDataScope.captureTokenOrNull() != currentToken) {
                return@CoreLaunchedEffect
            }
            nowMillis = System.currentTimeMillis()
            visibleNotices = withContext(Dispatchers.Default) {
                KdsNoticeCenter.refreshDialogs(
                    token = currentToken,
                    settings = settings,
                    nowMillis = nowMillis,
                ) {
                    execution.ensureActive()
                    if (settingsRevision != KdsStationSettingsStore.currentRevision()) {
                        throw CancellationException("厨房弹框筛选配置已变化")
                    }
                }
            }
        }
    }
    // Rechecked at composition so a dismissed or replaced event, a token change or an inactive
    // host hides the dialog without waiting for the effect.
    val pendingNotice = pendingNoticeState.value
        ?.takeIf { notice ->
            active &&
                notice.token == token &&
                recentNotices.any { it.notice.eventId == notice.notice.eventId }
        }
    pendingNotice?.let { notice ->
        val dismiss = remember(notice) {
            { KdsNoticeCenter.dismiss(notice.notice.eventId) }
        }
        KdsOrderChangeNoticeDialog(
            notice = notice.notice,
            onDismiss = dismiss,
        )
    }
}
