/*
 * Draws the payment-type header that shows the payable total and a close button over a two-colour
 * gradient, in a portrait form (full width, rounded bottom corners) and a landscape form (full
 * height, rounded end corners). Both headers pass the caller's amount string to one private text
 * composable. That composable shrinks any leading prefix so the number itself stands out. Closing
 * is handed back to the caller through onCloseClick, and neither header keeps any state of its
 * own.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.selforder.R

import java.math.BigDecimal

/**
 * Portrait header: takes the full width and is at least sdp(127) tall, with both bottom corners
 * rounded by sdp(16).
 */
@Composable
fun SelfPayTypeHeader(
    totalAmountText: String,
    onCloseClick: () -> Unit,
) {
    val bottomRadius = sdp(16)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(127))
            .clip(
                RoundedCornerShape(
                    bottomEnd = sdp(16),
                    bottomStart = bottomRadius,
                )
            )
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF97316),
                        Color(0xFFFFA76A),
                    )
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = sdp(25), bottom = sdp(25)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.self_amount_payable),
                color = Color.White,
                fontSize = ssp(14),
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(sdp(15)))
            SelfPayHeaderAmountText(totalAmountText = totalAmountText)
        }

        // Declared after the Column, so Box draws the close button above the label and amount
        // wherever they overlap.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = sdp(8), end = sdp(8)),
            contentAlignment = Alignment.TopStart,
        ) {
            CoreDialogCloseButton(
                onClick = onCloseClick,
                backgroundColor = Color.Transparent,
                contentColor = Color.White,
            )
        }
    }
}

/**
 * Landscape header: fills the height it is given, and the caller's modifier sets its width. Only
 * the end-side corners are rounded, by sdp(22).
 */
@Composable
fun SelfPayTypeLandscapeHeader(
    totalAmountText: String,
    onCloseClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(
                RoundedCornerShape(
                    topEnd = sdp(22),
                    bottomEnd = sdp(22),
                )
            )
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFFF97316),
                        Color(0xFFFFA76A),
                    )
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Declared before the centred Column, so here the label and amount draw on top of the
        // close button if they overlap.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = sdp(8), top = sdp(8)),
            contentAlignment = Alignment.TopStart,
        ) {
            CoreDialogCloseButton(
                onClick = onCloseClick,
                backgroundColor = Color.Transparent,
                contentColor = Color.White,
            )
        }

        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.self_amount_payable),
                color = Color.White,
                fontSize = ssp(28),
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(sdp(30)))
            // compact = true roughly doubles every text size compared with the portrait header.
            SelfPayHeaderAmountText(totalAmountText = totalAmountText, compact = true)
        }
    }
}

/**
 * Shows the amount in one text run, with any characters before the first digit, '-' or '.' drawn
 * at half the main font size.
 */
@Composable
private fun SelfPayHeaderAmountText(
    totalAmountText: String,
    compact: Boolean = false,
) {
    // A blank amount is replaced by the formatter's rendering of zero, so the header never shows
    // empty.
    val safeAmountText = totalAmountText.ifBlank {
        CoreMoneyFormatter.format(BigDecimal.ZERO, true)
    }
    // Example: for "$12.50" the first match is at index 1, so prefixEnd is 1 and only "$" gets the
    // smaller style. If no character matches, the result is -1, which is coerced to 0.
    val firstAmountCharIndex = safeAmountText.indexOfFirst { it.isDigit() || it == '-' || it == '.' }
    val prefixEnd = firstAmountCharIndex.coerceAtLeast(0)
    // Text before the first amount character (e.g. currency symbol) is drawn smaller.
    val prefixStyle = SpanStyle(
        fontSize = ssp(if (compact) 35 else 19),
    )
    val moneyText = androidx.compose.ui.text.buildAnnotatedString {
        append(safeAmountText)
        // A prefixEnd of 0 means the text starts with an amount character or has none at all, so
        // no span is added.
        if (prefixEnd > 0) {
            addStyle(prefixStyle, start = 0, end = prefixEnd)
        }
    }

    // The span sizes pair with these sizes: 35 against 70 in compact mode and 19 against 38
    // otherwise, so the prefix is always half the size of the amount.
    CoreMoneyText(
        text = moneyText,
        color = Color.White,
        fontSize = ssp(if (compact) 70 else 38),
        fontWeight = FontWeight.Bold,
    )
}
