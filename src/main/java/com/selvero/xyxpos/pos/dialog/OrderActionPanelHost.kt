/*
 * Places an order action panel in a dialog, using window bounds held by a shared anchor.
 * OrderActionPanelHost creates the anchor once, passes it down through a composition local and
 * writes its own window bounds into anchor.host on each layout pass. OrderActionPanel reads host
 * and rail from the anchor to choose between docking beside the rail and centering. Without an
 * enclosing host, both rectangles fall back to Rect.Zero, so the panel centers.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks

/**
 * Defaults to null, so OrderActionPanel still works outside a host and treats the missing anchor
 * as zero bounds.
 */
internal val LocalOrderActionPanelAnchor = staticCompositionLocalOf<OrderActionPanelAnchor?> { null }

/**
 * 撑满整个 POS 内容区的根包装：把自身在窗口中的位置回报给 [OrderActionPanelAnchor]，
 * 并通过 [LocalOrderActionPanelAnchor] 向下提供该锚定器。
 */
@Composable
internal fun OrderActionPanelHost(content: @Composable () -> Unit) {
    // remember keeps one anchor across recompositions, so bounds written during layout persist for
    // readers.
    val anchor = remember { OrderActionPanelAnchor() }
    CompositionLocalProvider(LocalOrderActionPanelAnchor provides anchor) {
        // These are window pixels, the same coordinates OrderActionPanel compares against rail.
        Box(Modifier.fillMaxSize().onGloballyPositioned { anchor.host = it.boundsInWindow() }) {
            content()
        }
    }
}

/**
 * 订单操作面板，渲染在 [AutoSizeDialog] 内，点击遮罩时调用 [onDismiss]。
 *
 * 形态随锚定位置切换：
 * - 侧栏已有高度、且宿主右缘与侧栏右缘相距 ≥424
 *   → 停靠在侧栏右侧、留 24 间距，顶对齐侧栏顶，宽 ≤648，高不超过侧栏高度。
 * - 否则 → 居中 modal，宽 ≤648、高 ≤970，四周留 24。
 */
@Composable
fun OrderActionPanel(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val anchor = LocalOrderActionPanelAnchor.current
    val host = anchor?.host ?: Rect.Zero
    val rail = anchor?.rail ?: Rect.Zero
    val density = LocalDensity.current
    val sdp24 = sdp(24)
    // Docking needs a rail of positive height and a gap to the host's right edge of at least 424
    // sdp; for example, rail right at 300 dp and host right at 800 dp gives 500, so the panel
    // docks.
    val hasOrder = rail.bottom - rail.top > 0f &&
        with(density) { (host.right - rail.right).toDp() } >= sdp(424)

    AutoSizeDialog(onDismiss = onDismiss) {
        val scrim = remember { MutableInteractionSource() }
        // A tap not consumed by the panel dismisses it, and the null indication draws no ripple.
        BoxWithConstraints(
            Modifier.fillMaxSize().imePadding().clickable(scrim, null, onClick = onDismiss),
        ) {
            val left: Dp = if (hasOrder) density.run { rail.right.toDp() } + sdp24 else sdp24
            // The clamp keeps the panel's top at least 24 sdp above the bottom.
            val top: Dp = if (hasOrder) density.run { rail.top.toDp() }.coerceAtMost(maxHeight - sdp24) else sdp24
            // 固定宽高（非 wrapContent）
            val panelW: Dp = minOf(
                sdp(648),
                (maxWidth - left - (if (hasOrder) sdp(0) else sdp24)).coerceAtLeast(sdp(0)),
            )
            // Docked height matches the rail but is cut to the space below top; centered height is
            // at most 970 and leaves 24 above and below.
            val panelH: Dp = if (hasOrder) minOf(density.run { (rail.bottom - rail.top).toDp() }, maxHeight - top)
            else minOf(sdp(970), maxHeight - sdp24 * 2)
            // The centered case splits the leftover width evenly; for example, maxWidth 1000 and
            // panelW 648 give 176.
            val panelLeft = if (hasOrder) left else (maxWidth - panelW) / 2
            val panelTop = if (hasOrder) top else (maxHeight - panelH) / 2
            // 半透明遮罩：从面板左缘铺到右边界，与面板同高
            Box(
                Modifier
                    .offset(panelLeft, panelTop)
                    .width(maxWidth - panelLeft)
                    .height(panelH)
                    .background(Color(0x3319191C)),
            )
            // 吸收面板内的点击，避免冒泡到遮罩而关闭面板
            Box(
                Modifier
                    .offset(panelLeft, panelTop)
                    .width(panelW)
                    .height(panelH)
                    .clip(RoundedCornerShape(sdp(10)))
                    .background(Color.White)
                    .consumeDialogContentClicks(),
            ) { content() }
        }
    }
}
