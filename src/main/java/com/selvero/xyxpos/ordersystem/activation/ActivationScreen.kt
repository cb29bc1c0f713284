/*
 * Renders the device activation screen and picks its layout from the current orientation. In
 * portrait, every argument is handed to ActivationPortraitScreen. In landscape, one Box stacks
 * these layers in order: a blurred background image, tinted overlays, a status bar, a brand
 * header, a center panel and a footer. The background, the tint and the center panel are chosen
 * from ActivationUiState by three cases: inactive with no sync running, an import in progress, or
 * neither. ActivationFooter is public and takes a compact flag for smaller text and icon sizes.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.rememberAppBackgroundImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.ordersystem.R

/**
 * In the landscape layout, onPrimaryAction and onSecondaryAction reach ActivationStatusPanel as
 * its onSync and onSkipSync. They are ignored when another center panel is shown.
 */
@Composable
fun ActivationScreen(
    uiState: ActivationUiState,
    deviceSn: String,
    buildInfo: String = "--",
    networkConnected: Boolean = false,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    onPrimaryAction: () -> Unit = {},
    onSecondaryAction: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    content: (@Composable () -> Unit)? = null
) {
    val configuration = LocalConfiguration.current
    // Portrait devices use a dedicated layout.
    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        ActivationPortraitScreen(
            state = uiState,
            deviceSn = deviceSn,
            buildInfo = buildInfo,
            networkConnected = networkConnected,
            onOpenSettings = onOpenSettings,
            onRetry = onRetry,
            onContinue = onContinue,
            extraContent = content,
            onPrimaryAction = onPrimaryAction,
            onSecondaryAction = onSecondaryAction
        )
    } else {
        // An INACTIVE mode counts as inactive only while syncState is null, so an inactive device
        // that is syncing falls through to the center-panel branch.
        val isInactive = uiState.mode == ActivationUiMode.INACTIVE && uiState.syncState == null
        // An import in progress also gets the inactive background and the heavier three-layer
        // tint, even though its center panel differs.
        val showOverlay = isInactive || uiState.importState != null
        // The returned bitmap may be null. In that case no image is drawn and only the solid
        // backdrop of the outer Box shows.
        val bgPainter = rememberAppBackgroundImage(
            if (showOverlay) R.drawable.activation_inactive_background else com.selvero.xyxpos.core.R.drawable.login_password_bg,
            sampleSize = 1,
            blurRadius = 12.dp
        )
        // Box children are drawn in declaration order, so each later layer paints over the earlier
        // ones. The footer, declared last, ends up on top.
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF19191C)), contentAlignment = Alignment.TopStart) {
            bgPainter?.let {
                Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Overlay screens stack three translucent layers over the image, while the normal
            // state uses a single lighter dimming layer.
            if (showOverlay) {
                Box(modifier = Modifier.fillMaxSize().background(Color(0x66000000)))
                Box(modifier = Modifier.fillMaxSize().background(Color(0x80131326)))
                Box(modifier = Modifier.fillMaxSize().background(Color(0x3319191C)))
            } else {
                Box(modifier = Modifier.fillMaxSize().background(Color(0x5C000000)))
            }

            // No align modifier is given, so the status bar sits at the Box's TopStart content
            // alignment.
            ActivationFlowStatusBar(
                wifiConnected = networkConnected,
                modifier = Modifier.padding(start = sdp(16), top = sdp(20), end = sdp(24))
            )
            ActivationBrandHeader(
                state = uiState,
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(start = sdp(158), top = sdp(84), end = sdp(166))
            )

            // In the inactive case the caller's content is never shown; only the serial-number
            // panel appears.
            if (isInactive) {
                ActivationInactivePanel(
                    deviceSn = deviceSn,
                    modifier = Modifier.align(Alignment.Center).offset(x = sdp(-4), y = sdp(36))
                )
            } else {
                // BoxWithConstraints exposes maxHeight, the space left inside the padding, which
                // caps the status panel's height so it cannot overflow on short screens.
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize().padding(start = sdp(158), top = sdp(168), end = sdp(158), bottom = sdp(148)),
                    contentAlignment = Alignment.Center
                ) {
                    val importState = uiState.importState
                    // Center-panel precedence is caller content first, then the import panel, then
                    // the status panel. Content therefore hides import progress whenever both are
                    // present.
                    if (content != null) {
                        content()
                    } else if (importState != null) {
                        ActivationImportPanel(state = importState, modifier = Modifier.offset(y = sdp(-60)))
                    } else {
                        ActivationStatusPanel(
                            state = uiState, onRetry = onRetry, onContinue = onContinue,
                            modifier = Modifier.widthIn(max = sdp(880)).heightIn(max = maxHeight),
                            onSync = onPrimaryAction,
                            onSkipSync = onSecondaryAction
                        )
                    }
                }
            }

            ActivationFooter(
                buildInfo = buildInfo,
                deviceSn = deviceSn,
                onOpenSettings = onOpenSettings,
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = sdp(158), end = sdp(136), bottom = sdp(72))
            )
        }
    }
}

/**
 * The title is always shown. The right side shows the inactive label, or the shop name during an
 * import, or nothing at all. Its inactive test must match the one in ActivationScreen, or the
 * header and panel will disagree.
 */
@Composable
private fun ActivationBrandHeader(state: ActivationUiState, modifier: Modifier = Modifier) {
    // Collection follows the composition's lifecycle. A null shop info shows as an empty name
    // rather than failing.
    val shopInfoState = ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
    Row(modifier = modifier, horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(text = "POS", color = Color.White, fontSize = ssp(50), fontWeight = FontWeight.Bold)
        // The inactive test comes first, so an inactive state that also has an importState shows
        // the label, not the shop name.
        if (state.mode == ActivationUiMode.INACTIVE && state.syncState == null) {
            Text(
                text = stringResource(com.selvero.xyxpos.core.R.string.activation_status_inactive),
                color = Color(0xFFFF5C00),
                fontSize = ssp(30),
                fontWeight = FontWeight.Light
            )
        } else if (state.importState != null) {
            // weight(1f) gives the name all the width left after the title, and TextAlign.End
            // keeps it against the right edge.
            Text(text = shopInfoState.value?.name ?: "", modifier = Modifier.weight(1f).padding(start = sdp(40)), color = Color.White, fontSize = ssp(30), textAlign = TextAlign.End)
        }
    }
}

/**
 * With compact set, both text lines drop from ssp(28) to ssp(14). The settings icon drops from 60
 * to 36, inside a touch box of 48 instead of 60.
 */
@Composable
fun ActivationFooter(
    buildInfo: String,
    deviceSn: String,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    val settingsDescription = stringResource(com.selvero.xyxpos.corebase.R.string.core_base_settings)
    // The row's minimum height uses sdpAtLeast, the same helper that sizes the settings touch box.
    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = sdpAtLeast(60, 48f)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes all the width not used by the settings box, so long build or
        // serial strings never push the icon off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(8)), horizontalAlignment = Alignment.Start) {
            Text(text = "POS $buildInfo", color = Color(0xCCFFFFFF), fontSize = ssp(if (compact) 14 else 28))
            Text(
                text = "SN: $deviceSn",
                color = Color(0xCCFFFFFF),
                fontSize = ssp(if (compact) 14 else 28),
                fontFamily = ActivationSerialNumberFontFamily
            )
        }
        // The clickable Box, not the icon, is the touch target. In compact mode a 36 icon sits in
        // the bottom-right corner of a 48 box. The click label, Role.Button and the icon's
        // description share one string for accessibility services.
        Box(
            modifier = Modifier
                .size(sdpAtLeast(if (compact) 48 else 60, 48f))
                .clickable(
                    onClickLabel = settingsDescription,
                    role = Role.Button,
                    onClick = onOpenSettings
                ),
            contentAlignment = Alignment.BottomEnd
        ) {
            Image(
                painter = painterResource(R.drawable.ic_activation_inactive_settings),
                contentDescription = settingsDescription,
                modifier = Modifier.size(sdp(if (compact) 36 else 60))
            )
        }
    }
}

/**
 * Shows the inactive landscape layout at 1920 by 1080, with the default build info "--" in the
 * footer.
 */
@Preview(widthDp = 1920, heightDp = 1080, device = "spec:width=1920dp,height=1080dp,orientation=landscape", showBackground = true)
@Composable
private fun ActivationScreenPreview() {
    OrderSystemTheme(1920f) {
        ActivationScreen(uiState = ActivationPreviewData.inactiveState, deviceSn = "67821456", onRetry = {}, onContinue = {})
    }
}

/**
 * Shows the syncing state in a landscape viewport only 670dp tall, with an explicit build string
 * for the footer.
 */
@Preview(widthDp = 1920, heightDp = 670, device = "spec:width=1920dp,height=670dp,orientation=landscape", showBackground = true)
@Composable
private fun ActivationSyncShortScreenPreview() {
    OrderSystemTheme(1920f) {
        ActivationScreen(
            uiState = ActivationPreviewData.syncingState,
            deviceSn = "67821456",
            buildInfo = "V2.1.1",
            onRetry = {},
            onContinue = {}
        )
    }
}
