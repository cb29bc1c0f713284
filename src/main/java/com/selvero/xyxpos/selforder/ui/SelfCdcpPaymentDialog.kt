/*
 * Renders a dimmed full-window overlay holding a bottom sheet for a pending payment. All content
 * comes from a SelfQrisPaymentUiState and three callbacks. The loading, confirming and canceling
 * flags fold into one busy flag, which disables the scrim tap, the close button and both action
 * pills at once. Loading swaps the header icon for a spinner, a non-null errorMessage replaces the
 * waiting hint in red, and confirming or canceling change the matching button label. A private
 * pill composable picks its colors from enabled and primary, and a preview renders the dialog with
 * sample state.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PointOfSale
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.bean.SelfQrisPaymentUiState

@Composable
fun SelfCdcpPaymentDialog(
    uiState: SelfQrisPaymentUiState,
    onDismiss: () -> Unit,
    onCancelPay: () -> Unit,
    onPaidConfirm: () -> Unit
) {
    // While a request is in flight, dismissing and the actions are disabled
    val busy = uiState.loading || uiState.confirming || uiState.canceling

    // The scrim fills the window and calls onDismiss on tap only while not busy.
    // BoxWithConstraints supplies the maxWidth and maxHeight read on the next lines.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB2303133))
            .clickable(enabled = !busy, onClick = onDismiss)
    ) {
        val dialogMetrics = ComposeWindowMetrics(maxWidth, maxHeight)
        // The sheet height is whatever fitHeight returns for the measured window, given 647.sdp()
        // and 32.sdp(); it is not a fixed value.
        val dialogHeight = dialogMetrics.fitHeight(647.sdp(), 32.sdp())

        // The sheet is pinned to the bottom edge and rounds only its top corners, so it reads as
        // rising from the bottom of the screen.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(dialogHeight)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(topStart = 12.sdp(), topEnd = 12.sdp()),
            color = Color.White
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The close button calls onCancelPay rather than onDismiss, so closing the sheet
                // takes the same path as the cancel pill below. Like that pill, it is disabled
                // while busy.
                CoreDialogCloseButton(
                    onClick = onCancelPay,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = 8.sdp(), top = 8.sdp()),
                    enabled = !busy
                )

                // The content scrolls vertically, so the lower actions stay reachable when the
                // computed sheet height is shorter than the column.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 38.sdp(), bottom = 34.sdp())
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(116.sdpAtLeast(88f))
                            .background(Color(0xFFFFE5D3), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Only loading swaps the icon for a spinner. While confirming or
                        // canceling, the icon stays and progress shows only through the button
                        // labels.
                        if (uiState.loading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(46.sdpAtLeast(36f)),
                                color = Color(0xFFFF5C00),
                                strokeWidth = 3.sdpAtLeast(2f)
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Outlined.PointOfSale,
                                contentDescription = null,
                                modifier = Modifier.size(62.sdpAtLeast(48f)),
                                tint = Color(0xFFFF5C00)
                            )
                        }
                    }

                    // The title goes through resolve(), so the state can carry either raw text (as
                    // the preview does with CoreText.raw) or another CoreText form.
                    Text(
                        text = uiState.title.resolve(),
                        modifier = Modifier.padding(top = 18.sdp()),
                        color = Color(0xFF461304),
                        fontSize = 18.ssp(),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = stringResource(R.string.core_common_complete_payment_on_the_payment_terminal),
                        modifier = Modifier.padding(top = 12.sdp()),
                        color = Color(0xFF19191C),
                        fontSize = 12.sspAtLeast(8f),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                    // amountText is shown exactly as the state supplies it; no currency formatting
                    // happens here.
                    Text(
                        text = uiState.amountText,
                        modifier = Modifier.padding(top = 16.sdp()),
                        color = Color(0xFF461304),
                        fontSize = 22.ssp(),
                        fontWeight = FontWeight.Bold
                    )
                    // One null check on errorMessage chooses both the text and the color, so they
                    // always agree. Null gives the brown waiting hint, and non-null gives the
                    // message in red. fillMaxWidth with side padding lets long messages wrap
                    // centered.
                    Text(
                        text = uiState.errorMessage
                            ?: stringResource(R.string.core_common_waiting_for_payment_result),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 40.sdp(), vertical = 14.sdp()),
                        color = if (uiState.errorMessage == null) Color(0xFF8B5C45) else Color(0xFFD43D2C),
                        fontSize = 11.sspAtLeast(8f),
                        textAlign = TextAlign.Center
                    )

                    // The label reads confirming only while confirming. The pill is disabled for
                    // any busy state, so a second confirm cannot be tapped while any request runs.
                    SelfCdcpAction(
                        text = stringResource(
                            if (uiState.confirming) {
                                R.string.core_common_confirming
                            } else {
                                R.string.core_common_i_ve_paid
                            }
                        ),
                        enabled = !busy,
                        primary = true,
                        onClick = onPaidConfirm
                    )
                    Spacer(modifier = Modifier.height(12.sdp()))
                    Text(
                        text = stringResource(
                            R.string.core_common_updates_automatically_after_payment
                        ),
                        color = Color(0xCC461304),
                        fontSize = 10.sspAtLeast(8f),
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(14.sdp()))
                    // The secondary pill mirrors the primary one. Its label switches only on
                    // canceling, yet it is also disabled during loading or confirming because
                    // enabled uses the shared busy flag.
                    SelfCdcpAction(
                        text = stringResource(
                            if (uiState.canceling) {
                                R.string.core_common_canceling
                            } else {
                                R.string.core_common_cancel_payment
                            }
                        ),
                        enabled = !busy,
                        primary = false,
                        onClick = onCancelPay
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed-size rounded pill with a centered bold label. Background and text colors come from
 * two when blocks that check enabled before primary.
 */
@Composable
private fun SelfCdcpAction(
    text: String,
    enabled: Boolean,
    primary: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .width(251.sdpAtLeast(240f))
            .height(44.sdpAtLeast(48f))
            .background(
                when {
                    // The disabled branch comes first, so it overrides primary. For example,
                    // enabled=false with primary=true gives a grey 0xFFE2E2E2 fill and 0xFF919191
                    // text, not orange. With enabled=true and primary=false, the fill is white and
                    // the text orange.
                    !enabled -> Color(0xFFE2E2E2)
                    primary -> Color(0xFFFF5C00)
                    else -> Color.White
                },
                CircleShape
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = when {
                !enabled -> Color(0xFF919191)
                primary -> Color.White
                else -> Color(0xFFFF5C00)
            },
            fontSize = 11.sspAtLeast(8f),
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The preview passes 430f to OrderSystemTheme and builds a state with loading false and
 * errorMessage null. It therefore shows the terminal icon, the waiting hint and the default labels
 * on both pills.
 */
@Preview
@Composable
private fun SelfCdcpPaymentDialogPreview() {
    OrderSystemTheme(430f) {
        SelfCdcpPaymentDialog(
            uiState = SelfQrisPaymentUiState(
                channelCode = com.selvero.xyxpos.core.data.payment.PaymentChannelCode.CDCP_V1,
                title = com.selvero.xyxpos.core.ui.text.CoreText.raw("指定程式"),
                shopName = "xyx",
                amountText = "$9217",
                qrContent = "20260508224618t6729",
                loading = false,
                errorMessage = null
            ),
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {}
        )
    }
}
