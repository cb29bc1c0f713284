/*
 * Shows a modal confirmation card that asks the user whether to continue or quit, and calls the
 * quit callback on its own after a countdown. SelfNavigationConfirmDialog reads every text and the
 * countdown length from SelfNavigationConfirmUiState, then draws a dimmed full-screen backdrop
 * with a centred white card. A remembered counter and a keyed effect share the countdown state:
 * the effect lowers the counter once per second and calls quit when it reaches zero.
 * SelfNavigationAction draws both buttons, which differ only in fill and text colour according to
 * the highlighted flag.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfNavigationConfirmUiState
import kotlinx.coroutines.delay

@Composable
fun SelfNavigationConfirmDialog(
    uiState: SelfNavigationConfirmUiState,
    onContinue: () -> Unit,
    onQuit: () -> Unit
) {
    // The state is keyed on autoQuitSeconds, so a new value restarts the count from that value.
    // Values below one become one, so 0 or -5 gives a single one-second wait before quitting.
    var remainingSeconds by remember(uiState.autoQuitSeconds) {
        mutableIntStateOf(uiState.autoQuitSeconds.coerceAtLeast(1))
    }
    // This lets the running countdown call the latest onQuit without restarting the timer when the
    // caller passes a new lambda on recomposition.
    val latestOnQuit by rememberUpdatedState(onQuit)

    // Count down once per second, then quit automatically
    CoreLaunchedEffect(uiState.autoQuitSeconds) {
        // With autoQuitSeconds = 10 this loop waits ten times, so quit fires about ten seconds
        // after the countdown starts.
        while (remainingSeconds > 0) {
            delay(1_000)
            remainingSeconds -= 1
        }
        // This runs only after the counter reaches zero. If the effect's coroutine is cancelled
        // first, delay throws and this call is skipped.
        latestOnQuit()
    }

    // The box fills the whole screen with a translucent scrim behind the card, and the card is
    // centred inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .consumeDialogContentClicks(),
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier
                .width(361.sdp())
                .wrapContentHeight()
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(11.sdp()),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 13.sdp(), vertical = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Closing from the title row runs the same callback as the continue button, not
                // onQuit.
                CoreDialogTitleRow(
                    onClose = onContinue,
                    title = {
                        Text(
                            text = uiState.title,
                            modifier = Modifier.padding(vertical = 16.sdp()),
                            color = Color(0xFFFF5C00),
                            fontSize = 26.ssp(),
                            lineHeight = 32.ssp(),
                            fontWeight = FontWeight.Normal,
                            textAlign = TextAlign.Center
                        )
                    }
                )

                Spacer(Modifier.height(16.sdp()))

                Image(
                    painter = painterResource(R.drawable.ic_self_waiting),
                    contentDescription = null,
                    modifier = Modifier.size(129.sdp())
                )

                Spacer(Modifier.height(26.sdp()))

                Text(
                    text = uiState.message,
                    color = Color(0xFF19191C),
                    fontSize = 19.ssp(),
                    lineHeight = 28.ssp(),
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(26.sdp()))

                // Both buttons take weight 1f, so they split equally the width left after the 11
                // sdp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(11.sdp()),
                    verticalAlignment = Alignment.Top
                ) {
                    // Quit is the outlined, unhighlighted button, and continue is the filled one.
                    SelfNavigationAction(
                        text = uiState.quitText,
                        highlighted = false,
                        onClick = onQuit,
                        modifier = Modifier.weight(1f)
                    )
                    SelfNavigationAction(
                        text = uiState.continueText,
                        highlighted = true,
                        onClick = onContinue,
                        modifier = Modifier.weight(1f)
                    )
                }

                Spacer(Modifier.height(26.sdp()))
            }
        }
    }
}

/**
 * Draws a pill-shaped button with an orange border in both states. The highlighted flag swaps
 * which of orange and white is the fill and which is the text colour.
 */
@Composable
private fun SelfNavigationAction(
    text: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(31.sdp())
    // Clip comes before background and clickable, so both the fill and the touch feedback follow
    // the rounded shape instead of the rectangular bounds.
    Box(
        modifier = modifier
            .heightIn(min = 48.sdp())
            .clip(shape)
            .background(if (highlighted) Color(0xFFFF5C00) else Color.White)
            .border(1.sdp(), Color(0xFFFF5C00), shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = if (highlighted) Color.White else Color(0xFFFF5C00),
            fontSize = 13.ssp(),
            minFontSize = 11.ssp(),
            maxLines = 1
        )
    }
}

/**
 * The preview uses a ten-second countdown inside OrderSystemTheme with 430f. Both callbacks are
 * empty, so the automatic quit has no visible effect here.
 */
@Preview
@Composable
private fun SelfNavigationConfirmDialogPreview() {
    OrderSystemTheme(430f) {
        SelfNavigationConfirmDialog(
            uiState = SelfNavigationConfirmUiState("确认离开", "订单尚未支付", "退出", "继续", 10),
            onContinue = {},
            onQuit = {}
        )
    }
}
