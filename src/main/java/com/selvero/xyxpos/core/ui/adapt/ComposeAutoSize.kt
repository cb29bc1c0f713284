package com.selvero.xyxpos.core.ui.adapt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 屏幕适配参数：设计稿宽度为 [designWidthDp]，窗口宽度与之的比值为 [scaleFactor]；
 * 文字另乘 [fontScaleFactor]（应用内字号档位）。
 */
data class ComposeAutoSize(
    val designWidthDp: Float,
    val scaleFactor: Float,
    val fontScaleFactor: Float = 1f,
) {
    fun dp(value: Float): Dp = (value * scaleFactor).dp

    fun sp(value: Float): TextUnit = (value * scaleFactor * fontScaleFactor).sp

    fun dpAtLeast(value: Float, minDp: Float): Dp = maxOf(dp(value), minDp.dp)

    fun spAtLeast(value: Float, minSp: Float): TextUnit =
        maxOf(value * scaleFactor * fontScaleFactor, minSp).sp
}

/**
 * 1920 dp is the POS design width; BaseActivity provides the real value for each screen.
 */
val LocalComposeAutoSize = staticCompositionLocalOf { ComposeAutoSize(1920f, 1f) }

@Composable
fun currentComposeAutoSize(): ComposeAutoSize = LocalComposeAutoSize.current

/**
 * Scales against [designWidthDp] using the current window width (falling back to the screen
 * width before the window is measured).
 */
@Composable
fun rememberComposeAutoSize(designWidthDp: Float, fontScaleFactor: Float = 1f): ComposeAutoSize {
    val metricsWidth = LocalComposeWindowMetrics.current.width
    val widthDp = if (metricsWidth > 0.dp) metricsWidth.value else LocalConfiguration.current.screenWidthDp.toFloat()
    return remember(designWidthDp, fontScaleFactor, widthDp) {
        val scale = if (designWidthDp > 0f && widthDp > 0f) widthDp / designWidthDp else 1f
        ComposeAutoSize(designWidthDp, scale, fontScaleFactor)
    }
}

// sdp: design dp scaled to the window; ssp: design sp scaled to the window and the font level.

@Composable
fun Number.sdp(): Dp = LocalComposeAutoSize.current.dp(toFloat())

val Number.sdp: Dp
    @Composable get() = sdp()

@JvmName("sdpOf")
@Composable
fun sdp(value: Number): Dp = value.sdp()

@Composable
fun Number.sdpAtLeast(minDp: Float): Dp = LocalComposeAutoSize.current.dpAtLeast(toFloat(), minDp)

@Composable
fun Number.sdpAtLeast(minDp: Dp): Dp = maxOf(sdp(), minDp)

@JvmName("sdpAtLeastOf")
@Composable
fun sdpAtLeast(value: Number, minDp: Float): Dp = value.sdpAtLeast(minDp)

@Composable
fun Number.ssp(): TextUnit = LocalComposeAutoSize.current.sp(toFloat())

val Number.ssp: TextUnit
    @Composable get() = ssp()

@JvmName("sspOf")
@Composable
fun ssp(value: Number): TextUnit = value.ssp()

@Composable
fun Number.sspAtLeast(minSp: Float): TextUnit = LocalComposeAutoSize.current.spAtLeast(toFloat(), minSp)

@JvmName("sspAtLeastOf")
@Composable
fun sspAtLeast(value: Number, minSp: Float): TextUnit = value.sspAtLeast(minSp)
