package com.selvero.xyxpos.core.ui.dialog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.selvero.xyxpos.core.ui.adapt.ComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager

/**
 * 弹窗面板的底色。
 */
sealed interface DialogBackground {
    data class ColorBackground(
        val color: Color,
        val border: BorderStroke? = null,
    ) : DialogBackground
}

/**
 * Sizes are design dp (scaled with sdp). A null width or height wraps the content; the panel never
 * grows past the window.
 */
data class BaseDialogConfig(
    val dismissOnBackPress: Boolean = true,
    val scrimColor: Color = Color(0x66000000),
    val dismissOnClickOutside: Boolean = true,
    val widthDp: Float? = null,
    val heightDp: Float? = null,
    val maxWidthDp: Float? = null,
    val maxHeightDp: Float? = null,
    val minHeightDp: Float? = null,
    val cornerRadiusDp: Float = 16f,
    val contentPaddingDp: Float = 0f,
    val background: DialogBackground = DialogBackground.ColorBackground(Color.White),
)

/**
 * Taps on dialog content stop here instead of reaching the scrim behind it.
 */
fun Modifier.consumeDialogContentClicks(): Modifier =
    pointerInput(Unit) { detectTapGestures { } }

/**
 * The dialog window: full-window, undimmed (the scrim is drawn by [BaseDialog]), keeping the
 * screen's scaling. In previews the content is drawn in place.
 */
@Composable
fun AutoSizeDialog(
    onDismiss: () -> Unit,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false),
    content: @Composable () -> Unit,
) {
    val autoSize = LocalComposeAutoSize.current
    val metrics = LocalComposeWindowMetrics.current
    Dialog(onDismissRequest = onDismiss, properties = properties) {
        val window = (LocalView.current.parent as? DialogWindowProvider)?.window
        SideEffect { window?.setDimAmount(0f) }
        CompositionLocalProvider(
            LocalComposeAutoSize provides autoSize,
            LocalComposeWindowMetrics provides metrics,
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                content()
                // The dialog window covers the page, so it draws the notices raised while it is open.
                CoreProminentNoticeManager.Host()
            }
        }
    }
}

/**
 * A centred panel over a scrim. Tapping the scrim or pressing back calls [onDismiss] when the
 * [config] allows it.
 */
@Composable
fun BaseDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    config: BaseDialogConfig = BaseDialogConfig(),
    content: @Composable () -> Unit,
) {
    // Always consumes back, so a window dismissing on back (e.g. AutoSizeDialog) never sees it.
    BackHandler(onBack = { if (config.dismissOnBackPress) onDismiss() })
    val background = config.background as DialogBackground.ColorBackground
    val shape = RoundedCornerShape(config.cornerRadiusDp.sdp())
    val width = config.widthDp?.sdp()
    val height = config.heightDp?.sdp()
    val maxWidth = config.maxWidthDp?.sdp() ?: Dp.Infinity
    val maxHeight = config.maxHeightDp?.sdp() ?: Dp.Infinity
    val minHeight = config.minHeightDp?.sdp() ?: 0.dp
    val padding = config.contentPaddingDp.sdp()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(config.scrimColor)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { if (config.dismissOnClickOutside) onDismiss() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        val panelMaxWidth = minOf(maxWidth, this.maxWidth)
        val panelMaxHeight = minOf(maxHeight, this.maxHeight)
        val sizeModifier = Modifier
            .widthIn(
                min = width?.coerceAtMost(panelMaxWidth) ?: 0.dp,
                max = width?.coerceAtMost(panelMaxWidth) ?: panelMaxWidth,
            )
            .heightIn(
                min = (height ?: minHeight).coerceAtMost(panelMaxHeight),
                max = height?.coerceAtMost(panelMaxHeight) ?: panelMaxHeight,
            )
        Surface(
            modifier = modifier.then(sizeModifier).consumeDialogContentClicks(),
            shape = shape,
            color = background.color,
            border = background.border,
        ) {
            Box(modifier = Modifier.padding(padding)) {
                content()
            }
        }
    }
}

/**
 * Scales the content so that a dialog designed [widthDp] wide fits the window (with a small
 * margin); where it already fits, the screen's scaling is kept.
 */
@Composable
fun CoreDialogContentScope(
    widthDp: Float,
    content: @Composable () -> Unit,
) {
    val inherited = LocalComposeAutoSize.current
    val windowWidth = LocalComposeWindowMetrics.current.width
    val scale = if (windowWidth > 0.dp && widthDp > 0f) {
        minOf(inherited.scaleFactor, windowWidth.value * 0.94f / widthDp)
    } else {
        inherited.scaleFactor
    }
    val autoSize = remember(inherited, scale) { inherited.copy(scaleFactor = scale) }
    CompositionLocalProvider(LocalComposeAutoSize provides autoSize, content = content)
}

/**
 * A form dialog window: [content] draws its own panel, designed [widthDp] wide. While
 * [dismissOnOutsideClick] is false, neither the scrim nor back dismisses it.
 */
@Composable
fun CoreFormDialog(
    onDismiss: () -> Unit,
    widthDp: Float,
    dismissOnOutsideClick: Boolean = true,
    content: @Composable () -> Unit,
) {
    AutoSizeDialog(onDismiss = { if (dismissOnOutsideClick) onDismiss() }) {
        CoreDialogContentScope(widthDp) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { if (dismissOnOutsideClick) onDismiss() },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Box(modifier = Modifier.consumeDialogContentClicks()) {
                    content()
                }
            }
        }
    }
}

