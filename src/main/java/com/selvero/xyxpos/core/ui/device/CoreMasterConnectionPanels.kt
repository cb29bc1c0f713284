/*
 * Draws the panels shown when the master connection has a problem. CoreConnectionProgressPanel is
 * the shared column of texts around a progress bar, and CoreMandatoryUpdatePanel fills it from a
 * CoreMasterConnectionState with the bar hidden and, when a set-new action is given, a
 * CoreMasterRecoveryButton beneath. CoreMasterConnectionPresentation only holds a screen set from
 * outside, and nothing here reads it. Sizes go through sdp and ssp, so they scale with the
 * provided ComposeAutoSize.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.device.CoreMasterConnectionState
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.corebase.R

/**
 * The screen shown while the master device is unreachable; the app installs it at startup.
 * Called with whether this device is a POS (which may set a new master) and the set-new action.
 */
object CoreMasterConnectionPresentation {
    /**
     * Volatile, so an assignment made on one thread is seen by the thread that composes; it is
     * null until assigned.
     */
    @Volatile
    var screen: (@Composable (enabled: Boolean, onSetNew: () -> Unit) -> Unit)? = null
}

/**
 * Title, message and detail over a progress bar ([progress] null runs it indeterminate), with
 * optional actions below.
 */
@Composable
fun CoreConnectionProgressPanel(
    title: String,
    message: String,
    detail: String,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    progressEnabled: Boolean = true,
    actions: (@Composable () -> Unit)? = null,
) {
    // The 900 design dp cap is applied before the padding, so the padding lies inside that width.
    Column(
        modifier = modifier.widthIn(max = 900.sdp()).padding(32.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.sdp()),
    ) {
        Text(text = title, color = Color.White, fontSize = 36.ssp(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // With progressEnabled false no bar is drawn and progress is ignored.
        if (progressEnabled) {
            val barModifier = Modifier.fillMaxWidth().heightIn(min = 8.sdp())
            if (progress != null) {
                // Out-of-range values are clamped, so 1.4 draws a full bar and -0.2 an empty one.
                LinearProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = barModifier, color = Color(0xFFFF5C00))
            } else {
                LinearProgressIndicator(modifier = barModifier, color = Color(0xFFFF5C00))
            }
        }
        Text(text = message, color = Color(0xE6FFFFFF), fontSize = 24.ssp(), textAlign = TextAlign.Center)
        Text(text = detail, color = Color(0xB3FFFFFF), fontSize = 20.ssp(), textAlign = TextAlign.Center)
        // Actions sit last, after the detail text, separated by the same spacing as the texts.
        actions?.invoke()
    }
}

/**
 * The master runs a newer app version: this device must update before it can connect.
 */
@Composable
fun CoreMandatoryUpdatePanel(
    state: CoreMasterConnectionState,
    onSetNew: (() -> Unit)?,
) {
    // Blank versions show as --, and a null master version is treated as blank. A null onSetNew
    // leaves actions null, so no button is drawn.
    CoreConnectionProgressPanel(
        title = stringResource(R.string.core_master_version_mismatch),
        message = stringResource(R.string.core_master_version_update_hint),
        detail = stringResource(
            R.string.core_master_versions_format,
            state.localVersion.ifBlank { "--" },
            state.masterVersion.orEmpty().ifBlank { "--" },
        ),
        progressEnabled = false,
        actions = onSetNew?.let { action ->
            { CoreMasterRecoveryButton(action, R.string.core_device_versions_action) }
        },
    )
}

@Composable
fun CoreMasterRecoveryButton(
    onClick: () -> Unit,
    textResId: Int,
) {
    // The top padding comes before background and clickable, so that gap is neither drawn nor
    // tappable. The inner padding comes after them, so the whole rounded area, at least 320 by 72
    // design dp, takes taps.
    Box(
        modifier = Modifier
            .padding(top = 12.sdp())
            .widthIn(min = 320.sdp())
            .heightIn(min = 72.sdp())
            .background(Color(0xFFFF5C00), CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 32.sdp(), vertical = 12.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(text = stringResource(textResId), color = Color.White, fontSize = 26.ssp(), fontWeight = FontWeight.Medium)
    }
}
