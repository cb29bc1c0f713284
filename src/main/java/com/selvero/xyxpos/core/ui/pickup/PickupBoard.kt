/*
 * Renders a pickup board that splits a snapshot's orders into a preparing column and a ready
 * column, with a brief call reminder drawn on top. PickupBoard builds a context for the configured
 * language and provides it, its configuration and the matching layout direction to
 * PickupBoardContent, so string lookups and right-to-left layout follow the board's language
 * rather than the device's. PickupBoardContent runs three effects: a 5-second tick while the
 * lifecycle is started, a recomputation of visible orders that reruns when the snapshot, the
 * display minutes or the tick change, and a collector of runtime calls that shows a reminder for
 * 1.5 seconds.
 */
package com.selvero.xyxpos.core.ui.pickup

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupLanguageContext
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.pickup.PickupPolicy
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.core.pickup.getDisplayNumber
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

@Composable
fun PickupBoard(
    snapshot: PickupSnapshot,
    config: PickupScreenConfig,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val baseConfiguration = LocalConfiguration.current
    // The localized context is rebuilt only when the base context, the base configuration or the
    // configured language changes. A language name that matches no supported language falls back
    // to English.
    val localizedContext = remember(context, baseConfiguration, config.language) {
        PickupLanguageContext.create(
            context = context,
            language = AppLanguage.supportedLanguages.firstOrNull { it.name == config.language }
                ?: AppLanguage.ENGLISH,
        )
    }
    // Whether layout runs right to left is taken from this localized configuration, not from the
    // device's configuration.
    val localizedConfiguration = localizedContext.resources.configuration
    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides localizedConfiguration,
        LocalLayoutDirection provides if (localizedConfiguration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            LayoutDirection.Rtl
        } else {
            LayoutDirection.Ltr
        },
    ) {
        // The content reads LocalContext.current, so its getString calls resolve against the
        // localized context provided here.
        PickupBoardContent(snapshot = snapshot, config = config, modifier = modifier)
    }
}

@Composable
private fun PickupBoardContent(
    snapshot: PickupSnapshot,
    config: PickupScreenConfig,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Holds the latest waiting and ready lists; it shows the default PickupBoardUiState until the
    // first computation finishes.
    val uiState = remember { mutableStateOf(PickupBoardUiState()) }
    // The tick is also passed to every column, so the columns receive a new value on each 5-second
    // step.
    val refreshTick = remember { mutableLongStateOf(0L) }
    // This is non-null only while a call reminder is being shown.
    val callState = remember { mutableStateOf<PickupCall?>(null) }

    // Advances every 5 s while started so the visible orders are recomputed.
    CoreLaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and restarts
        // it on return, so the tick increments at once on each restart and forces a fresh
        // recomputation.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                refreshTick.longValue += 1
                delay(5_000)
            }
        }
    }

    // Any change to these keys cancels the running pass and starts a new one, so only the newest
    // inputs produce uiState.
    CoreLaunchedEffect(snapshot, config.displayMinutes, refreshTick.longValue) {
        uiState.value = withContext(Dispatchers.Default) {
            // The time is read once per pass, so every order is judged against the same instant.
            val now = System.currentTimeMillis()
            val visibleOrders = snapshot.orders.filter { order ->
                PickupPolicy.visibleOnBoard(order, config.displayMinutes, now)
            }
            // Waiting orders keep the snapshot's order, while ready orders are sorted newest
            // readyAt first; for example, readyAt values 1000, 3000 and 2000 end up as 3000, 2000,
            // 1000.
            PickupBoardUiState(
                waiting = visibleOrders.filterNot { it.ready },
                ready = visibleOrders.filter { it.ready }.sortedByDescending { it.readyAt },
            )
        }
    }

    // The effect restarts when the shop id, sn or enabled flag changes, so the collector reads the
    // current shop id and enabled flag captured at launch.
    CoreLaunchedEffect(lifecycle, snapshot.shopId, config.sn, config.enabled) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            PickupRuntime.calls.collectIsolated { call ->
                if (!config.enabled || !PickupPolicy.canPlay(call, snapshot.shopId, System.currentTimeMillis())) return@collectIsolated
                callState.value = call
                // The finally block clears the reminder even if the delay is cancelled, for
                // example when the lifecycle stops, so a reminder cannot remain on screen.
                try {
                    delay(1_500)
                } finally {
                    callState.value = null
                }
            }
        }
    }

    // The FULL layout uses a reference width of 960 and every other layout uses 480; the columns
    // and the reminder are marked compact for any layout other than FULL.
    CorePortraitContentScope(
        referenceWidthDp = if (config.layout == PickupLayout.FULL) 960f else 480f,
        modifier = modifier.fillMaxSize(),
    ) {
        // In portrait the two columns are stacked, and weight 1 gives each half of the height. In
        // landscape they sit side by side, each taking half of the width.
        val portrait = isPortraitWindow()
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (portrait) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    PickupBoardColumn(
                        title = context.getString(R.string.pickup_preparing),
                        orders = uiState.value.waiting,
                        ready = false,
                        compact = config.layout != PickupLayout.FULL,
                        footer = context.getString(R.string.pickup_more),
                        tick = refreshTick.longValue,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        portrait = true,
                    )
                    PickupBoardColumn(
                        title = context.getString(R.string.pickup_ready),
                        orders = uiState.value.ready,
                        ready = true,
                        compact = config.layout != PickupLayout.FULL,
                        footer = context.getString(R.string.pickup_collect_hint),
                        tick = refreshTick.longValue,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        portrait = true,
                    )
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    PickupBoardColumn(
                        title = context.getString(R.string.pickup_preparing),
                        orders = uiState.value.waiting,
                        ready = false,
                        compact = config.layout != PickupLayout.FULL,
                        footer = context.getString(R.string.pickup_more),
                        tick = refreshTick.longValue,
                        modifier = Modifier.weight(1f),
                    )
                    PickupBoardColumn(
                        title = context.getString(R.string.pickup_ready),
                        orders = uiState.value.ready,
                        ready = true,
                        compact = config.layout != PickupLayout.FULL,
                        footer = context.getString(R.string.pickup_collect_hint),
                        tick = refreshTick.longValue,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // The reminder is declared after the columns inside the Box, so it is drawn over them
            // while callState holds a call.
            callState.value?.let { call ->
                PickupCallReminder(
                    number = call.getDisplayNumber(),
                    prompt = context.getString(R.string.pickup_collect_now),
                    compact = config.layout != PickupLayout.FULL,
                )
            }
        }
    }
}
