/*
 * Shows a modal dialog saying activation needs a network connection, with a close button and a
 * button that leads to Wi-Fi settings. The public composable wraps the private content in
 * CoreDialogContentScope. The content first resolves its three strings through a helper that can
 * use a given language instead of the current locale, then lays out a Dialog, a Surface and a
 * Column. The back press and the close button both go to onDismiss, while taps outside the dialog
 * are ignored.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Passing a null language uses the current locale's strings. If onOpenWifiSettings is not supplied
 * it defaults to a no-op, so the Wi-Fi button then does nothing.
 */
@Composable
fun ActivationNetworkRequiredDialog(
    language: AppLanguage? = null,
    onDismiss: () -> Unit,
    onOpenWifiSettings: () -> Unit = {}
) {
    // The 620f given here is the same number used for the Surface width below.
    CoreDialogContentScope(620f) {
        ActivationNetworkRequiredDialogContent(language, onDismiss, onOpenWifiSettings)
    }
}

@Composable
private fun ActivationNetworkRequiredDialogContent(
    language: AppLanguage? = null,
    onDismiss: () -> Unit,
    onOpenWifiSettings: () -> Unit = {}
) {
    // All three strings go through the same helper, so the title, message and button label always
    // follow the same language choice.
    val title = activationNetworkDialogString(R.string.activation_network_required_title, language)
    val message = activationNetworkDialogString(R.string.activation_network_required_message, language)
    val wifiSettings = activationNetworkDialogString(R.string.activation_open_wifi_settings, language)

    // With dismissOnClickOutside false, tapping the scrim leaves the dialog open, but a back press
    // still calls onDismiss. With usePlatformDefaultWidth false, the Surface's own width is used
    // instead of the platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .width(sdp(620))
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(sdp(24)),
            color = Color.White,
            shadowElevation = sdp(24)
        ) {
            Column(
                modifier = Modifier.padding(sdp(32)),
                verticalArrangement = Arrangement.spacedBy(sdp(24))
            ) {
                // SpaceBetween puts the icon tile at the left edge and the close button at the
                // right edge of the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Box(
                        modifier = Modifier
                            .size(sdp(72))
                            .background(Color(0xFFFFF0E8), RoundedCornerShape(sdp(18))),
                        contentAlignment = Alignment.Center
                    ) {
                        // The icon has no content description because the title text next to it
                        // already carries the meaning.
                        Icon(
                            imageVector = Icons.Filled.WifiOff,
                            contentDescription = null,
                            modifier = Modifier.size(sdp(36)),
                            tint = Color(0xFFFF5C00)
                        )
                    }

                    // The offset moves the button 24 right and 24 up into the Column's 32 padding,
                    // so it sits nearer the corner. Offset does not change the row's measured
                    // size, so the other children keep their places.
                    CoreDialogCloseButton(
                        onClick = onDismiss,
                        modifier = Modifier.offset(x = sdp(24), y = sdp(-24))
                    )
                }

                Text(
                    text = title,
                    color = Color(0xFF141414),
                    fontSize = ssp(30),
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = message,
                    color = Color(0xFF667085),
                    fontSize = ssp(20)
                )

                // This only calls the callback and does not close the dialog, so the caller
                // decides whether opening settings also dismisses it.
                Button(
                    onClick = { onOpenWifiSettings() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(sdp(36)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF5C00),
                        contentColor = Color.White
                    ),
                    contentPadding = CoreButtonDefaults.contentPadding()
                ) {
                    CoreActionButtonText(wifiSettings)
                }
            }
        }
    }
}

// Resolves the string in the given language, or uses the current locale when none is set.
@Composable
private fun activationNetworkDialogString(id: Int, language: AppLanguage?): String {
    // stringResource is composable and cannot run inside remember's lambda. For that reason the
    // fallback is read on every composition, even when a language is set.
    val context = LocalContext.current
    val fallback = stringResource(id)
    // The cached string is recomputed when the context, language, id or fallback changes. For
    // example, switching the language from null to a value replaces the locale string with the one
    // from LanguageManager.
    return remember(context, language, id, fallback) {
        language?.let {
            LanguageManager.getTemporaryLanguageString(context, it, id)
        } ?: fallback
    }
}

/**
 * This renders the dialog on a 1920 by 1200 landscape canvas at 96 dpi.
 */
@Preview(
    name = "Activation network required dialog",
    device = "spec:width=1920dp,height=1200dp,dpi=96,orientation=landscape",
    widthDp = 1920,
    heightDp = 1200,
    showBackground = true
)
@Composable
private fun ActivationNetworkRequiredDialogPreview() {
    // The theme's design width of 1920f matches the preview's widthDp.
    OrderSystemTheme(
        designWidthDp = 1920f
    ) {
        ActivationNetworkRequiredDialog(
            onDismiss = {},
            onOpenWifiSettings = {}
        )
    }
}
