/*
 * Shows the self-order confirmation screen: a content area on top and a fixed-height bottom bar
 * with a back action, the amount payable and a pay button. All display data comes from a single
 * SelfOrderConfirmUiState, and both user actions go back to the caller through callbacks. The
 * submitting flag drives three things together: it disables both actions, swaps the pay label for
 * a spinner, and draws SelfOrderCreatingDialog over the whole screen. In landscape the content
 * keeps a fixed width and is centred, and in portrait it fills the screen. Three previews render
 * the screen at a phone size, a wide size and a short size.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.SelfOrderPreviewData
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState

@Composable
fun SelfOrderConfirmScreen(
    uiState: SelfOrderConfirmUiState,
    onBackClick: () -> Unit,
    onPayClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Compose recomposes readers of LocalConfiguration when it changes, so rotating the device
    // switches the content width without any extra state.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFFFF7EC)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this box all the height left after the bottom bar is measured. The
            // bar therefore stays pinned at the bottom, and only the content area shrinks on
            // shorter screens.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                SelfOrderConfirmContent(
                    uiState = uiState,
                    modifier = Modifier.then(
                        if (isLandscape) {
                            Modifier
                                .width(760.sdp())
                                .fillMaxHeight()
                        } else {
                            Modifier.fillMaxSize()
                        },
                    ),
                )
            }
            // Because it comes after the weighted box in the Column, the bar always sits at the
            // very bottom.
            SelfOrderConfirmBottomBar(
                totalAmountText = uiState.totalAmountText,
                submitting = uiState.submitting,
                onBackClick = onBackClick,
                onPayClick = onPayClick,
            )
        }
        // The dialog is the last child of the outer Box, so it is drawn above the Column while an
        // order is being created.
        if (uiState.submitting) {
            SelfOrderCreatingDialog()
        }
    }
}

@Composable
private fun SelfOrderConfirmBottomBar(
    totalAmountText: String,
    submitting: Boolean,
    onBackClick: () -> Unit,
    onPayClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(63.sdp())
            .clip(
                RoundedCornerShape(
                    topStart = 16.sdp(),
                    topEnd = 16.sdp(),
                ),
            )
            .background(Color(0xFF461304))
            .padding(horizontal = 13.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The back target is at least 44.sdp in both directions. It is disabled while submitting,
        // so the user cannot leave while an order is being created.
        Box(
            modifier = Modifier
                .widthIn(min = 44.sdp())
                .heightIn(min = 44.sdp())
                .clickable(enabled = !submitting, onClick = onBackClick)
                .padding(horizontal = 5.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            CoreActionButtonText(
                text = stringResource(R.string.self_return),
                color = Color.White,
                fontSize = 13.ssp(),
                minFontSize = 10.ssp(),
            )
        }

        // The weighted middle box takes whatever width is left between the back target and the pay
        // button, and centres the amount label and value in that space.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // Each auto-size text shrinks from its max toward its min font size to fit on one
                // line. A long amount can drop from 21.ssp to 12.ssp.
                CoreAutoSizeText(
                    text = stringResource(R.string.self_amount_payable),
                    color = Color.White,
                    maxFontSize = 16.ssp(),
                    minFontSize = 10.ssp(),
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.width(6.sdp()))
                CoreAutoSizeText(
                    text = totalAmountText,
                    color = Color.White,
                    maxFontSize = 21.ssp(),
                    minFontSize = 12.ssp(),
                    textAlign = TextAlign.Start,
                    maxLines = 1,
                )
            }
        }

        // clip comes before background and clickable, so both the orange fill and the touch
        // feedback follow the 31.sdp rounded shape. clickable comes before the size and padding
        // modifiers, so the whole padded pill responds to taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(31.sdp()))
                .background(Color(0xFFFF5C00))
                .clickable(enabled = !submitting, onClick = onPayClick)
                .widthIn(min = 72.sdp(), max = 104.sdp())
                .heightIn(min = 44.sdp())
                .padding(horizontal = 11.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner is 16.sdp wide, and with 11.sdp padding on each side that makes 38.sdp.
            // This is under the 72.sdp minimum width, so the pill keeps at least that width when
            // the label is swapped for the spinner.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.sdp()),
                    color = Color.White,
                    strokeWidth = 2.sdp(),
                )
            } else {
                CoreActionButtonText(
                    text = stringResource(com.selvero.xyxpos.core.R.string.core_common_pay),
                    color = Color.White,
                    fontSize = 13.ssp(),
                    minFontSize = 10.ssp(),
                )
            }
        }
    }
}

/**
 * This is a portrait phone frame, with designWidthDp set to the same 430 as the preview width.
 */
@Preview(showBackground = true, widthDp = 430, heightDp = 932)
@Composable
private fun SelfOrderConfirmScreenPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfOrderConfirmScreen(
            uiState = SelfOrderPreviewData.confirmUiState,
            onBackClick = {},
            onPayClick = {},
        )
    }
}

/**
 * This wide 1280 by 800 frame is for checking the wider layout, with designWidthDp matching the
 * preview width.
 */
@Preview(showBackground = true, widthDp = 1280, heightDp = 800)
@Composable
private fun SelfOrderConfirmLandscapeScreenPreview() {
    OrderSystemTheme(designWidthDp = 1280f) {
        SelfOrderConfirmScreen(
            uiState = SelfOrderPreviewData.confirmUiState,
            onBackClick = {},
            onPayClick = {},
        )
    }
}

/**
 * The same phone width as the first preview, but shorter. It shows the weighted content area
 * losing height while the 63.sdp bottom bar keeps its size.
 */
@Preview(showBackground = true, widthDp = 430, heightDp = 745)
@Composable
private fun SelfOrderConfirmShortScreenPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfOrderConfirmScreen(
            uiState = SelfOrderPreviewData.confirmUiState,
            onBackClick = {},
            onPayClick = {},
        )
    }
}
