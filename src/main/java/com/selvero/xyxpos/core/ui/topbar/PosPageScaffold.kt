/*
 * Lays out POS pages as a top bar above a body that fills the remaining height, and builds the
 * shared top bar whose layout follows the window's shape and width. PosPageScaffold places topBar
 * and then content in a Column, and wraps each call in a flow-trace span when CoreFlowTrace is
 * enabled. PosTopBar picks one of three layouts: a portrait column inside
 * CorePortraitContentScope, a stacked column when the window is below the scaled inline threshold,
 * or a single row. All three hand the right-hand system area to PosTopBarTrailingContent, which
 * forwards clicks and search text as PosTopBarAction values through onAction. A compact flag
 * switches colors, sizes and spacing from the white-foreground default to a dark-ink compact
 * scheme.
 */
package com.selvero.xyxpos.core.ui.topbar

import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.base.flowTraceLayout
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.battery.CoreBatteryIndicator
import com.selvero.xyxpos.core.ui.battery.CoreBatteryState
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.time.rememberShopBusinessDayText
import com.selvero.xyxpos.core.util.CoreTimeManager

/**
 * Unscaled design width: resolvePosTopBarInlineThreshold multiplies it by the auto-size scale
 * factor, so a factor of 0.5 gives 560.dp, the value passed to shouldStackTopBar.
 */
private const val TOP_BAR_INLINE_DESIGN_WIDTH = 1120f
/**
 * Unscaled diameter of a non-compact status chip, scaled the same way: a factor of 0.75 gives
 * 48.dp.
 */
private const val TOP_BAR_STATUS_CHIP_DESIGN_SIZE = 64f
/**
 * Compact palette: ink for text and for available icons, a pale fill for available chips, and red
 * for unavailable ones.
 */
private val CompactTopBarInk = Color(0xFF4B5260)
private val CompactTopBarStatusBackground = Color(0xFFF3F4F7)
private val CompactTopBarWarning = Color(0xFFC83C2D)

@Composable
/**
 * POS页面脚手架。
 * - 统一商业页面的“顶栏 + 内容”上下布局。
 * - 顶栏固定在顶部，内容区输出在当前剩余空间中。
 */
fun PosPageScaffold(
    topBar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // fillMaxSize gives the column a bounded height, so the weighted body Box below can claim
    // everything left after the top bar.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 启用链路追踪时记录顶栏组合耗时
        if (!CoreFlowTrace.isEnabled) {
            topBar()
        } else {
            // A span is opened only when LocalFlowTrace provides a trace; without one, topBar
            // still runs but is not timed.
            val topBarTrace = LocalFlowTrace.current
            val topBarTiming = if (CoreFlowTrace.isEnabled && topBarTrace != null) {
                topBarTrace.beginSpan("pos.topbar.compose")
            } else {
                null
            }
            topBar()
            // endSpan runs only for a span that was actually begun, so begin and end calls stay
            // paired around the topBar() call.
            if (topBarTrace != null && topBarTiming != null) {
                topBarTrace.endSpan(topBarTiming)
            }
        }
        // weight(1f) gives the body all remaining column height, and flowTraceLayout tags its
        // layout under "pos.body".
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .flowTraceLayout(LocalFlowTrace.current, "pos.body"),
            contentAlignment = Alignment.TopStart,
        ) {
            // 启用链路追踪时记录内容区组合耗时
            if (!CoreFlowTrace.isEnabled) {
                content()
            } else {
                // Same pairing as for the top bar: content is timed only when a trace is present.
                val bodyTrace = LocalFlowTrace.current
                val bodyTiming = if (CoreFlowTrace.isEnabled && bodyTrace != null) {
                    bodyTrace.beginSpan("pos.body.compose")
                } else {
                    null
                }
                content()
                if (bodyTrace != null && bodyTiming != null) {
                    bodyTrace.endSpan(bodyTiming)
                }
            }
        }
    }
}

@Composable
/**
 * POS顶栏统一壳。
 * - 统一左重右轻的顶部布局，不再让各页自行决定日期、状态和头像的布局。
 * - 宽屏保持单行；窄屏可把左侧业务头部和右侧系统区拆成两行显示。
 */
fun PosTopBar(
    state: PosTopBarState,
    onAction: (PosTopBarAction) -> Unit,
    modifier: Modifier = Modifier,
    compactPortrait: Boolean = false,
    businessDayText: @Composable () -> String = { rememberShopBusinessDayText("MM-dd").orEmpty() },
    leadingContent: @Composable () -> Unit = {},
) {
    // windowMetrics is used only by the non-portrait branch below.
    val windowMetrics = LocalComposeWindowMetrics.current
    val traceModifier = modifier.flowTraceLayout(LocalFlowTrace.current, "pos.topbar")
    // The portrait branch returns early, so the inline-threshold check below applies only to
    // non-portrait windows.
    if (isPortraitWindow()) {
        val rootModifier = traceModifier
            .fillMaxWidth()
            .then(if (compactPortrait) Modifier.background(Color.White) else Modifier)
        CorePortraitContentScope(
            900f,
            modifier = rootModifier,
        ) {
            // compactPortrait tightens the layout: 24 sdp horizontal padding through sdpAtLeast
            // with 10f, 8 sdp vertical padding and a 4 sdp row gap, against 20, 16 and 16
            // otherwise.
            val horizontalPadding = if (compactPortrait) sdpAtLeast(24, 10f) else sdp(20)
            val verticalPadding = if (compactPortrait) sdp(8) else sdp(16)
            val rowGap = if (compactPortrait) 4 else 16
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = horizontalPadding, vertical = verticalPadding),
                verticalArrangement = Arrangement.spacedBy(sdp(rowGap)),
                horizontalAlignment = Alignment.Start,
            ) {
                leadingContent()
                // In compact portrait, an empty status list drops the whole trailing area,
                // including search, date, avatar and clock. Non-compact portrait always shows it.
                if (!compactPortrait || state.statusItems.isNotEmpty()) {
                    PosTopBarTrailingContent(
                        state = state,
                        onAction = onAction,
                        businessDayText = businessDayText,
                        modifier = Modifier.fillMaxWidth(),
                        compact = compactPortrait,
                    )
                }
            }
        }
        return
    }
    // The threshold follows the auto-size factor, so the width at which the bar stacks scales with
    // the UI.
    val inlineThreshold = resolvePosTopBarInlineThreshold(currentComposeAutoSize().scaleFactor)
    if (windowMetrics.shouldStackTopBar(inlineThreshold)) {
        // Stacked layout: the leading content gets its own full-width row, and the trailing area
        // sits below it.
        Column(
            modifier = traceModifier
                .fillMaxWidth()
                .padding(start = sdp(16), top = sdp(22), end = sdp(16), bottom = sdp(22)),
            verticalArrangement = Arrangement.spacedBy(sdp(14)),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                leadingContent()
            }
            PosTopBarTrailingContent(
                state = state,
                onAction = onAction,
                businessDayText = businessDayText,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    } else {
        // Single-row layout: the leading Box takes weight(1f), so the trailing area keeps its
        // natural width at the end. A spacer of sdpAtLeast(18, 12f) separates the two.
        Row(
            modifier = traceModifier
                .fillMaxWidth()
                .padding(start = sdp(16), top = sdp(22), end = sdp(16), bottom = sdp(22)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                leadingContent()
            }
            Spacer(
                modifier = Modifier.width(sdpAtLeast(18, 12f)),
            )
            PosTopBarTrailingContent(
                state = state,
                onAction = onAction,
                businessDayText = businessDayText,
            )
        }
    }
}

fun resolvePosTopBarInlineThreshold(scaleFactor: Float): Dp {
    // A negative factor is clamped to zero, so the result is never a negative Dp.
    return (TOP_BAR_INLINE_DESIGN_WIDTH * scaleFactor.coerceAtLeast(0f)).dp
}

fun resolvePosTopBarStatusChipSize(scaleFactor: Float): Dp {
    // Same clamping as the inline threshold; a factor of 1 gives the full 64.dp.
    return (TOP_BAR_STATUS_CHIP_DESIGN_SIZE * scaleFactor.coerceAtLeast(0f)).dp
}

@Composable
/**
 * 顶栏右侧统一区域。
 * - 统一承接搜索框、业务日期、状态、头像和时间。
 * - 这块区域始终保持右对齐，避免不同页面各自摆位置。
 */
private fun PosTopBarTrailingContent(
    state: PosTopBarState,
    onAction: (PosTopBarAction) -> Unit,
    businessDayText: @Composable () -> String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // CenterEnd pushes the row to the right edge whenever the caller passes a wider modifier, as
    // the portrait and stacked layouts do with fillMaxWidth.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.CenterEnd,
    ) {
        val itemSpacing = if (compact) 8 else 18
        // Child order sets the visual order: search, business date, status chips, avatar, then
        // time.
        CoreAdaptiveFlowRow(
            horizontalArrangement = Arrangement.spacedBy(sdp(itemSpacing)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (state.searchVisible) {
                PosTopBarSearchChip(
                    hint = state.searchHint,
                    onClick = remember(onAction) { { onAction(PosTopBarAction.SearchClick) } },
                    onTextChange = remember(onAction) {
                        { keyword: String -> onAction(PosTopBarAction.SearchTextChange(keyword)) }
                    },
                )
            }
            // The foreground is passed as an ARGB Int: dark ink in compact mode, near-white
            // otherwise.
            PosTopBarDateClock(
                compact = compact,
                foreground = if (compact) CompactTopBarInk.toArgb() else Color(0xFFF6F6F6).toArgb(),
                businessDayText = businessDayText,
            )
            // One live chip per status item, in list order.
            state.statusItems.forEach { item ->
                PosTopBarLiveStatusChip(
                    item = item,
                    onAction = onAction,
                    compact = compact,
                )
            }
            if (state.accountAvatarVisible) {
                PosTopBarAvatar(
                    avatarText = state.avatarText,
                    avatarUrl = state.avatarUrl,
                )
            }
            PosTopBarTimeClock(compact = compact)
        }
    }
}

@Composable
/**
 * 顶栏状态圆点。
 * - 右上角可挂未处理事项计数，统一由空值状态驱动。
 */
fun PosTopBarStatusChip(
    item: PosTopBarStatusUiState,
    onClick: () -> Unit,
    compact: Boolean = false,
) {
    // The status key decides the indicator: "power" uses the battery view, and other keys go
    // through toStatusIcon or the item's connection icon resource.
    val iconKey = item.statusKey
    val usesPowerIndicator = iconKey == "power"
    val icon = iconKey.toStatusIcon()
    val connectionIconRes = item.connectionIconResource()
    // With no battery key, no vector icon and no connection resource, nothing is composed, not
    // even empty space.
    if (!usesPowerIndicator && icon == null && connectionIconRes == null) return

    val contentDescription = item.statusContentDescription()
    // Compact chips use sdpAtLeast(64, 24f). Non-compact chips scale from
    // TOP_BAR_STATUS_CHIP_DESIGN_SIZE.
    val chipVisualSize = if (compact) {
        sdpAtLeast(64, 24f)
    } else {
        resolvePosTopBarStatusChipSize(currentComposeAutoSize().scaleFactor)
    }
    val isConnectionChip = iconKey == "server_push" ||
        iconKey == "master_link" ||
        iconKey == "network"
    // Non-compact example: an unavailable "approval" chip gets translucent red 0x99C93C2E, while
    // an unavailable "network" chip keeps the faint white fill, so connection chips never turn red
    // here.
    val containerColor = when {
        compact && item.available -> CompactTopBarStatusBackground
        compact -> Color(0xFFFFEEE9)
        !isConnectionChip && !item.available -> Color(0x99C93C2E)
        else -> Color(0x26FFFFFF)
    }
    // Non-compact content is always white. Compact content turns warning red only when the item is
    // unavailable.
    val contentColor = when {
        !compact -> Color.White
        !item.available -> CompactTopBarWarning
        else -> CompactTopBarInk
    }
    // In compact mode the tap area is wider than the circle (94 versus 64 sdp). Non-compact touch
    // and visual sizes are equal.
    val touchWidth = if (compact) sdpAtLeast(94, 44f) else chipVisualSize
    val touchHeight = chipVisualSize
    Box(
        modifier = Modifier
            .width(touchWidth)
            .height(touchHeight)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(chipVisualSize)
                .clip(CircleShape)
                .background(containerColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // Precedence is the battery view, then a connection resource, then a vector icon, so a
            // connection resource wins over a matching vector key.
            if (usesPowerIndicator) {
                // A null batteryState falls back to a default CoreBatteryState instead of hiding
                // the indicator.
                CoreBatteryIndicator(
                    state = item.batteryState ?: CoreBatteryState(),
                    normalColor = contentColor,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .width(sdp(32))
                        .height(sdp(18)),
                )
            } else if (connectionIconRes != null) {
                // Non-compact mode uses Color.Unspecified, which keeps the drawable's own colors.
                // Compact mode tints the drawable with contentColor.
                Icon(
                    painter = painterResource(connectionIconRes),
                    contentDescription = contentDescription,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(sdp(32)),
                    tint = if (compact) contentColor else Color.Unspecified,
                )
            } else if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = contentDescription,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(sdp(28)),
                    tint = contentColor,
                )
            }
        }
        // A null or non-positive count shows no badge. A count of 5 shows "5", and 150 is capped
        // to "99+".
        val badgeCount = item.badgeCount ?: 0
        if (badgeCount > 0) {
            val badgeText = if (badgeCount > 99) "99+" else badgeCount.toString()
            // The badge aligns to the TopEnd of the outer touch box, not of the circle, so in
            // compact mode it sits at the edge of the wider tap area.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .height(sdp(26))
                    .widthIn(min = sdp(26))
                    .clip(CircleShape)
                    .background(Color(0xFFE53935))
                    .padding(horizontal = sdp(5)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = badgeText,
                    color = Color.White,
                    fontSize = ssp(15),
                    lineHeight = ssp(15),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Only "approval" and "recovery" map to vector icons. Every other key, including the connection
 * and power keys, returns null.
 */
private fun String.toStatusIcon(): ImageVector? = when (this) {
    "approval" -> Icons.AutoMirrored.Filled.Assignment
    "recovery" -> Icons.Filled.Restore
    else -> null
}

@Composable
private fun PosTopBarStatusUiState.statusContentDescription(): String {
    // Connection keys pick their connected or disconnected string from available. Unknown keys
    // give an empty description.
    return when (statusKey) {
        "approval" -> stringResource(R.string.core_top_bar_pending_review)
        "recovery" -> stringResource(R.string.core_top_bar_recovery_tasks)
        "network" -> if (available) {
            stringResource(R.string.core_top_bar_network_connected)
        } else {
            stringResource(R.string.core_top_bar_network_disconnected)
        }
        "server_push" -> if (available) {
            stringResource(R.string.core_top_bar_server_connected)
        } else {
            stringResource(R.string.core_top_bar_server_disconnected)
        }
        "master_link" -> if (available) {
            stringResource(R.string.core_top_bar_master_connected)
        } else {
            stringResource(R.string.core_top_bar_master_disconnected)
        }
        "power" -> batteryStatusContentDescription()
        else -> ""
    }
}

@Composable
private fun PosTopBarStatusUiState.batteryStatusContentDescription(): String {
    // Missing battery state falls back to the default state. A battery that is not present is
    // described as external power; otherwise the level is passed as the format argument of the
    // charging or level string.
    val battery = batteryState ?: CoreBatteryState()
    return when {
        !battery.present -> stringResource(R.string.core_top_bar_external_power)
        battery.charging -> stringResource(R.string.core_top_bar_battery_charging, battery.level)
        else -> stringResource(R.string.core_top_bar_battery_level, battery.level)
    }
}

@Composable
private fun PosTopBarAvatar(
    avatarText: String,
    avatarUrl: String?,
) {
    // A fixed 76 sdp circle with a faint white fill. avatarText is composed centered inside the
    // content lambda passed to CoreRemoteAvatarImage along with avatarUrl.
    Box(
        modifier = Modifier
            .size(sdp(76))
            .clip(CircleShape)
            .background(Color(0x26FFFFFF)),
        contentAlignment = Alignment.TopStart,
    ) {
        CoreRemoteAvatarImage(
            avatarUrl,
            Modifier.fillMaxSize(),
        ) {
            Text(
                text = avatarText,
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = ssp(25),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun PosTopBarTimeClock(compact: Boolean) {
    // Collecting the shop time-zone state with lifecycle awareness recomposes this clock when the
    // zone changes, so the update block can apply the new zone.
    val shopTimeZoneIdState = CoreTimeManager.shopTimeZoneIdState.collectAsStateWithLifecycle()
    // Compact text is sspAtLeast(25, 11f) in dark ink. The default is ssp(26) in white. The size
    // is converted to pixels for the platform TextClock.
    val textSize = if (compact) sspAtLeast(25, 11f) else ssp(26)
    val textColor = if (compact) CompactTopBarInk.toArgb() else Color.White.toArgb()
    val textSizePx = with(LocalDensity.current) { textSize.toPx() }
    val verticalSize = sdpAtLeast(64, if (compact) 24f else 48f)
    // factory runs once per view and captures only the initial values. Later changes to zone,
    // color or size reach the view only through update.
    AndroidView(
        modifier = Modifier.height(verticalSize),
        factory = { context ->
            TextClock(context).apply {
                timeZone = shopTimeZoneIdState.value
                // Both formats are set to "HH:mm", so the clock shows 24-hour time whatever the
                // device's 12/24-hour setting.
                format12Hour = "HH:mm"
                format24Hour = "HH:mm"
                setTextColor(textColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                isSingleLine = true
                includeFontPadding = false
                ellipsize = TextUtils.TruncateAt.END
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
        },
        update = { clock ->
            if (clock.timeZone != shopTimeZoneIdState.value) {
                clock.timeZone = shopTimeZoneIdState.value
            }
            if (clock.currentTextColor != textColor) {
                clock.setTextColor(textColor)
            }
            if (clock.textSize != textSizePx) {
                clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            }
        },
    )
}
