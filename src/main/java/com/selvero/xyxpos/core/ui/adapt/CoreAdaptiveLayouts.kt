package com.selvero.xyxpos.core.ui.adapt

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * In a portrait window the content is scaled against [referenceWidthDp] (the width this box gets,
 * not the screen); in landscape it keeps the inherited scaling.
 */
@Composable
fun CorePortraitContentScope(
    referenceWidthDp: Float = 720f,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val portrait = isPortraitWindow()
    BoxWithConstraints(modifier = modifier) {
        if (!portrait) {
            content()
            return@BoxWithConstraints
        }
        val inherited = LocalComposeAutoSize.current
        val boxWidth = if (constraints.hasBoundedWidth) maxWidth.value else referenceWidthDp
        val autoSize = ComposeAutoSize(
            designWidthDp = referenceWidthDp,
            scaleFactor = if (referenceWidthDp > 0f) boxWidth / referenceWidthDp else 1f,
            fontScaleFactor = inherited.fontScaleFactor,
        )
        CompositionLocalProvider(LocalComposeAutoSize provides autoSize) {
            content()
        }
    }
}

/**
 * A box whose content is scaled against [designWidthDp] when the window is portrait.
 */
@Composable
fun CorePortraitBox(
    modifier: Modifier = Modifier,
    designWidthDp: Float = 720f,
    content: @Composable BoxScope.() -> Unit,
) {
    CorePortraitContentScope(referenceWidthDp = designWidthDp, modifier = modifier, content = content)
}

/**
 * A row that wraps its items onto further lines when they do not fit.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CoreAdaptiveFlowRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    verticalSpacing: Dp = 0.dp,
    maxLines: Int = Int.MAX_VALUE,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable FlowRowScope.() -> Unit,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalArrangement = Arrangement.spacedBy(verticalSpacing, verticalAlignment),
        maxLines = maxLines,
    ) {
        content()
    }
}

/**
 * Two panes side by side when the width holds both minimum widths (design dp, scaled with sdp);
 * otherwise one pane at a time: the primary pane, or the secondary one while
 * [compactVisibleSlot] is true (back then calls [onCompactBack]).
 *
 * The primary pane takes [primaryPaneWeight] of the width, kept between its minimum and
 * [primaryPaneMaxWidth]; the secondary pane takes the rest, but at least
 * [secondaryPaneWeight] of the width.
 */
@Composable
fun CoreAdaptiveSplitLayout(
    modifier: Modifier = Modifier,
    primaryPaneMinWidth: Float,
    primaryPaneMaxWidth: Float? = null,
    primaryPaneWeight: Float,
    secondaryPaneWeight: Float = 0f,
    secondaryPaneMinWidth: Float = 0f,
    paneSpacing: Float = 0f,
    compactVisibleSlot: Boolean = false,
    onCompactBack: (() -> Unit)? = null,
    primaryPane: @Composable (Modifier) -> Unit,
    secondaryPane: @Composable (Modifier) -> Unit,
) {
    val primaryMin = primaryPaneMinWidth.sdp()
    val primaryMax = primaryPaneMaxWidth?.sdp()
    val secondaryMin = secondaryPaneMinWidth.sdp()
    val spacing = paneSpacing.sdp()
    BoxWithConstraints(modifier = modifier) {
        val total = maxWidth
        val split = !isPortraitWindow() && total >= primaryMin + secondaryMin + spacing
        if (!split) {
            val showSecondary = compactVisibleSlot
            if (showSecondary && onCompactBack != null) {
                BackHandler(onBack = onCompactBack)
            }
            if (showSecondary) {
                secondaryPane(Modifier.fillMaxSize())
            } else {
                primaryPane(Modifier.fillMaxSize())
            }
            return@BoxWithConstraints
        }
        val available = total - spacing
        var primaryWidth = (available * primaryPaneWeight.coerceIn(0f, 1f)).coerceAtLeast(primaryMin)
        if (primaryMax != null) primaryWidth = primaryWidth.coerceAtMost(primaryMax)
        val secondaryFloor = maxOf(secondaryMin, available * secondaryPaneWeight.coerceIn(0f, 1f))
        primaryWidth = primaryWidth.coerceAtMost((available - secondaryFloor).coerceAtLeast(primaryMin))
        Row(modifier = Modifier.fillMaxSize()) {
            primaryPane(Modifier.width(primaryWidth).fillMaxHeight())
            Spacer(Modifier.width(spacing))
            Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                secondaryPane(Modifier.fillMaxSize())
            }
        }
    }
}
