package com.selvero.xyxpos.core.ui.widght

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlinx.coroutines.delay

/**
 * Elapsed seconds as "mm:ss", or "h:mm:ss" from one hour on; negative values count as 0.
 */
fun Long.toElapsedDurationCoreText(): CoreText = CoreText.raw(formatElapsedSeconds(this))

private fun formatElapsedSeconds(totalSeconds: Long): String {
    val seconds = totalSeconds.coerceAtLeast(0L)
    val hours = seconds / 3_600
    val minutes = seconds % 3_600 / 60
    val rest = seconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, rest)
    } else {
        "%02d:%02d".format(minutes, rest)
    }
}

/**
 * The current time in millis, refreshed every second while in composition.
 */
@Composable
fun rememberAutoRefreshCurrentTimeState(): State<Long> =
    produceState(initialValue = System.currentTimeMillis()) {
        while (true) {
            delay(1_000L - System.currentTimeMillis() % 1_000L)
            value = System.currentTimeMillis()
        }
    }

/**
 * Time since [startTimeMillis] (a stored date-time text), updated with [currentTimeMillisState].
 * Nothing is drawn when the start cannot be read.
 */
@Composable
fun AutoElapsedDurationText(
    startTimeMillis: String?,
    currentTimeMillisState: State<Long>,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    style: TextStyle = TextStyle.Default,
) {
    val startMillis = remember(startTimeMillis) {
        CoreTimeManager.parseStorageDateTimeMillis(startTimeMillis)
    } ?: return
    val elapsedSeconds = (currentTimeMillisState.value - startMillis) / 1_000L
    Text(
        text = formatElapsedSeconds(elapsedSeconds),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        style = style,
        maxLines = 1,
    )
}
