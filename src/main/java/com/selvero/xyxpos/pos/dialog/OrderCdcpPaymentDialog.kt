/*
 * Shows the order-page dialog for a payment the customer completes on the payment terminal. The
 * public entry wraps the window content in CoreDialogContentScope. The private content reads one
 * OrderQrisPaymentDialogUiState, turns it into busy, fatal-error and close-enabled flags, and
 * sends user actions to the dismiss, cancel-pay and paid-confirm callbacks. The dialog never
 * changes the state itself, so the caller must pass a new state for each step. The scrim, both
 * buttons, the corner close button and the loading overlay all follow the same flags. One
 * pill-shaped button composable draws both the confirm and cancel actions.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.draw.alpha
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
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState

/**
 * 点菜页 CDCP 支付中弹窗。
 *
 * 展示终端收款状态、取消和用户确认入口。
 *
 * @param uiState CDCP 支付弹窗状态。
 * @param onDismiss 关闭弹窗回调。
 * @param onCancelPay 取消当前终端支付回调。
 * @param onPaidConfirm 用户确认已支付回调。
 */
@Composable
fun OrderCdcpPaymentDialog(
    uiState: OrderQrisPaymentDialogUiState,
    onDismiss: () -> Unit,
    onCancelPay: () -> Unit,
    onPaidConfirm: () -> Unit
) {
    CoreDialogContentScope(620f) {
        OrderCdcpPaymentDialogWindowContent(
            state = uiState,
            onDismiss = onDismiss,
            onCancelPay = onCancelPay,
            onPaidConfirm = onPaidConfirm
        )
    }
}

/**
 * Draws the scrim, the card and the loading overlay. It computes each enabled flag and each label
 * from the state once per composition, so all controls agree.
 */
@Composable
private fun OrderCdcpPaymentDialogWindowContent(
    state: OrderQrisPaymentDialogUiState,
    onDismiss: () -> Unit,
    onCancelPay: () -> Unit,
    onPaidConfirm: () -> Unit
) {
    // Loading, canceling and confirming count as in-flight phases. Any one of them disables the
    // paid-confirm button and tap-outside dismissal.
    val busy = state.loading || state.canceling || state.confirming
    val fatalError = state.blockingErrorMessage != null
    // A fatal error re-enables closing even while busy. For example, canceling = true with an
    // error message gives busy = true, fatalError = true and closeEnabled = true, so the user is
    // never locked in a dialog that has failed.
    val closeEnabled = fatalError || !busy
    // After a blocking error, both close controls dismiss the dialog instead of asking the
    // terminal to cancel again.
    val primaryAction = if (fatalError) onDismiss else onCancelPay
    // Tapping the scrim dismisses only when nothing is in flight and there is no error. Otherwise
    // the scrim gets consumeDialogContentClicks and does not call onDismiss.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .then(if (!busy && !fatalError) Modifier.clickable(onClick = onDismiss) else Modifier.consumeDialogContentClicks())
    ) {
        // This height cap pairs with the column's verticalScroll, so content taller than the
        // window scrolls inside the card instead of overflowing.
        val maxDialogHeight = ComposeWindowMetrics(maxWidth, maxHeight).fitHeight(maxHeight, 64.sdp())
        // Both width bounds are capped at maxWidth minus 32.sdp() to keep a margin on narrow
        // windows. In that case min and max can both end up at that capped value. The card also
        // consumes clicks, so taps inside it never reach the scrim's dismiss handler.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(
                    min = 620.sdp().coerceAtMost(maxWidth - 32.sdp()),
                    max = 860.sdp().coerceAtMost(maxWidth - 32.sdp())
                )
                .heightIn(max = maxDialogHeight)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(20.sdp()),
            color = Color(0xFFFFF7EC)
        ) {
            Box {
                // Alpha 0 hides the content while loading but keeps its layout size, so the card
                // does not resize when loading ends. The buttons stay disabled during loading
                // because busy includes loading.
                Column(
                    modifier = Modifier
                        .alpha(if (state.loading) 0f else 1f)
                        .fillMaxWidth()
                        .padding(start = 58.sdp(), top = 62.sdpAtLeast(52f), end = 58.sdp(), bottom = 44.sdp())
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(126.sdpAtLeast(88f))
                            .background(Color(0xFFFFE5D3), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge shows a progress ring in place of the terminal icon whenever
                        // loading is set.
                        if (state.loading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(54.sdpAtLeast(40f)),
                                color = Color(0xFFFF5C00),
                                strokeWidth = 4.sdpAtLeast(3f)
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Outlined.PointOfSale,
                                contentDescription = null,
                                modifier = Modifier.size(68.sdpAtLeast(48f)),
                                tint = Color(0xFFFF5C00)
                            )
                        }
                    }

                    // A title resource id takes precedence. The plain title string is used only
                    // when titleResId is null.
                    Text(
                        text = state.titleResId?.let { stringResource(it) } ?: state.title,
                        modifier = Modifier.padding(top = 24.sdp()),
                        color = Color(0xFF461304),
                        fontSize = 38.ssp(),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = stringResource(R.string.core_common_complete_payment_on_the_payment_terminal),
                        modifier = Modifier.padding(top = 16.sdp()),
                        color = Color(0xFF19191C),
                        fontSize = 27.ssp(),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = CoreMoneyFormatter.format(state.amount, true),
                        modifier = Modifier.padding(top = 22.sdp()),
                        color = Color(0xFF461304),
                        fontSize = 48.ssp(),
                        fontWeight = FontWeight.Bold
                    )
                    // A blocking error message replaces the waiting hint and switches the colour
                    // to red. This is the same condition that turns fatalError on.
                    Text(
                        text = state.blockingErrorMessage
                            ?: stringResource(R.string.core_common_waiting_for_payment_result),
                        modifier = Modifier.padding(top = 20.sdp()),
                        color = if (fatalError) Color(0xFFC62828) else Color(0xFF8B5C45),
                        fontSize = 23.ssp(),
                        textAlign = TextAlign.Center
                    )

                    // The label changes to the confirming text during confirmation. The button is
                    // enabled only when no phase is in flight and no blocking error exists, so
                    // onPaidConfirm cannot fire twice while a confirmation runs.
                    CdcpDialogButton(
                        text = stringResource(if (state.confirming) R.string.core_common_confirming else R.string.core_common_i_ve_paid),
                        enabled = !busy && !fatalError,
                        primary = true,
                        modifier = Modifier.padding(top = 30.sdp()),
                        onClick = onPaidConfirm
                    )
                    Text(
                        text = stringResource(R.string.core_common_updates_automatically_after_payment),
                        modifier = Modifier.padding(top = 18.sdp()),
                        color = Color(0xCC461304),
                        fontSize = 22.ssp(),
                        textAlign = TextAlign.Center
                    )
                    // Label precedence is fatal error, then canceling, then the default. With an
                    // error during canceling, the button shows the exit text, stays enabled and
                    // calls onDismiss. While canceling without an error, it shows the canceling
                    // text and is disabled.
                    CdcpDialogButton(
                        text = when {
                            fatalError -> stringResource(com.selvero.xyxpos.pos.R.string.pos_keep_session_exit)
                            state.canceling -> stringResource(R.string.core_common_canceling)
                            else -> stringResource(R.string.core_common_cancel_payment)
                        },
                        enabled = closeEnabled,
                        primary = false,
                        modifier = Modifier.padding(top = 22.sdp()),
                        onClick = primaryAction
                    )
                }

                // This button shares primaryAction and closeEnabled with the bottom button, so
                // both close paths behave the same. Like the content, it is hidden with alpha
                // while loading.
                CoreDialogCloseButton(
                    primaryAction,
                    Modifier
                        .alpha(if (state.loading) 0f else 1f)
                        .align(Alignment.TopEnd)
                        .padding(8.sdp()),
                    closeEnabled
                )

                // The overlay is declared last in the Box, so it draws above the hidden content at
                // the card's centre.
                if (state.loading) {
                    OrderScanPaymentLoadingIndicator(modifier = Modifier.align(Alignment.Center))
                }
            }
        }
    }
}

/**
 * Draws a full-width pill button, capped at a maximum width, with a minimum height. Primary and
 * secondary styles swap container and text colours.
 */
@Composable
private fun CdcpDialogButton(
    text: String,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val containerColor = if (primary) Color(0xFFFF5C00) else Color.White
    val textColor = if (primary) Color.White else Color(0xFFFF5C00)
    // A disabled button is grey with grey text whatever the primary flag says. clickable(enabled =
    // enabled) keeps onClick from firing in that state.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 460.sdpAtLeast(260f))
            .heightIn(min = 72.sdpAtLeast(48f))
            .background(if (enabled) containerColor else Color(0xFFE2E2E2), CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // CoreActionButtonText receives both a normal and a minimum font size, with horizontal
        // padding inside the pill.
        CoreActionButtonText(
            text = text,
            modifier = Modifier.padding(horizontal = 18.sdp(), vertical = 10.sdp()),
            color = if (enabled) textColor else Color(0xFF919191),
            fontSize = 27.ssp(),
            minFontSize = 18.sspAtLeast(8f),
            fontWeight = FontWeight.Medium
        )
    }
}

@Preview
@Composable
private fun OrderCdcpPaymentDialogPreview() {
    // Renders the dialog with the sample CDCP state and no-op callbacks.
    OrderSystemTheme(1920f) {
        OrderCdcpPaymentDialog(
            uiState = OrderPaymentDialogPreviewData.cdcpState,
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {}
        )
    }
}

@Preview
@Composable
private fun OrderCdcpPaymentLoadingDialogPreview() {
    // Copies the sample state with loading = true, so the preview shows the hidden content, the
    // hidden close button and the loading overlay.
    OrderSystemTheme(1920f) {
        OrderCdcpPaymentDialog(
            uiState = OrderPaymentDialogPreviewData.cdcpState.copy(loading = true),
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {}
        )
    }
}

@Preview
@Composable
private fun OrderCdcpPaymentDialogPortraitPreview() {
    OrderSystemTheme(1920f) {
        OrderCdcpPaymentDialog(
            uiState = OrderPaymentDialogPreviewData.cdcpState,
            onDismiss = {},
            onCancelPay = {},
            onPaidConfirm = {}
        )
    }
}
