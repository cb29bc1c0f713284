/*
 * Draws a card for when self-pay has no payment methods to offer, either because loading failed or
 * because none exist. SelfPayEmptyState picks its title from the failed flag, then shows the
 * caller's message or a fallback hint, and ends with a row of two equal buttons drawn by
 * SelfPayEmptyActionButton. Both callbacks pass straight through to those buttons, and the
 * composable keeps no state of its own. The preview renders the failed case with no message.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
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

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R as SelfOrderR

@Composable
fun SelfPayEmptyState(
    failed: Boolean,
    message: String?,
    onRetryClick: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The width is capped at 480 scaled units, so the card stays narrow on wide screens. Clip
    // comes before background so the fill follows the rounded corners, and the border reuses the
    // same radius. Padding comes last so it insets the content inside the border.
    Column(
        modifier = modifier
            .widthIn(max = 480.sdp())
            .clip(RoundedCornerShape(18.sdp()))
            .background(Color(0xFFFFF8F2))
            .border(
                width = 1.sdp(),
                color = Color(0xFFFFD4B8),
                shape = RoundedCornerShape(18.sdp())
            )
            .padding(horizontal = 24.sdp(), vertical = 28.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(56.sdp())
                .background(Color(0xFFFFE4D2), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Outlined.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.size(30.sdp()),
                tint = Color(0xFFFF5C00)
            )
        }
        Spacer(modifier = Modifier.height(18.sdp()))
        // The two titles come from different resource classes: failed=true uses the core module's
        // load-failure string, and failed=false uses the self-order module's no-methods string.
        Text(
            text = if (failed) {
                stringResource(R.string.core_common_failed_to_load_payment_methods)
            } else {
                stringResource(SelfOrderR.string.self_no_payment_methods_available)
            },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF461304),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(9.sdp()))
        // Without a message, show a generic hint depending on whether loading failed
        when {
            // Null, empty and whitespace-only messages all fall to the else branch. For example,
            // message "  " with failed=false shows the contact-staff hint.
            !message.isNullOrBlank() -> {
                // The isNullOrBlank contract smart-casts message to non-null here, so no !! is
                // needed. Text beyond three lines is cut off.
                Text(
                    text = message,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF8A6754),
                    fontSize = 13.ssp(),
                    textAlign = TextAlign.Center,
                    maxLines = 3
                )
            }

            else -> {
                Text(
                    text = stringResource(
                        if (failed) {
                            SelfOrderR.string.self_please_try_again_later
                        } else {
                            SelfOrderR.string.self_contact_staff
                        }
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF8A6754),
                    fontSize = 13.ssp(),
                    textAlign = TextAlign.Center,
                    maxLines = 3
                )
            }
        }
        Spacer(modifier = Modifier.height(24.sdp()))
        // Each button takes weight 1f, so the two split the width left after the 12-unit gap
        // evenly. Top alignment keeps both tops level when one label wraps and its button grows
        // taller.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            verticalAlignment = Alignment.Top
        ) {
            // The left button is the plain style and calls onBackClick.
            SelfPayEmptyActionButton(
                text = stringResource(SelfOrderR.string.self_home),
                highlighted = false,
                onClick = onBackClick,
                modifier = Modifier.weight(1f)
            )
            // The right button is highlighted and calls onRetryClick, so the same Retry action is
            // offered whether loading failed or returned nothing.
            SelfPayEmptyActionButton(
                text = stringResource(SelfOrderR.string.self_retry),
                highlighted = true,
                onClick = onRetryClick,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * The highlighted flag switches three things together. When true, the button gets the accent fill,
 * a transparent border and white text. When false, it gets a white fill with the border and text
 * in the accent color.
 */
@Composable
private fun SelfPayEmptyActionButton(
    text: String,
    highlighted: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // heightIn sets only a minimum, so a two-line label can make the button taller than 52 units.
    // Clickable comes after clip so the touch ripple stays inside the rounded shape. Padding comes
    // after clickable so the padded edge also takes taps.
    Box(
        modifier = modifier
            .heightIn(min = 52.sdp())
            .clip(RoundedCornerShape(26.sdp()))
            .background(if (highlighted) Color(0xFFFF5C00) else Color.White)
            .border(
                width = 1.sdp(),
                color = if (highlighted) Color.Transparent else Color(0xFFFF5C00),
                shape = RoundedCornerShape(26.sdp())
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.sdp()),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = if (highlighted) Color.White else Color(0xFFFF5C00),
            fontSize = 15.ssp(),
            fontWeight = FontWeight.Bold,
            maxLines = 2
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun SelfPayEmptyStatePreview() {
    OrderSystemTheme(430f) {
        SelfPayEmptyState(
            failed = true,
            message = null,
            onRetryClick = {},
            onBackClick = {}
        )
    }
}
