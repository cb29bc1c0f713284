/*
 * Draws the self-order payment-type screen: a header with the total, a title, an optional hint,
 * and either a loading view, an empty state or a two-column grid of payment option cards. A
 * non-null result replaces the whole screen with the result view. Otherwise each non-null dialog
 * state (QRIS or CDCP, member payment, front-pay confirm, member-pay confirm, insufficient
 * balance) and a non-blank processing message draws its own dialog over the content. Nothing here
 * stops several dialogs from showing at once. The screen holds no state: every change comes back
 * through the passed callbacks, and the caller supplies new UI states.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfFrontPayConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberPayConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberPayInsufficientUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberPaymentUiState
import com.selvero.xyxpos.selforder.bean.SelfPayOptionUiState
import com.selvero.xyxpos.selforder.bean.SelfPayResultUiState
import com.selvero.xyxpos.selforder.bean.SelfQrisPaymentUiState

/**
 * Sentinel default for onMemberPaymentDismiss. The screen compares the argument to it by identity
 * (===), so only this exact instance counts as "not supplied". A caller's own empty lambda is a
 * different object and is still used as given.
 */
private val DefaultMemberPaymentDismiss: () -> Unit = {}

/**
 * Full payment-type screen. Closing the member dialog runs onMemberDismiss unless a caller
 * passes its own member payment dismiss handler.
 */
@Composable
fun SelfPayTypeScreen(
    totalAmountText: String,
    payOptions: List<SelfPayOptionUiState>,
    result: SelfPayResultUiState?,
    qrisPayment: SelfQrisPaymentUiState?,
    memberPayment: SelfMemberPaymentUiState?,
    frontPayConfirm: SelfFrontPayConfirmUiState?,
    memberPayConfirm: SelfMemberPayConfirmUiState?,
    memberPayInsufficient: SelfMemberPayInsufficientUiState?,
    processingMessage: String?,
    hintMessage: String?,
    onCloseClick: () -> Unit,
    onRetryClick: () -> Unit,
    onOptionClick: (SelfPayOptionUiState) -> Unit,
    onFrontPayConfirm: () -> Unit,
    onFrontPayDismiss: () -> Unit,
    onQrisDismiss: () -> Unit,
    onQrisCancelPay: () -> Unit,
    onQrisPaidConfirm: () -> Unit,
    onMemberInputChange: (String) -> Unit,
    onMemberQuery: () -> Unit,
    onMemberPaymentDismiss: () -> Unit = DefaultMemberPaymentDismiss,
    onMemberRegister: () -> Unit,
    onMemberConfirmPay: () -> Unit,
    onMemberPayConfirm: () -> Unit,
    onMemberPayConfirmDismiss: () -> Unit,
    onMemberPayInsufficientDismiss: () -> Unit,
    onMemberDismiss: () -> Unit,
    onResultDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The result view takes priority over everything else. The early return means no header,
    // options or dialogs are drawn while a result is shown, even if their states are non-null.
    if (result != null) {
        SelfPayResultScreen(
            uiState = result,
            onDismiss = onResultDismiss
        )
        return
    }
    // Reading LocalConfiguration makes this composable recompose when the configuration changes,
    // so a rotation swaps between the Row and Column layouts below.
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        // Landscape puts the header and options side by side. The header gets a fixed sdp(420)
        // width, and weight(1f) gives the options whatever width is left.
        if (isLandscape) {
            Row(modifier = Modifier.fillMaxSize()) {
                SelfPayTypeLandscapeHeader(
                    totalAmountText = totalAmountText,
                    onCloseClick = onCloseClick,
                    modifier = Modifier.width(sdp(420))
                )
                SelfPayOptionsContent(
                    payOptions = payOptions,
                    processingMessage = processingMessage,
                    hintMessage = hintMessage,
                    isLandscape = true,
                    onRetryClick = onRetryClick,
                    onCloseClick = onCloseClick,
                    onOptionClick = onOptionClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        } else {
            // Portrait stacks the header above the options, and weight(1f) lets the options take
            // all remaining height under the header.
            Column(modifier = Modifier.fillMaxSize()) {
                SelfPayTypeHeader(
                    totalAmountText = totalAmountText,
                    onCloseClick = onCloseClick
                )
                SelfPayOptionsContent(
                    payOptions = payOptions,
                    processingMessage = processingMessage,
                    hintMessage = hintMessage,
                    isLandscape = false,
                    onRetryClick = onRetryClick,
                    onCloseClick = onCloseClick,
                    onOptionClick = onOptionClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )
            }
        }
        // The QRIS state picks its dialog by channel code. CDCP_V1 gets the CDCP dialog and any
        // other code gets the QRIS dialog. Both receive the same three callbacks, so the caller
        // handles them the same way whichever dialog appears.
        qrisPayment?.let { state ->
            if (state.channelCode == PaymentChannelCode.CDCP_V1) {
                SelfCdcpPaymentDialog(
                    uiState = state,
                    onDismiss = onQrisDismiss,
                    onCancelPay = onQrisCancelPay,
                    onPaidConfirm = onQrisPaidConfirm
                )
            } else {
                SelfQrisPaymentDialog(
                    uiState = state,
                    onDismiss = onQrisDismiss,
                    onCancelPay = onQrisCancelPay,
                    onPaidConfirm = onQrisPaidConfirm
                )
            }
        }
        memberPayment?.let { state ->
            SelfMemberPaymentDialog(
                uiState = state,
                onInputChange = onMemberInputChange,
                onQueryMember = onMemberQuery,
                onRegisterMember = onMemberRegister,
                onConfirmPay = onMemberConfirmPay,
                onDismiss = if (onMemberPaymentDismiss === DefaultMemberPaymentDismiss) {
                    onMemberDismiss
                } else {
                    onMemberPaymentDismiss
                }
            )
        }
        frontPayConfirm?.let { state ->
            SelfFrontPayConfirmDialog(
                uiState = state,
                onConfirm = onFrontPayConfirm,
                onDismiss = onFrontPayDismiss
            )
        }
        memberPayConfirm?.let { state ->
            SelfMemberPayConfirmDialog(
                uiState = state,
                onConfirm = onMemberPayConfirm,
                onDismiss = onMemberPayConfirmDismiss
            )
        }
        memberPayInsufficient?.let { state ->
            SelfMemberPayInsufficientDialog(
                uiState = state,
                onDismiss = onMemberPayInsufficientDismiss
            )
        }
        // isNullOrBlank hides the processing dialog for both null and whitespace-only messages.
        // The options area checks only for null, so an empty option list with a blank message
        // still shows the loading view without a dialog.
        if (!processingMessage.isNullOrBlank()) {
            SelfPayProcessingDialog(
                message = processingMessage
            )
        }
    }
}

/**
 * Draws the title, the optional hint and the options area. All spacing and font sizes switch on
 * isLandscape; landscape values are about double the portrait ones, for example a 48 versus 24 top
 * spacer.
 */
@Composable
private fun SelfPayOptionsContent(
    payOptions: List<SelfPayOptionUiState>,
    processingMessage: String?,
    hintMessage: String?,
    isLandscape: Boolean,
    onRetryClick: () -> Unit,
    onCloseClick: () -> Unit,
    onOptionClick: (SelfPayOptionUiState) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Spacer(modifier = Modifier.height(if (isLandscape) sdp(48) else sdp(24)))
        Text(
            text = stringResource(R.string.self_please_select_payment_method),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(24)),
            color = Color.Black,
            fontSize = if (isLandscape) ssp(52) else ssp(28),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = if (isLandscape) ssp(60) else ssp(34),
            maxLines = 2
        )
        // The hint appears above the grid only when options exist. With an empty list it is passed
        // to the empty state instead, so the same message is never drawn twice.
        if (payOptions.isNotEmpty() && !hintMessage.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(sdp(8)))
            Text(
                text = hintMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(24)),
                color = Color(0xFFD43D2C),
                fontSize = if (isLandscape) ssp(16) else ssp(13),
                textAlign = TextAlign.Center,
                maxLines = 3
            )
        }
        Spacer(modifier = Modifier.height(if (isLandscape) sdp(48) else sdp(19)))
        // weight(1f) gives this Box the Column's leftover height, so the grid or loading view
        // fills the space under the title and can scroll inside it.
        Box(modifier = Modifier.weight(1f)) {
            // No options yet while a message is pending: still loading
            if (payOptions.isEmpty() && processingMessage != null) {
                CoreContentLoadingView(
                    backgroundColor = Color.White
                )
            } else if (payOptions.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = sdp(24), vertical = sdp(18)),
                    contentAlignment = Alignment.Center
                ) {
                    SelfPayEmptyState(
                        failed = !hintMessage.isNullOrBlank(),
                        message = hintMessage,
                        onRetryClick = onRetryClick,
                        onBackClick = onCloseClick
                    )
                }
            } else {
                // A fixed two-column grid. In landscape, for example, each side has 73 sdp padding
                // and cells have 46 sdp horizontal and 48 sdp vertical gaps, against 37, 23 and 24
                // in portrait.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = if (isLandscape) sdp(73) else sdp(37),
                        end = if (isLandscape) sdp(73) else sdp(37),
                        bottom = if (isLandscape) sdp(24) else sdp(19)
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (isLandscape) sdp(48) else sdp(24)),
                    horizontalArrangement = Arrangement.spacedBy(if (isLandscape) sdp(46) else sdp(23))
                ) {
                    // Items are keyed by option id, so ids must be unique within payOptions,
                    // because lazy layouts reject duplicate keys. A single contentType lets
                    // composition be reused across all cards.
                    items(
                        items = payOptions,
                        key = { it.id },
                        contentType = { "self_pay_option" }
                    ) { option ->
                        val clickOption = remember(onOptionClick, option) {
                            { onOptionClick(option) }
                        }
                        // The click lambda is remembered on onOptionClick and the option. Each
                        // card keeps the same callback instance across recompositions until either
                        // value changes, and a click passes the card's own option back up.
                        SelfPayOptionCard(
                            option = option,
                            onClick = clickOption,
                            isPortrait = !isLandscape
                        )
                    }
                }
            }
        }
    }
}

/**
 * Portrait-style preview; it uses the same content as the landscape preview, under a different
 * theme argument.
 */
@Preview
@Composable
private fun SelfPayTypeScreenPreview() {
    OrderSystemTheme(430f) {
        SelfPayTypeScreenPreviewContent()
    }
}

/**
 * Landscape-style preview; the layout actually chosen still depends on the orientation that
 * LocalConfiguration reports to the preview.
 */
@Preview
@Composable
private fun SelfPayTypeLandscapeScreenPreview() {
    OrderSystemTheme(1280f) {
        SelfPayTypeScreenPreviewContent()
    }
}

@Composable
private fun SelfPayTypeScreenPreviewContent() {
    // Passes no options and null messages, so the preview shows the non-failed empty state and no
    // dialogs. onMemberPaymentDismiss is left out, so the sentinel default applies.
    SelfPayTypeScreen(
        totalAmountText = "100.00",
        payOptions = emptyList(),
        result = null,
        qrisPayment = null,
        memberPayment = null,
        frontPayConfirm = null,
        memberPayConfirm = null,
        memberPayInsufficient = null,
        processingMessage = null,
        hintMessage = null,
        onCloseClick = {},
        onRetryClick = {},
        onOptionClick = {},
        onFrontPayConfirm = {},
        onFrontPayDismiss = {},
        onQrisDismiss = {},
        onQrisCancelPay = {},
        onQrisPaidConfirm = {},
        onMemberInputChange = {},
        onMemberQuery = {},
        onMemberRegister = {},
        onMemberConfirmPay = {},
        onMemberPayConfirm = {},
        onMemberPayConfirmDismiss = {},
        onMemberPayInsufficientDismiss = {},
        onMemberDismiss = {},
        onResultDismiss = {}
    )
}
