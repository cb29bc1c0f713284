package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.payment.QrisStandardPoster
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.selforder.bean.SelfQrisPaymentUiState

/**
 * Stateless and driven entirely by uiState. The backdrop calls onDismiss, the close button calls
 * onCancelPay, and the pay button calls onPaidConfirm, so the caller can handle a plain dismissal
 * separately from cancelling the payment.
 */
@Composable
fun SelfQrisPaymentDialog(
    uiState: SelfQrisPaymentUiState,
    onDismiss: () -> Unit, onCancelPay: () -> Unit,
    onPaidConfirm: () -> Unit
) {

    // BoxWithConstraints exposes maxWidth and maxHeight, which the window metrics below need to
    // size the sheet.
    BoxWithConstraints(modifier = Modifier
        .fillMaxSize()
        .background(Color(0xB2303133))
        .clickable(onClick = onDismiss)) {
            val dialogMetrics = ComposeWindowMetrics(maxWidth, maxHeight)
            // Sheet height comes from fitHeight, given the 647-unit design height and a 32-unit
            // value, measured against the constraints read above. The sheet therefore follows the
            // window size instead of using a fixed 647 units.
            val paymentOptionsHeight = dialogMetrics.fitHeight(647.sdp(), 32.sdp())

        Surface(modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(paymentOptionsHeight)
            // Keeps taps on the sheet from reaching the dismissing backdrop
            .consumeDialogContentClicks(), shape = RoundedCornerShape(topStart = 12.sdp(), topEnd = 12.sdp()), color = Color.White
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Vertical scrolling keeps the lower content reachable when the fitted sheet
                // height is shorter than the column's content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 23.sdp(), bottom = 36.sdp())
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(uiState.title.resolve(), color = Color(0xFF461304), fontSize = 14.ssp(), fontWeight = FontWeight.Bold)
                    Text(
                        text = stringResource(R.string.core_common_use_a_qris_app_to_scan_and_pay),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 48.sdp(), vertical = 13.sdp()),
                        color = Color(0xFF19191C), fontSize = 11.ssp(), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                    )
                    // The poster gets the loading flag along with the shop name and QR content, so
                    // it decides itself how to look while the QR is not ready.
                    QrisStandardPoster(
                        shopName = uiState.shopName,
                        qrContent = uiState.qrContent,
                        qrLoading = uiState.loading,
                        modifier = Modifier.width(251.sdp())
                    )

                    Spacer(Modifier.height(19.sdp()))
                    // While loading, the pay button is replaced by a spacer with the same 44-unit
                    // minimum height, so the hint below stays in place when loading finishes.
                    if (!uiState.loading) {
                        Box(
                            modifier = Modifier
                                .width(251.sdp())
                                .heightIn(min = 44.sdpAtLeast(44f))
                                .clip(RoundedCornerShape(15.sdp()))
                                .background(
                                    if (!uiState.confirming && !uiState.canceling) Color(0xFFFF5C00)
                                    else Color(0xFFB38A74)
                                )
                                .clickable(enabled = !uiState.confirming && !uiState.canceling, onClick = onPaidConfirm)
                                .padding(horizontal = 16.sdp(), vertical = 10.sdp()),
                            contentAlignment = Alignment.Center
                        ) {
                            // During confirmation a spinner replaces the label. The box keeps its
                            // width and minimum height, so the button does not change size.
                            if (uiState.confirming) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(14.sdp()),
                                    color = Color.White,
                                    strokeWidth = 2.sdp()
                                )
                            } else {
                                CoreActionButtonText(
                                    text = stringResource(R.string.core_common_i_ve_paid),
                                    color = Color.White,
                                    fontSize = 10.ssp(),
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    } else {
                        // Matches the button's minimum height so the layout does not jump when
                        // loading ends.
                        Spacer(Modifier.height(44.sdpAtLeast(44f)))
                    }
                    Spacer(Modifier.height(8.sdp()))
                    // Shows the error if there is one, otherwise the payment hint
                    val hintText = uiState.errorMessage ?: stringResource(com.selvero.xyxpos.selforder.R.string.self_after_the_payment_is_completed_click_i_have_paid_to)
                    // Text shrinks between the min and max font sizes and wraps to at most two
                    // lines, so a long error message fits the padded width.
                    CoreAutoSizeText(
                        text = hintText,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 40.sdp()),
                        color = if (uiState.errorMessage == null) Color(0xCC461304) else Color(0xFFD43D2C),
                        maxFontSize = 9.sspAtLeast(11f),
                        minFontSize = 8.sspAtLeast(10f),
                        textAlign = TextAlign.Center,
                        minLines = 1,
                        maxLines = 2
                    )

                }
                // Declared after the column so it sits above the scrolling content at the top end.
                // It is disabled while confirming or canceling, so a cancel cannot start while
                // either request is in progress.
                CoreDialogCloseButton(
                    onClick = onCancelPay,
                    enabled = !uiState.confirming && !uiState.canceling,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 8.sdp(), end = 8.sdp()),
                )
                // Declared after the close button so it draws on top of it. The 23-unit inset
                // places the spinner inside the button's area while a cancel is running.
                if (uiState.canceling) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 23.sdp(), end = 23.sdp())
                            .size(14.sdp()),
                        color = Color(0xFFFF5C00),
                        strokeWidth = 2.sdp()
                    )
                }

            }
        }
    }
}

/**
 * Preview width of 430 dp matches the 430f passed to OrderSystemTheme. Flags not set in the state,
 * such as loading, keep their defaults.
 */
@Preview(showBackground = true, widthDp = 430)
@Composable
private fun SelfQrisPaymentDialogPreview() {
    OrderSystemTheme(430f) {
        SelfQrisPaymentDialog(
            uiState = SelfQrisPaymentUiState(title = CoreText.raw("QRIS"), shopName = "Demo", amountText = "$ 12.40"),
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {},
        )
    }
}
