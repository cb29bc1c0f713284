/*
 * Draws a modal confirmation for paying at the front counter: a dimmed full-screen scrim, a white
 * card with an image, the amount, a pickup-number message and two pill buttons. It keeps no state
 * and only reads amountText and takeNo from SelfFrontPayConfirmUiState. A tap on the scrim, the
 * title row's close action or the left button calls onDismiss, so the caller cannot tell these
 * apart. Only the right button calls onConfirm.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfFrontPayConfirmUiState

import java.math.BigDecimal

@Composable
fun SelfFrontPayConfirmDialog(
    uiState: SelfFrontPayConfirmUiState,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The scrim fills the screen and its clickable calls onDismiss for taps that land outside the
    // card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The card has a fixed design width, and its height follows the content.
        // consumeDialogContentClicks is applied so that taps on the card are handled apart from
        // the scrim behind it.
        Surface(
            modifier = Modifier
                .width(361.sdp())
                .wrapContentHeight()
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(11.sdp()),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 13.sdp()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The title row passes no content, so it serves only as the close action, wired to
                // onDismiss.
                CoreDialogTitleRow(onClose = onDismiss) {
                }
                Spacer(modifier = Modifier.height(16.sdp()))
                Image(
                    painter = painterResource(id = R.drawable.ic_self_pay_front_card),
                    contentDescription = null,
                    modifier = Modifier.size(129.sdp()),
                    contentScale = ContentScale.Fit
                )
                Spacer(modifier = Modifier.height(16.sdp()))
                // A blank amountText, such as "" or "   ", falls back to zero formatted at scale
                // 2, so the amount line is never empty.
                CoreMoneyText(
                    text = uiState.amountText.ifBlank { CoreMoneyFormatter.format(BigDecimal.ZERO, scale = 2) },
                    color = Color(0xFFFF5C00),
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.W900
                )
                Spacer(modifier = Modifier.height(18.sdp()))
                // A blank takeNo is shown as "--" inside the format string, so the sentence still
                // reads complete when no pickup number exists yet.
                val takeNo = uiState.takeNo.ifBlank { "--" }
                Text(
                    text = stringResource(
                        CoreBaseR.string.core_dynamic_the_order_will_remain_unpaid_use_pickup_no_to_pay_format,
                        takeNo
                    ),
                    color = Color(0xFF19191C),
                    textAlign = TextAlign.Center,
                    fontSize = 17.ssp(),
                    lineHeight = 23.ssp()
                )
                Spacer(modifier = Modifier.height(26.sdp()))
                // Both buttons have weight 1f, so they split the row width left over after the
                // 11-unit spacer equally, whatever their labels are.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The left, non-primary button reuses onDismiss and closes the dialog rather
                    // than confirming.
                    SelfFrontPayConfirmAction(
                        text = stringResource(R.string.self_change_method),
                        primary = false,
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(modifier = Modifier.width(11.sdp()))
                    SelfFrontPayConfirmAction(
                        text = stringResource(CoreR.string.core_common_confirm),
                        primary = true,
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(modifier = Modifier.height(26.sdp()))
            }
        }
    }
}

/**
 * Builds a pill-shaped button. The primary flag swaps the colours: primary is orange with white
 * text, the other is white with orange text. Both keep the same orange border, so the two buttons
 * look the same size.
 */
@Composable
private fun SelfFrontPayConfirmAction(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The clip comes before background so the fill follows the rounded shape. The clickable comes
    // before padding so the padding area is also tappable. heightIn sets only a minimum, so a
    // two-line label can make the button taller than 48.
    Box(
        modifier = modifier
            .heightIn(min = 48.sdp())
            .clip(RoundedCornerShape(31.sdp()))
            .background(if (primary) Color(0xFFFF5C00) else Color.White)
            .border(1.sdp(), Color(0xFFFF5C00), RoundedCornerShape(31.sdp()))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.sdp(), vertical = 8.sdp()),
        contentAlignment = Alignment.Center
    ) {
        // Labels may wrap to at most two lines, which works with the open-ended height above.
        CoreActionButtonText(
            text = text,
            color = if (primary) Color.White else Color(0xFFFF5C00),
            fontSize = 13.ssp(),
            lineHeight = 18.ssp(),
            minLines = 1,
            maxLines = 2
        )
    }
}

/**
 * The preview sets the theme's design width to 430, the same as the preview's widthDp.
 */
@Preview(widthDp = 430, heightDp = 932, showBackground = true)
@Composable
private fun SelfFrontPayConfirmDialogPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
    }
}
