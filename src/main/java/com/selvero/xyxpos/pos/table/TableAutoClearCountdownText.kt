/*
 * Shows a table's auto-clear countdown as text, resolving it from a target time and a shared clock
 * state through the countdown policy.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
internal fun TableAutoClearCountdownText(
    targetMillis: Long,
    currentTimeMillisState: State<Long>,
    color: Color
) {
    // Nothing is shown while the policy yields no countdown state.
    val state = remember(
        targetMillis,
        currentTimeMillisState
    ) {
        // Reading the clock inside derivedStateOf means this text recomposes only when the
        // resolved result changes, not on every clock update; a new target or clock state rebuilds
        // it.
        derivedStateOf {
            TableAutoClearCountdownPolicy.resolve(
                executeAtMillis = targetMillis,
                currentTimeMillis = currentTimeMillisState.value
            )
        }
    }.value ?: return

    Text(
        text = state.displayText,
        color = color,
        fontSize = ssp(20),
        fontWeight = FontWeight.Medium,
        lineHeight = ssp(24)
    )
}
