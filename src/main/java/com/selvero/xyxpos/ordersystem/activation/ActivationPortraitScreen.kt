/*
 * Draws the portrait activation screen: a dark backdrop with an optional blurred wallpaper and a
 * translucent scrim, a status bar, a header with "POS" and the shop name, a central panel chosen
 * from the UI state, and a footer with build info and the device serial. The whole tree is
 * re-provided with an auto-size set to a 430dp design width, so every sdp and ssp value below
 * scales to portrait proportions. The shop name comes from ShopInfoManager's shared state flow,
 * and the preview exercises the import branch.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.rememberAppBackgroundImage
import com.selvero.xyxpos.ordersystem.R

/**
 * extraContent, when non-null, replaces every state-driven panel; onPrimaryAction and
 * onSecondaryAction reach only the status panel, as its sync and skip-sync callbacks, and default
 * to no-ops.
 */
@Composable
fun ActivationPortraitScreen(
    state: ActivationUiState,
    deviceSn: String,
    buildInfo: String,
    networkConnected: Boolean,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    extraContent: (@Composable () -> Unit)?,
    onPrimaryAction: () -> Unit = {},
    onSecondaryAction: () -> Unit = {},
) {
    // The outer auto-size is read before it is overridden so that its font scale factor carries
    // into the portrait sizing instead of being reset.
    val autoSize = LocalComposeAutoSize.current
    CompositionLocalProvider(
        LocalComposeAutoSize provides rememberComposeAutoSize(
            designWidthDp = 430f,
            fontScaleFactor = autoSize.fontScaleFactor,
        ),
    ) {
        // Collected with lifecycle awareness, so updates stop while the screen is not at least
        // started; a null shop or name shows as empty text.
        val shopInfoState = ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
        // When this yields null, no Image is drawn and only the solid dark background and scrim
        // remain.
        val wallpaper =
            rememberAppBackgroundImage(
                imageResId = R.drawable.activation_inactive_background,
                blurRadius = 12.dp,
            )

        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFF19191C)),
            contentAlignment = Alignment.TopStart,
        ) {
            wallpaper?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The scrim is drawn over the wallpaper to darken it (alpha 0x5C of 0xFF, about 36%
            // black).
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x5C000000)),
            )

            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 24.sdp, vertical = 16.sdp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ActivationFlowStatusBar(
                    wifiConnected = networkConnected,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(32.sdp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                   Text(
                        text = "POS",
                        color = Color.White,
                       fontSize = 32.ssp,
                    )

                        // weight(1f) gives the name all width left after "POS", and TextAlign.End
                        // pins it to the right edge, with 16 sdp of start padding as a minimum
                        // gap.
                        Text(
                            text = shopInfoState.value?.name.orEmpty(),
                            color = Color.White,
                           fontSize = 17.ssp,
                            textAlign = TextAlign.End,
                            modifier = Modifier
                               .weight(1f)
                               .padding(start = 16.sdp),
                       )
                }

                // weight(1f) lets this box take all height between the header and the footer,
                // which keeps the footer at the bottom whatever panel is shown.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .padding(vertical = 24.sdp),
                    contentAlignment = Alignment.Center,
                ) {
                    val importState = state.importState
                    // Branch order sets precedence: extraContent, then an import in progress, then
                    // an inactive device with no sync. For example, mode INACTIVE with a non-null
                    // syncState skips the inactive panel and falls through to the status panel.
                    when {
                        extraContent != null -> {
                            extraContent()
                        }
                        importState != null -> {
                            ActivationImportPanel(
                                state = importState,
                            )
                        }
                        state.mode == ActivationUiMode.INACTIVE && state.syncState == null -> {
                            // The inactive panel is laid out inside a scope given an 800dp
                            // reference width rather than the 430dp portrait width used elsewhere.
                            CorePortraitContentScope(
                                referenceWidthDp = 800f,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                ActivationInactivePanel(
                                    deviceSn,
                                )
                            }
                        }
                        else -> {
                            // Runs for every state not caught above, in compact form, with the
                            // sync and skip-sync actions wired to the primary and secondary
                            // callbacks.
                            ActivationStatusPanel(
                                state = state,
                                onRetry = onRetry,
                                onContinue = onContinue,
                                modifier = Modifier.fillMaxWidth(),
                                compact = true,
                                onSync = onPrimaryAction,
                                onSkipSync = onSecondaryAction,
                            )
                        }
                    }
                }

                // The footer also uses its compact form and receives the settings callback.
                ActivationFooter(
                    buildInfo,
                    deviceSn,
                    onOpenSettings,
                    compact = true,
                )
            }

        }
    }
}

@Preview
@Composable
private fun PortraitConnectionPreview() {
    // With importState set and extraContent null, the second branch renders the import panel
    // showing this title.
    val state =
        ActivationUiState(
            importState = ActivationImportState(title = "正在连接主 POS…"),
        )
    ActivationPortraitScreen(
        state = state,
        deviceSn = "00705531",
        buildInfo = "V1.0.0.2-DEV-OUV",
        networkConnected = true,
        onOpenSettings = {},
        onRetry = {},
        onContinue = {},
        extraContent = null,
    )
}
