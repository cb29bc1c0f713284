/*
 * Renders the QRIS payment dialog for an order: a tinted full-screen backdrop with a rounded card
 * holding a QRIS poster, the amount, a status line and two pill buttons. The public entry point
 * wraps the window content in a dialog scope. The window content picks a landscape or portrait
 * layout from the device orientation, and both layouts share the same info and action composables.
 * All of them read one OrderQrisPaymentDialogUiState, whose flags (loading, refreshing,
 * confirming, canceling, blockingErrorMessage) set the labels, enabled states and status text. The
 * callbacks are only run from the two buttons' click handlers.
 */
package com.selvero.xyxpos.pos.dialog

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.payment.QrisStandardPoster
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.math.BigDecimal
import com.selvero.xyxpos.pos.R as PosR

/**
 * Passes a fixed width value of 700 to CoreDialogContentScope and forwards the state and all three
 * callbacks to the window content unchanged.
 */
@Composable
fun OrderQrisPaymentDialog(
    uiState: OrderQrisPaymentDialogUiState,
    onDismiss: () -> Unit,
    onCancelPay: () -> Unit,
    onPaidConfirm: () -> Unit,
) {
    CoreDialogContentScope(widthDp = 700f) {
        OrderQrisPaymentDialogWindowContent(
            state = uiState,
            onDismiss = onDismiss,
            onCancelPay = onCancelPay,
            onPaidConfirm = onPaidConfirm,
        )
    }
}

@Composable
private fun OrderQrisPaymentDialogWindowContent(
    state: OrderQrisPaymentDialogUiState,
    onDismiss: () -> Unit,
    onCancelPay: () -> Unit,
    onPaidConfirm: () -> Unit,
) {
    // Any non-null message counts here, even a blank one. OrderQrisPaymentInfo hides blank
    // messages, so a blank error still swaps the secondary button over to onDismiss without
    // showing any error text.
    val showErrorContent = state.blockingErrorMessage != null
    // With a blocking error the secondary button only leaves the dialog
    val blockingPrimaryAction = if (showErrorContent) onDismiss else onCancelPay

    // BoxWithConstraints exposes maxWidth and maxHeight for the height cap below. The backdrop
    // colour has alpha 0x66, about 40 percent, so the screen behind stays faintly visible.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .consumeDialogContentClicks(),
    ) {
        // The card's height cap comes from ComposeWindowMetrics.fitHeight with the available
        // height and 64 sdp. wrapContentHeight lets the card stay shorter than that cap when the
        // content is small.
        val maxDialogHeight = ComposeWindowMetrics(maxWidth, maxHeight).fitHeight(maxHeight, 64.sdp())
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .wrapContentHeight()
                .heightIn(max = maxDialogHeight)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(20.sdp()),
            color = Color(0xFFFFF7EC),
        ) {
            Box {
                // Reading LocalConfiguration makes this recompose when the configuration changes.
                // Every orientation other than landscape, including undefined, falls through to
                // the portrait layout.
                val orientation = LocalConfiguration.current.orientation
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // While loading, the content is drawn at alpha 0 rather than removed. It keeps
                    // its measured size, so the card does not collapse while the indicator shows.
                    OrderQrisPaymentLandscapeContent(
                        state = state,
                        onCancel = blockingPrimaryAction,
                        onPaid = onPaidConfirm,
                        modifier = Modifier.alpha(if (state.loading) 0f else 1f),
                    )
                } else {
                    OrderQrisPaymentPortraitContent(
                        state = state,
                        onCancel = blockingPrimaryAction,
                        onPaid = onPaidConfirm,
                        modifier = Modifier.alpha(if (state.loading) 0f else 1f),
                    )
                }

                // Placed after the content in the same Box, so the indicator is drawn on top of
                // the invisible layout, centred in the card.
                if (state.loading) {
                    OrderScanPaymentLoadingIndicator(
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
        }
    }
}


@Composable
private fun OrderQrisPaymentLandscapeContent(
    state: OrderQrisPaymentDialogUiState,
    onCancel: () -> Unit,
    onPaid: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A fixed 1220 sdp width with vertical scrolling lets the row scroll when the card is capped
    // shorter than its content.
    Row(
        modifier = modifier
            .width(1220.sdp())
            .wrapContentHeight()
            .padding(horizontal = 38.sdp(), vertical = 34.sdp())
            .verticalScroll(rememberScrollState()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The QR shows its loading state both during the first load and during a refresh.
        QrisStandardPoster(
            shopName = state.shopName,
            qrContent = state.qrContent,
            qrLoading = state.loading || state.refreshing,
            modifier = Modifier.width(480.sdp()),
            qrSizeScale = 1f,
            titleTextScale = 1.06f,
        )

        // weight(1f) gives this column whatever width is left after the 480 sdp poster and the row
        // padding.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 40.sdp()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OrderQrisPaymentInfo(
                state = state,
                titleSize = 38,
                bodySize = 26,
                amountSize = 48,
            )
            OrderQrisPaymentActions(
                state = state,
                onCancel = onCancel,
                onPaid = onPaid,
                paidTextSize = 30,
                textSize = 24,
            )
        }
    }
}

@Composable
private fun OrderQrisPaymentPortraitContent(
    state: OrderQrisPaymentDialogUiState,
    onCancel: () -> Unit,
    onPaid: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .width(700.sdp())
            .fillMaxHeight()
            .padding(start = 34.sdp(), top = 28.sdp(), end = 34.sdp(), bottom = 36.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The weighted, scrollable inner column takes only the height left above the actions.
        // Under the fillMaxHeight parent, this keeps the buttons pinned at the bottom while the
        // info and poster scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OrderQrisPaymentInfo(
                state = state,
                titleSize = 36,
                bodySize = 24,
                amountSize = 34,
            )
            Spacer(modifier = Modifier.height(26.sdp()))
            QrisStandardPoster(
                shopName = state.shopName,
                qrContent = state.qrContent,
                qrLoading = state.loading || state.refreshing,
                modifier = Modifier.width(400.sdp()),
                qrSizeScale = 0.96f,
                titleTextScale = 1.04f,
            )
        }
        OrderQrisPaymentActions(
            state = state,
            onCancel = onCancel,
            onPaid = onPaid,
            paidTextSize = 28,
            textSize = 22,
        )
    }
}

@Composable
private fun OrderQrisPaymentInfo(
    state: OrderQrisPaymentDialogUiState,
    titleSize: Int,
    bodySize: Int,
    amountSize: Int,
) {
    // A non-null resource id wins over the plain title string.
    Text(
        text = state.titleResId?.let { stringResource(it) } ?: state.title,
        color = Color(0xFF461304),
        fontSize = titleSize.ssp(),
        fontWeight = FontWeight.Bold,
    )
    Text(
        text = stringResource(R.string.core_common_use_a_qris_app_to_scan_and_pay),
        modifier = Modifier.padding(top = 18.sdp()),
        color = Color(0xFF19191C),
        fontSize = bodySize.ssp(),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
    Text(
        text = state.amount.toQrisCurrencyText(),
        modifier = Modifier.padding(top = 22.sdp()),
        color = Color(0xFF461304),
        fontSize = amountSize.ssp(),
        fontWeight = FontWeight.Bold,
    )

    // Null or blank messages render nothing, so no empty red gap appears.
    state.blockingErrorMessage?.takeIf { it.isNotBlank() }?.let {
        Text(
            text = it,
            modifier = Modifier.padding(top = 18.sdp()),
            color = Color(0xFFB42318),
            fontSize = bodySize.ssp(),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun OrderQrisPaymentActions(
    state: OrderQrisPaymentDialogUiState,
    onCancel: () -> Unit,
    onPaid: () -> Unit,
    paidTextSize: Int,
    textSize: Int,
) {
    // The paid button is disabled while any of the four in-flight flags is set, which stops a
    // second confirm during one already running. Its label switches to the confirming text while
    // confirming.
    QrisDialogButton(
        text = stringResource(
            if (state.confirming) R.string.core_common_confirming else R.string.core_common_i_ve_paid,
        ),
        enabled = !state.loading && !state.confirming && !state.canceling && !state.refreshing,
        enabledBackground = Color(0xFFFF5C00),
        enabledContent = Color.White,
        height = 78,
        textSize = paidTextSize,
        modifier = Modifier.padding(top = 28.sdp()),
        onClick = onPaid,
    )

    // Branch order sets priority. For example, with loading true and refreshSecondsRemaining = 15,
    // the loading text is shown and the countdown is hidden until loading ends.
    val statusText = when {
        state.loading -> stringResource(PosR.string.pos_loading_qris_code)
        state.refreshing -> stringResource(PosR.string.pos_refreshing_qr_code)
        state.refreshSecondsRemaining != null -> stringResource(
            PosR.string.pos_qr_code_will_refresh_in_seconds_format,
            state.refreshSecondsRemaining,
        )
        else -> null
    }
    // The minimum height from 34.sdpAtLeast(32f) reserves the status row even when statusText is
    // null, so the buttons below do not jump as the text appears and disappears.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.sdp())
            .heightIn(min = 34.sdpAtLeast(32f)),
        contentAlignment = Alignment.Center,
    ) {
        statusText?.let { text ->
            Text(
                text = text,
                color = Color(0xFFB4481A),
                fontSize = textSize.ssp(),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }

    Text(
        text = stringResource(PosR.string.pos_after_payment_tap_i_have_paid),
        modifier = Modifier.padding(top = 20.sdp()),
        color = Color(0xCC461304),
        fontSize = textSize.ssp(),
        textAlign = TextAlign.Center,
    )

    // An error takes precedence over canceling. With both set, the label offers to exit while
    // keeping the session.
    val cancelText = when {
        state.blockingErrorMessage != null ->
            stringResource(PosR.string.pos_keep_session_exit)

        state.canceling ->
            stringResource(R.string.core_common_canceling)

        else ->
            stringResource(R.string.core_common_cancel_payment)
    }

    // With a blocking error the button stays enabled whatever the in-flight flags are, so the user
    // can always leave. Without one, it follows the same four flags as the paid button, except
    // that the check order differs.
    val cancelEnabled = if (state.blockingErrorMessage != null) {
        true
    } else {
        !state.loading && !state.canceling && !state.confirming && !state.refreshing
    }

    QrisDialogButton(
        text = cancelText,
        enabled = cancelEnabled,
        enabledBackground = Color.White,
        enabledContent = Color(0xFFFF5C00),
        height = 66,
        textSize = textSize,
        modifier = Modifier.padding(top = 24.sdp()),
        onClick = onCancel,
    )
}

@Composable
private fun QrisDialogButton(
    text: String,
    enabled: Boolean,
    enabledBackground: Color,
    enabledContent: Color,
    height: Int,
    textSize: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // widthIn comes before fillMaxWidth, so the button fills the available width up to the 430 sdp
    // based cap. clickable(enabled = false) ignores taps, and disabled buttons get fixed grey
    // colours.
    Box(
        modifier = modifier
            .widthIn(max = 430.sdpAtLeast(240f))
            .fillMaxWidth()
            .heightIn(min = height.sdpAtLeast(48f))
            .background(
                color = if (enabled) enabledBackground else Color(0xFFE2E2E2),
                shape = CircleShape,
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            modifier = Modifier.padding(
                horizontal = 14.sdp(),
                vertical = 10.sdp(),
            ),
            color = if (enabled) enabledContent else Color(0xFF919191),
            fontSize = textSize.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Delegates all formatting, including currency symbol and grouping, to CoreMoneyFormatter.
 */
private fun BigDecimal.toQrisCurrencyText(): String {
    return CoreMoneyFormatter.format(this)
}
