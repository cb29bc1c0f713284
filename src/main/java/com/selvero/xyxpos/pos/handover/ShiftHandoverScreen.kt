/*
 * Shows the shift handover page, either from a caller-supplied state or from state the screen
 * loads itself. When no state is passed, reload triggers (the refreshSignal argument, a changed
 * shop settings revision, remote order and handover events) change a token that is pushed into a
 * conflated channel. A collector runs only while the lifecycle is RESUMED, reads that channel and
 * writes loaded state back into runtimeUiState. The chosen state then picks one of three views: a
 * loading view, an error view, or a two-pane layout. In that layout, ShiftLeftPanel shows the
 * profile and info cards, and ShiftRightPanel shows the summary, the alert bar and the session
 * cards.
 */
package com.selvero.xyxpos.pos.handover

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.base.ContentDrawTrace
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftAlertUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftInfoCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftProfileUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftSessionCardUiState
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig

import kotlinx.coroutines.channels.Channel

private const val TAG_PAGE_TRACE = "PageTrace"
/**
 * Tag for the perf log lines written when a remote sync callback forces a reload.
 */
private const val TAG_REFRESH_TRACE = "RefreshTrace"

@Composable
fun ShiftHandoverScreen(
    uiState: ShiftHandoverUiState = emptyShiftHandoverUiState,
    refreshSignal: Int = 0,
    onSessionCardClick: (ShiftSessionCardUiState) -> Unit = {}
) {
    // Any uiState not equal to emptyShiftHandoverUiState puts the screen in external mode. In that
    // mode no refresh request is sent, the collector never starts, and the passed state is shown
    // as it is.
    val useExternalUiState = uiState != emptyShiftHandoverUiState
    val context = LocalContext.current
    // Remembered once per entry into composition, so every load request started by this screen
    // receives the same entry timestamp.
    val firstEntryTime = remember { SystemClock.elapsedRealtime() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts as the empty default, so contentReady on that default decides what shows first. It is
    // only replaced through the onRuntimeUiStateLoaded callback.
    var runtimeUiState by remember { mutableStateOf(emptyShiftHandoverUiState) }
    // Bumped by a settings change and by both sync callbacks. Each bump re-keys the effect that
    // sends refresh requests, so any trigger produces a new request.
    var remoteRefreshVersion by remember { mutableIntStateOf(0) }
    val settingsVersion by ShopOrderFlowSettingsStore.revisionState.collectAsStateWithLifecycle()
    // Seeded with the revision at first composition, so the settings effect's first run does not
    // add a reload on top of the initial one. For example, if the revision is 3 on entry, nothing
    // is bumped; if it later becomes 4, the version goes up by one.
    var lastSeenSettingsVersion by remember { mutableStateOf(settingsVersion) }

    // A changed shop order-flow setting triggers a reload of the runtime data.
    CoreLaunchedEffect(settingsVersion) {
        if (lastSeenSettingsVersion != settingsVersion) {
            lastSeenSettingsVersion = settingsVersion
            remoteRefreshVersion++
        }
    }

    // Content is reported ready only in runtime mode. The detail reads "error" whenever
    // loadErrorMessage is non-blank, even if data is also present.
    ContentDrawTrace(
        pageName = "shift_handover",
        isContentReady = !useExternalUiState && runtimeUiState.contentReady,
        detail = "result=${if (runtimeUiState.loadErrorMessage.isNullOrBlank()) "success" else "error"}"
    )

    // Wrapped with rememberUpdatedState so the long-running collector started at 126 can read the
    // newest (refreshSignal, version) pair without restarting.
    val latestRefreshToken by rememberUpdatedState(refreshSignal to remoteRefreshVersion)
    // A conflated channel keeps only the newest pair. Triggers that fire during a load, or while
    // the screen is not resumed, collapse into one pending request, and trySend on it does not
    // fail for lack of space.
    val refreshRequests = remember {
        Channel<Pair<Int, Int>>(capacity = Channel.CONFLATED)
    }

    // Both callbacks only bump the version and log its new value; the reload itself happens
    // through the send effect below.
    LifecycleAwareOrderSyncObserver(
        "ShiftHandover",
        500L,
        onRemoteOrderImported = {
            remoteRefreshVersion++
            CoreLogger.perf(TAG_REFRESH_TRACE, "shift_handover_trigger source=remote_order version=$remoteRefreshVersion")
        },
        onRemoteHandoverChanged = {
            remoteRefreshVersion++
            CoreLogger.perf(TAG_REFRESH_TRACE, "shift_handover_trigger source=handover version=$remoteRefreshVersion")
        }
    )

    // Also runs on first composition, which queues the initial load, for example the pair (0, 0)
    // with default arguments. A later change to refreshSignal or to the version queues a newer
    // pair that replaces any unread one.
    CoreLaunchedEffect(useExternalUiState, refreshSignal, remoteRefreshVersion) {
        if (!useExternalUiState) {
            refreshRequests.trySend(refreshSignal to remoteRefreshVersion)
        }
    }
    // Keyed on mode and lifecycle owner, so it restarts if either changes. repeatOnLifecycle
    // cancels collection when the screen leaves RESUMED and restarts it on return, and a request
    // sent meanwhile stays waiting in the channel.
    CoreLaunchedEffect(useExternalUiState, lifecycleOwner) {
        if (useExternalUiState) return@CoreLaunchedEffect
        // Let the first frame draw before loading starts.
        withFrameNanos { }
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            collectShiftHandoverRefreshRequests(
                refreshRequests = refreshRequests,
                context = context,
                firstEntryTime = firstEntryTime,
                latestRefreshToken = { latestRefreshToken },
                currentRuntimeUiState = { runtimeUiState },
                onRuntimeUiStateLoaded = { runtimeUiState = it }
            )
        }
    }

    val resolvedUiState = when {
        useExternalUiState -> uiState
        else -> runtimeUiState
    }
    // True only when the state has no profile name, info cards, metrics or sessions. An error
    // message therefore replaces the layout only when there is nothing to show; otherwise the
    // existing data stays visible and the error is not shown.
    val isManualRefreshEmpty = resolvedUiState.profile.name.isBlank() &&
        resolvedUiState.infoCards.isEmpty() &&
        resolvedUiState.summaryMetrics.isEmpty() &&
        resolvedUiState.sessionCards.isEmpty()

    // Order matters: the not-ready check comes first, so the loading view wins even if an error
    // message is set.
    when {
        !resolvedUiState.contentReady -> {
            CoreContentLoadingView(
                modifier = Modifier.fillMaxSize(),
                color = androidx.compose.ui.graphics.Color(0xFFF5F5F5)
            )
        }

        !resolvedUiState.loadErrorMessage.isNullOrBlank() && isManualRefreshEmpty -> {
            CoreEmptyView(
                modifier = Modifier.fillMaxSize(),
                title = stringResource(com.selvero.xyxpos.core.R.string.core_common_failed_to_load_data),
                subtitle = resolvedUiState.loadErrorMessage.orEmpty()
            )
        }

        else -> {
            // The primary pane receives the left panel and the secondary pane the right panel. The
            // alert bar's action opens the unsettled order list through JumpCenter.
            CoreAdaptiveSplitLayout(
                Modifier
                    .fillMaxSize()
                    .padding(start = 24.sdp(), end = 24.sdp(), bottom = 24.sdp()),
                600f,
                null,
                0.325f,
                paneSpacing = 26f,
                primaryPane = { modifier ->
                    ShiftLeftPanel(
                        profile = resolvedUiState.profile,
                        infoCards = resolvedUiState.infoCards,
                        modifier = modifier
                    )
                },
                secondaryPane = { modifier ->
                    ShiftRightPanel(
                        uiState = resolvedUiState,
                        modifier = modifier,
                        onSessionCardClick = onSessionCardClick,
                        onAlertAction = { JumpCenter.jump(context, RouterConfig.unsettledOrderListActivityUri()) }
                    )
                }
            )
        }
    }
}

/**
 * Left column with a fixed-minimum profile header card. A second card takes all remaining height
 * and lists each info card, followed by extraSections, which lets callers append content after the
 * cards.
 */
@Composable
fun ShiftLeftPanel(
    profile: ShiftProfileUiState,
    infoCards: List<ShiftInfoCardUiState>,
    modifier: Modifier = Modifier,
    extraSections: @Composable () -> Unit = {}
) {
    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(20.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 200.sdp()),
            shape = RoundedCornerShape(10.sdp()),
            color = androidx.compose.ui.graphics.Color(0xFFFFF5EE)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.sdp(), vertical = 40.sdp()),
                horizontalArrangement = Arrangement.spacedBy(20.sdp()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The background color shows inside the circle wherever the avatar image does not
                // cover it, because the image is clipped to the same circle.
                Box(
                    modifier = Modifier
                        .size(120.sdp())
                        .clip(CircleShape)
                        .background(androidx.compose.ui.graphics.Color(0xFFE8C2A3)),
                    contentAlignment = Alignment.Center
                ) {
                    CoreRemoteAvatarImage(profile.avatarUrl, Modifier.fillMaxSize()) { }
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.sdp())) {
                    Text(
                        text = profile.name,
                        color = androidx.compose.ui.graphics.Color(0xFF19191C),
                        fontSize = 36.ssp(),
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = profile.role,
                        color = androidx.compose.ui.graphics.Color(0xFF8E8E93),
                        fontSize = 24.ssp()
                    )
                }
            }
        }
        // weight(1f) gives this card all the height the header card leaves in the column.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(10.sdp()),
            color = androidx.compose.ui.graphics.Color(0xFFF4F4F5)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.sdp()),
                verticalArrangement = Arrangement.spacedBy(20.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                infoCards.forEach { item ->
                    ShiftInfoCard(card = item)
                }
                extraSections()
            }
        }
    }
}

@Composable
fun ShiftRightPanel(
    uiState: ShiftHandoverUiState,
    modifier: Modifier = Modifier,
    onSessionCardClick: (ShiftSessionCardUiState) -> Unit = {},
    onAlertAction: () -> Unit = {}
) {
    // rememberSaveable keeps the expanded state across configuration changes. It is not reset when
    // sessionCards changes, so once expanded, later lists also show in full.
    var showAll by rememberSaveable { mutableStateOf(false) }
    // Shows at most 8 cards until expanded. For example, with 12 cards the grid shows the first 8;
    // with 8 or fewer it shows them all either way.
    val visibleSessionCards = remember(uiState.sessionCards, showAll) {
        if (showAll) uiState.sessionCards else uiState.sessionCards.take(8)
    }

    Column(
        modifier = modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(20.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        ShiftSummaryCard(
            metrics = uiState.summaryMetrics,
            operators = uiState.summaryOperators
        )
        Surface(
            modifier = Modifier
                .fillMaxSize(),
            shape = RoundedCornerShape(10.sdp()),
            color = androidx.compose.ui.graphics.Color(0xFFF4F4F5)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(20.sdp()),
                verticalArrangement = Arrangement.spacedBy(16.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                ShiftAlertBar(alert = uiState.alert, onAction = onAlertAction)
                // weight(1f) lets the grid take the height left after the alert bar and the
                // optional button row.
                ShiftSessionCardGrid(
                    cards = visibleSessionCards,
                    minCellWidth = 540.sdp(),
                    horizontalSpacing = 16.sdp(),
                    verticalSpacing = 16.sdp(),
                    modifier = Modifier.weight(1f),
                    onCardClick = onSessionCardClick
                )
                // Returning from the Column lambda skips the "show more" row. With 8 cards no
                // button appears; with 9 it appears until tapped, after which showAll hides it.
                if (showAll || uiState.sessionCards.size <= 8) {
                    return@Column
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    OutlineActionButton(
                        text = stringResource(R.string.pos_show_more),
                        onClick = { showAll = true }
                    )
                }
            }
        }
    }
}

/**
 * Draws a warning strip of prefix text, an orange highlighted value and suffix text, with an
 * optional action button. It draws nothing when all three plain text fields are blank, even if
 * prefixTextResId or suffixTextResId is set.
 */
@Composable
fun ShiftAlertBar(
    alert: ShiftAlertUiState,
    onAction: () -> Unit = {}
) {
    if (
        alert.prefixText.isBlank() &&
        alert.highlightText.isBlank() &&
        alert.suffixText.isBlank()
    ) return

    Surface(
        modifier = Modifier.heightIn(min = 82.sdp()),
        shape = RoundedCornerShape(10.sdp()),
        color = androidx.compose.ui.graphics.Color(0xFFFFF7ED)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.sdp(), vertical = 15.sdp()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_shift_handover_alert_vector),
                contentDescription = null,
                modifier = Modifier.size(32.sdp())
            )
            Spacer(modifier = Modifier.width(12.sdp()))
            Text(
                text = buildAnnotatedString {
                    // A resource id, when present, takes precedence over the plain prefix text;
                    // the suffix below follows the same rule.
                    append(alert.prefixTextResId?.let { stringResource(it) } ?: alert.prefixText)
                    withStyle(
                        SpanStyle(
                            color = androidx.compose.ui.graphics.Color(0xFFFF5C00),
                            fontWeight = FontWeight.SemiBold
                        )
                    ) {
                        // The highlighted part has no resource id alternative and always uses the
                        // plain highlightText.
                        append(alert.highlightText)
                    }
                    append(alert.suffixTextResId?.let { stringResource(it) } ?: alert.suffixText)
                },
                modifier = Modifier.weight(1f),
                color = androidx.compose.ui.graphics.Color(0xFF4A5565),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.Medium
            )
            // The button appears when either an action resource id or non-blank action text
            // exists, and the resource id wins for the label.
            if (alert.actionTextResId != null || alert.actionText.isNotBlank()) {
                OutlineActionButton(
                    text = alert.actionTextResId?.let { stringResource(it) } ?: alert.actionText,
                    onClick = onAction
                )
            }
        }
    }
}

/**
 * Called with all defaults, so the preview runs in runtime mode rather than showing a supplied
 * state.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun ShiftHandoverScreenPreview() {
    OrderSystemTheme {
        ShiftHandoverScreen()
    }
}
