/*
 * Renders one store configuration sync row as a card with a label, a coloured status pill and, for
 * a failed or timed-out status, a retry button. Tapping retry sets a local retrying flag and calls
 * onRetry. An effect then spins the refresh icon in 650 ms turns while the caller's status reads
 * WAITING or RUNNING. When the spin stops the flag is cleared, so the button either returns
 * enabled or disappears. The caller owns status; the card only reads it on each recomposition.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncStatus
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.setting.R

@Composable
internal fun StoreConfigurationSyncCard(
    label: String,
    status: StoreConfigurationSyncStatus,
    onRetry: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // FAILED and TIMED_OUT count as failed; this flag drives the border tint, whether the button
    // shows and whether it is enabled.
    val failed = status == StoreConfigurationSyncStatus.FAILED ||
        status == StoreConfigurationSyncStatus.TIMED_OUT
    // Set only by the button click and cleared only in the effect's finally block, so it outlives
    // recompositions but not removal from composition.
    var retrying by remember { mutableStateOf(false) }
    // This when has no else branch, so every status must be listed here; a new status will not
    // compile until it gets a string.
    val statusText = when (status) {
        StoreConfigurationSyncStatus.WAITING -> R.string.setting_store_sync_waiting
        StoreConfigurationSyncStatus.RUNNING -> R.string.setting_store_sync_running
        StoreConfigurationSyncStatus.SUCCEEDED -> R.string.setting_store_sync_completed
        StoreConfigurationSyncStatus.FAILED -> R.string.setting_store_sync_step_failed
        StoreConfigurationSyncStatus.TIMED_OUT -> R.string.setting_store_sync_result_timeout
        StoreConfigurationSyncStatus.NOT_APPLICABLE -> R.string.setting_store_sync_not_applicable
    }
    // The first value is the pill background and the second is the pill text colour.
    val statusColors = when (status) {
        StoreConfigurationSyncStatus.WAITING,
        StoreConfigurationSyncStatus.NOT_APPLICABLE,
        -> colors.surfaceContainerHigh to colors.onSurfaceVariant

        StoreConfigurationSyncStatus.RUNNING -> {
            colors.primary.copy(alpha = 0.12f) to Color(0xFF9A3412)
        }

        StoreConfigurationSyncStatus.SUCCEEDED -> {
            // The SUCCEEDED text colour sits 34% of the way from primary toward onSurface.
            colors.primary.copy(alpha = 0.12f) to
                lerp(colors.primary, colors.onSurface, 0.34f)
        }

        StoreConfigurationSyncStatus.FAILED,
        StoreConfigurationSyncStatus.TIMED_OUT,
        -> colors.errorContainer to colors.onErrorContainer
    }
    // One shape serves both background and border so their corners line up.
    val shape = RoundedCornerShape(16.sdp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 124.sdp)
            .background(colors.surfaceContainerLowest, shape)
            .border(
                1.sdp,
                if (failed) colors.error.copy(alpha = 0.23f) else colors.outlineVariant,
                shape,
            )
            .padding(start = 18.sdp, top = 8.sdp, end = 6.sdp, bottom = 8.sdp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.sdp),
    ) {
        // Weight 1 gives the text column all width left over after the fixed-size button.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.sdp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = colors.onSurface,
                fontSize = 20.ssp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(statusText),
                modifier = Modifier
                    .background(statusColors.first, RoundedCornerShape(12.sdp))
                    .padding(horizontal = 9.sdp, vertical = 4.sdp),
                color = statusColors.second,
                fontSize = 16.ssp,
            )
        }
        // Checking retrying keeps the button composed once the status leaves the failed states, so
        // the spin is not cut off when the caller moves to WAITING or RUNNING.
        if (failed || retrying) {
            val retryLabel = stringResource(com.selvero.xyxpos.core.R.string.core_common_retry)
            // Remembered inside this conditional, so the value is dropped when the block leaves
            // composition and starts again at 0 next time.
            val rotation = remember { Animatable(0f) }
            if (retrying) {
                // rememberUpdatedState lets the long-running effect, keyed on Unit, read the
                // latest status without being restarted.
                val retryPending by rememberUpdatedState(
                    status == StoreConfigurationSyncStatus.WAITING ||
                        status == StoreConfigurationSyncStatus.RUNNING,
                )
                CoreLaunchedEffect(Unit) {
                    try {
                        rotation.snapTo(0f)
                        // Keep spinning while the retried sync is still pending.
                        while (true) {
                            // Each turn animates 0 to 360 over 650 ms. For example, if status
                            // becomes RUNNING and then SUCCEEDED 1 s after the tap, turn one ends
                            // at 650 ms while still pending. Turn two ends near 1300 ms with
                            // nothing pending, so the loop breaks. If status is still FAILED when
                            // turn one ends, the spin stops after that single turn.
                            rotation.animateTo(360f, tween(650, easing = LinearEasing))
                            if (retryPending) {
                                // While still pending, one more frame passes before the status is
                                // checked again.
                                withFrameNanos { }
                            }
                            if (!retryPending) {
                                break
                            }
                            // Snapping from 360 back to 0 looks identical on screen, so the spin
                            // appears continuous.
                            rotation.snapTo(0f)
                        }
                    } finally {
                        // Runs after the break and also if the loop ends with an exception, so
                        // retrying does not stay true.
                        retrying = false
                    }
                }
            }
            // Enabled only while failed and not already retrying, so taps during a spin do not
            // call onRetry again.
            IconButton(
                modifier = Modifier
                    .size(56.sdpAtLeast(48f))
                    .semantics { contentDescription = retryLabel },
                enabled = failed && !retrying,
                onClick = {
                    retrying = true
                    onRetry()
                },
            ) {
                Box(
                    modifier = Modifier
                        .size(40.sdpAtLeast(26f))
                        .background(colors.primary, RoundedCornerShape(12.sdp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The null description avoids a duplicate announcement, since the button's
                    // semantics already carries the retry label. Reading rotation inside
                    // graphicsLayer updates the layer without recomposing the icon.
                    Icon(
                        imageVector = Icons.Filled.Refresh,
                        contentDescription = null,
                        modifier = Modifier
                            .size(26.sdpAtLeast(16f))
                            .graphicsLayer { rotationZ = rotation.value },
                        tint = Color.White,
                    )
                }
            }
        }
    }
}
