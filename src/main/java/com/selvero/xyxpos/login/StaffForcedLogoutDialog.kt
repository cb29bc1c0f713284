/*
 * Shows a modal telling a staff member that their account was signed out on this device, naming
 * the device reported in the StaffForcedLogoutNotice. The composable passes its layout to
 * BaseDialog and forwards the LoginUserUiState to an identity card. The caller controls whether
 * the dialog is shown and hears about closing only through onDismiss, which both the corner close
 * button and the bottom action button call.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.data.staff.StaffForcedLogoutNotice
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Stateless: it keeps no remembered state, so showing or hiding it is entirely up to the caller.
 */
@Composable
fun StaffForcedLogoutDialog(
    notice: StaffForcedLogoutNotice,
    user: LoginUserUiState,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Falls back to a generic label when the other device did not report a name
    val opponentName = notice.loginDeviceName.ifBlank {
        stringResource(R.string.login_other_device)
    }

    // Outside taps and back presses are configured not to dismiss, so the notice stays until the
    // user presses one of the two buttons. Sizes are passed as plain floats, not Dp values.
    BaseDialog(
        onDismiss = onDismiss,
        modifier = modifier,
        config = BaseDialogConfig(
            background = DialogBackground.ColorBackground(Color.White),
            maxWidthDp = 760f,
            cornerRadiusDp = 24f,
            dismissOnClickOutside = false,
            dismissOnBackPress = false
        )
    ) {
        // A Box lets the close button float over the top-end corner of the content column instead
        // of needing a row of its own.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            CoreDialogCloseButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = sdp(8), end = sdp(8))
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(sdp(40)),
                verticalArrangement = Arrangement.spacedBy(sdp(24)),
                horizontalAlignment = Alignment.Start
            ) {
                // The 64 sdp end padding keeps the title clear of the close button, which sits 8
                // sdp from the top-end corner of the same Box.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(end = sdp(64)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The content description is null because the title text beside it already
                    // states the event for accessibility services.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Logout,
                        contentDescription = null,
                        modifier = Modifier.size(sdp(48)),
                        tint = Color(0xFFFF5C00)
                    )
                    Text(
                        text = stringResource(R.string.login_signed_out),
                        color = Color(0xFF111827),
                        fontSize = ssp(30),
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = ssp(45)
                    )
                }

                // Receives the whole user state; this dialog reads nothing from it directly.
                StaffDialogIdentityCard(user = user)

                // opponentName fills the format argument. For example, a blank loginDeviceName
                // produces the generic other-device label here instead of an empty gap in the
                // sentence.
                Text(
                    text = stringResource(
                        R.string.login_this_account_signed_in_on_this_device_was_signed_out_format,
                        opponentName
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF475467),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.Medium,
                    lineHeight = ssp(36),
                    textAlign = TextAlign.Center
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Right-aligned with a fixed 260 sdp width, and its height may grow past 72
                    // sdp. It calls the same onDismiss as the close button, so the caller sees one
                    // kind of event either way.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .width(sdp(260))
                            .heightIn(min = sdp(72)),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFF5C00)
                        ),
                        contentPadding = CoreButtonDefaults.contentPadding()
                    ) {
                    }
                }
            }
        }
    }
}

/**
 * Renders at 1440 dp wide with system UI, so the dialog's 760 dp maximum width can be judged
 * against a wide screen.
 */
@Preview(showBackground = true, showSystemUi = true, widthDp = 1440)
@Composable
private fun StaffForcedLogoutDialogPreview() {
    OrderSystemTheme {
    }
}
